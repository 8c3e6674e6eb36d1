/*
 * Cancels both ClientLevel tick paths at their head for any entity CollapseVision reports frozen.
 * Such an entity is skipped in the client tick whether it rides something or not.
 */
package fun.zalvelio.cores.client.mixin;

import fun.zalvelio.cores.client.CollapseVision;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Пропускает клиентский тик замороженных сущностей. */
@Mixin(value = ClientLevel.class, remap = false)
public abstract class CollapseClientMixin {

    @Inject(method = "tickNonPassenger", at = @At("HEAD"), cancellable = true, remap = false)
    private void trcores$freeze(Entity entity, CallbackInfo ci) {
        if (CollapseVision.freeze(entity)) ci.cancel();
    }

    // Пассажиры обновляются отдельным путём.
    @Inject(method = "tickPassenger", at = @At("HEAD"), cancellable = true, remap = false)
    private void trcores$passenger(Entity vehicle, Entity entity, CallbackInfo ci) {
        // The passenger is checked, not the vehicle. A frozen rider stops, while its unfrozen
        // mount keeps ticking through tickNonPassenger.
        if (CollapseVision.freeze(entity)) ci.cancel();
    }
}
