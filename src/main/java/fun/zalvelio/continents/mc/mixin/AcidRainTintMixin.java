/*
 * Tints rain and snow with the acid colour by setting the shader colour when `renderSnowAndRain`
 * starts and setting it back to white when it returns.
 */
package fun.zalvelio.continents.mc.mixin;

import com.mojang.blaze3d.systems.RenderSystem;

import fun.zalvelio.continents.mc.client.AcidRainClient;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Кислотный дождь: осадки подкрашиваются на время их отрисовки. */
@Mixin(LevelRenderer.class)
abstract class AcidRainTintMixin {
    @Inject(method = "renderSnowAndRain", at = @At("HEAD"))
    private void zalvelioContinents$acidTint(LightTexture lightTexture, float partialTick,
                                               double camX, double camY, double camZ, CallbackInfo ci) {
        // Each channel blends from white towards the acid colour by k. For example, red 0.6 at k =
        // 0.5 gives 1 + (−0.4)·0.5 = 0.8.
        float k = AcidRainClient.strength();
        if (k > 0f) {
            RenderSystem.setShaderColor(
                    1f + (AcidRainClient.red() - 1f) * k,
                    1f + (AcidRainClient.green() - 1f) * k,
                    1f + (AcidRainClient.blue() - 1f) * k, 1f);
        }
    }

    @Inject(method = "renderSnowAndRain", at = @At("RETURN"))
    private void zalvelioContinents$acidTintOff(LightTexture lightTexture, float partialTick,
                                                  double camX, double camY, double camZ, CallbackInfo ci) {
        // Uses the same condition as the head hook, so frames that were not tinted leave the
        // shader colour alone.
        if (AcidRainClient.strength() > 0f) {
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        }
    }
}
