package fun.zalvelio.cores.mixin;

import fun.zalvelio.cores.activation.CollapseTimeStop;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Frozen entities receive no ticks at all: no movement, pathing, block contact
 * or timers. Instead they are repinned every tick they would have run.
 *
 * <p>Both the standalone and the passenger tick path are covered, so entities
 * riding a vehicle are held as well.
 */
@Mixin(value = ServerLevel.class, remap = false)
public abstract class CollapseEntityMixin {

    /**
     * Cancelling at HEAD skips the whole tick, including the passenger ticks this method would
     * start, so riders of a frozen entity are stopped too.
     */
    @Inject(method = "tickNonPassenger", at = @At("HEAD"), cancellable = true, remap = false)
    private void trcores$freeze(Entity entity, CallbackInfo ci) {
        if (CollapseTimeStop.frozen(entity)) {
            CollapseTimeStop.pin(entity, false);
            ci.cancel();
        }
    }

    @Inject(method = "tickPassenger", at = @At("HEAD"), cancellable = true, remap = false)
    private void trcores$passenger(Entity vehicle, Entity entity, CallbackInfo ci) {
        // Only the rider is checked here, so an unfrozen rider on a frozen vehicle still ticks.
        if (CollapseTimeStop.frozen(entity)) {
            CollapseTimeStop.pin(entity, false);
            ci.cancel();
        }
    }
}
