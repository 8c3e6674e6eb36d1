/*
 * Cancels the Enhanced Celestials lunar-event light map while `MoonLight.plainPass` is set.
 */
package fun.zalvelio.continents.mc.mixin;

import fun.zalvelio.continents.mc.client.MoonLight;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** В «чистом» проходе световая карта события EC не применяется. */
@Mixin(targets = "dev.corgitaco.enhancedcelestials.client.ECWorldRenderer", remap = false)
@Pseudo
public abstract class EcPlainLightMixin {
    /**
     * The static method is cancelled at its head, so the light map is skipped for the whole pass.
     * `require = 0` tolerates a missing target.
     */
    @Inject(method = "eventLightMap", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void zalvelio$plain(Vector3f skyRenderColor, float partialTicks,
                                         CallbackInfo ci) {
        if (MoonLight.plainPass) ci.cancel();
    }
}
