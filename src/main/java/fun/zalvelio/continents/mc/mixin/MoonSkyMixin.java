/*
 * Post-processes the client level's sky and cloud colours. Each injection takes the vector the
 * vanilla method already computed and swaps in whatever MoonSky returns for this level, that
 * vector and the partial tick.
 */
package fun.zalvelio.continents.mc.mixin;

import fun.zalvelio.continents.mc.client.MoonSky;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets MoonSky adjust the sky and cloud colours the level computed. */
@Mixin(ClientLevel.class)
public abstract class MoonSkyMixin {
    @Inject(method = "getSkyColor", at = @At("RETURN"), cancellable = true)
    private void zalvelio$moonSky(Vec3 pos, float partialTick, CallbackInfoReturnable<Vec3> cir) {
        // This runs at RETURN, so MoonSky always works on the finished vanilla colour. Whatever it
        // hands back, even the same vector, becomes the result.
        cir.setReturnValue(MoonSky.sky((ClientLevel) (Object) this, cir.getReturnValue(), partialTick));
    }

    @Inject(method = "getCloudColor", at = @At("RETURN"), cancellable = true)
    private void zalvelio$moonClouds(float partialTick, CallbackInfoReturnable<Vec3> cir) {
        cir.setReturnValue(MoonSky.clouds((ClientLevel) (Object) this, cir.getReturnValue(), partialTick));
    }
}
