package fun.zalvelio.continents.mc.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.platform.NativeImage;

import fun.zalvelio.continents.mc.client.MoonLight;

import net.minecraft.client.renderer.LightTexture;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Splits the light map update in two while MoonLight asks for it: the first pass is kept
 *  as the tinted light map, then the update runs again as the plain pass. */
@Mixin(LightTexture.class)
public abstract class MoonLightMapMixin {

    @Shadow private boolean updateLightTexture;
    @Shadow @Final private NativeImage lightPixels;

    @WrapMethod(method = "updateLightTexture")
    private void zalvelio$split(float partialTicks, Operation<Void> original) {
        // With the flag already false there is nothing to update this frame, so the original runs
        // once with no split.
        if (!updateLightTexture) {
            original.call(partialTicks);
            return;
        }
        // Without a split, plain() is set before the single pass so that pass is the plain one.
        if (!MoonLight.split()) {
            MoonLight.plain();
            original.call(partialTicks);
            return;
        }
        original.call(partialTicks); // pass 1 - the tinted texture
        MoonLight.keepTinted(lightPixels);
        // Pass 1 consumed the flag; without resetting it, pass 2 would return at once.
        updateLightTexture = true; // pass 2 must actually upload something
        MoonLight.plainPass = true;
        // finally clears plainPass even if pass 2 throws, so later frames are not drawn as plain.
        try {
            original.call(partialTicks); // pass 2 - the plain texture
        } finally {
            MoonLight.plainPass = false;
        }
    }
}
