/*
 * Rewrites the client sky and cloud colours on return. Each vanilla colour goes through the
 * cursed-island transform first, and the acid-rain transform is applied to that output.
 */
package fun.zalvelio.continents.mc.mixin;

import fun.zalvelio.continents.mc.client.AcidRainClient;
import fun.zalvelio.continents.mc.client.CursedClient;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Цвет неба и облаков: сначала проклятый остров, затем кислотный дождь. */
@Mixin(ClientLevel.class)
public abstract class CursedSkyMixin {
    /**
     * The call order makes the acid-rain shift apply on top of the cursed colour, not the other
     * way round.
     */
    @Inject(method = "getCloudColor", at = @At("RETURN"), cancellable = true)
    private void zalvelio$cursedClouds(float partialTick, CallbackInfoReturnable<Vec3> cir) {
        cir.setReturnValue(AcidRainClient.clouds(CursedClient.clouds(cir.getReturnValue())));
    }

    @Inject(method = "getSkyColor", at = @At("RETURN"), cancellable = true)
    private void zalvelio$cursedSky(Vec3 pos, float partialTick, CallbackInfoReturnable<Vec3> cir) {
        cir.setReturnValue(AcidRainClient.sky(CursedClient.sky(cir.getReturnValue())));
    }
}
