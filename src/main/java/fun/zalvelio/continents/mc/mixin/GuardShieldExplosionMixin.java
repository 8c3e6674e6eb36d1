/*
 * Runs each server-side explosion's `explode` and `finalizeExplosion` with the island guard's
 * shield turned on. The client copy runs without the shield.
 */
package fun.zalvelio.continents.mc.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import fun.zalvelio.continents.mc.IslandGuard;

import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Взрыв на сервере идёт с включённым щитом. */
@Mixin(Explosion.class)
public abstract class GuardShieldExplosionMixin {
    @Shadow
    @Final
    private Level level;

    /**
     * The shield is switched on only on the server, and it is switched off in `finally`, so each
     * on is paired with an off even if the explosion throws.
     */
    @WrapMethod(method = "explode")
    private void zalvelio$shieldExplode(Operation<Void> original) {
        boolean server = !level.isClientSide;
        if (server) IslandGuard.shieldOn();
        try {
            original.call();
        } finally {
            if (server) IslandGuard.shieldOff();
        }
    }

    /**
     * The second explosion phase gets the same bracket, so both phases are covered.
     */
    @WrapMethod(method = "finalizeExplosion")
    private void zalvelio$shieldFinalize(boolean spawnParticles, Operation<Void> original) {
        boolean server = !level.isClientSide;
        if (server) IslandGuard.shieldOn();
        try {
            original.call(spawnParticles);
        } finally {
            if (server) IslandGuard.shieldOff();
        }
    }
}
