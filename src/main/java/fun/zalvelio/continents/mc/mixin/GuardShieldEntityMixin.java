/*
 * Wraps each server entity tick in the island guard's shield when `shieldsTick` says that entity
 * is protected.
 */
package fun.zalvelio.continents.mc.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import fun.zalvelio.continents.mc.IslandGuard;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;

/** Тик сущности, которую защищает остров, идёт с включённым щитом. */
@Mixin(ServerLevel.class)
public abstract class GuardShieldEntityMixin {
    /**
     * `WrapMethod` surrounds the whole vanilla method. Turning the shield on and off in
     * try/finally ensures it is turned off even if the tick throws.
     */
    @WrapMethod(method = "tickNonPassenger")
    private void zalvelio$shieldTick(Entity entity, Operation<Void> original) {
        boolean shield = IslandGuard.shieldsTick(entity);
        if (shield) IslandGuard.shieldOn();
        try {
            original.call(entity);
        } finally {
            if (shield) IslandGuard.shieldOff();
        }
    }

    /**
     * For a ridden entity, the check uses the passenger, not the vehicle.
     */
    @WrapMethod(method = "tickPassenger")
    private void zalvelio$shieldRide(Entity vehicle, Entity passenger, Operation<Void> original) {
        boolean shield = IslandGuard.shieldsTick(passenger);
        if (shield) IslandGuard.shieldOn();
        try {
            original.call(vehicle, passenger);
        } finally {
            if (shield) IslandGuard.shieldOff();
        }
    }
}
