// Stand-in for GeckoLib: only what this project calls; no game logic.
package software.bernie.geckolib.cache.texture;

import net.minecraft.resources.ResourceLocation;

public class AutoGlowingTexture {
    /** The emissive twin of a texture: the same path with "_glowmask" before ".png". */
    public static ResourceLocation getEmissiveResource(ResourceLocation base) {
        return ResourceLocation.fromNamespaceAndPath(base.getNamespace(), base.getPath().replace(".png", "_glowmask.png"));
    }
}
