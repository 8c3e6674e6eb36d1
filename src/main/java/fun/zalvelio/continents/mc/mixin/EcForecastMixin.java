/*
 * Replaces the lunar event reported by Enhanced Celestials with the island's own event for the
 * forecast's level, when one is set.
 */
package fun.zalvelio.continents.mc.mixin;

import fun.zalvelio.continents.mc.IslandMoons;

import net.minecraft.core.Holder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Лунное событие Enhanced Celestials подменяется островным, если оно задано. */
@Mixin(targets = "dev.corgitaco.enhancedcelestials.lunarevent.EnhancedCelestialsLunarForecastWorldData", remap = false)
@Pseudo
public abstract class EcForecastMixin {

    @Inject(method = "currentLunarEventHolder", at = @At("HEAD"), cancellable = true, remap = false)
    private void zalvelio$islandMoon(CallbackInfoReturnable<Holder<Object>> cir) {
        Holder<Object> moon = IslandMoons.event(IslandMoons.levelOf(this));
        if (moon != null) cir.setReturnValue(moon);
    }
}
