// Stand-in for GeckoLib: only what this project calls; no game logic.
package software.bernie.geckolib.model;

import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;

/** Names an animatable's model, texture and animation files. */
public abstract class GeoModel<T extends GeoAnimatable> {
    public abstract ResourceLocation getModelResource(T animatable);
    public abstract ResourceLocation getTextureResource(T animatable);
    public abstract ResourceLocation getAnimationResource(T animatable);

    /** The baked model loaded for an id; none are loaded here. */
    public BakedGeoModel getBakedModel(ResourceLocation location) { return GeckoLibCache.getBakedModels().get(location); }
}
