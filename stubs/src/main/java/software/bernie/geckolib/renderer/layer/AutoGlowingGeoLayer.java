// Stand-in for GeckoLib: only what this project calls; no game logic.
package software.bernie.geckolib.renderer.layer;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoRenderer;

/** A layer that draws the texture's glowmask at full brightness. */
public class AutoGlowingGeoLayer<T extends GeoAnimatable> extends GeoRenderLayer<T> {
    /**
     * This draws nothing, unlike GeckoLib's glowmask pass.
     */
    public AutoGlowingGeoLayer(GeoRenderer<T> renderer) { super(renderer); }
}
