/*
 * Stops the background blur from being applied while the atlas screen is open.
 */
package fun.zalvelio.continents.mc.mixin;

import fun.zalvelio.continents.mc.client.ClientMap;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Под экраном атласа фон не размывается. */
@Mixin(value = GameRenderer.class, priority = 2000)
public abstract class AtlasMenuBlurMixin {
    /**
     * With `require = 0`, a missing target method does not fail mixin loading, and the injection
     * is simply skipped.
     */
    @Inject(method = "processBlurEffect", at = @At("HEAD"), cancellable = true, require = 0)
    private void zalvelioContinents$skipAtlasBlur(float partialTicks, CallbackInfo ci) {
        if (ClientMap.isAtlasScreen()) ci.cancel();
    }
}
