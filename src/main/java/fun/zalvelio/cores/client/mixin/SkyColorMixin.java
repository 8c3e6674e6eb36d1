/*
 * Passes the sky color that ClientLevel.getSkyColor has finished computing through
 * StormWeather.tintSky, with the same viewer position and partial tick. The tinted value becomes
 * the return value for every caller.
 */
package fun.zalvelio.cores.client.mixin;

import fun.zalvelio.cores.client.StormWeather;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Тонирует возвращаемый цвет неба под шторм. */
@Mixin(value = ClientLevel.class, remap = false)
public abstract class SkyColorMixin {

    @Inject(method = "getSkyColor", at = @At("RETURN"), cancellable = true, remap = false)
    private void trcores$tintSky(Vec3 viewer, float partial, CallbackInfoReturnable<Vec3> result) {
        result.setReturnValue(StormWeather.tintSky(result.getReturnValue(), viewer, partial));
    }
}
