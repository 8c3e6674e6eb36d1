/*
 * Wraps both explode and finalizeExplosion of NTGL's ProjectileExplosion so that IslandGuard's
 * shield is on while each runs and off afterwards. @Pseudo and require = 0 let the mixin apply
 * quietly when that mod, or either method, is absent.
 */
package fun.zalvelio.continents.mc.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import fun.zalvelio.continents.mc.IslandGuard;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/** Holds the island explosion shield on for the whole of both entry points of NTGL's
 *  ProjectileExplosion. */
@Pseudo
@Mixin(targets = "com.nukateam.ntgl.common.util.world.ProjectileExplosion", remap = false)
public abstract class NtglGuardExplosionMixin {

    @WrapMethod(method = "explode", remap = false, require = 0)
    private void zalvelio$shieldExplode(Operation<Void> original) {
        IslandGuard.shieldOn();
        // try/finally keeps shieldOn and shieldOff paired. An exception inside the explosion still
        // switches the shield off.
        try {
            original.call();
        } finally {
            IslandGuard.shieldOff();
        }
    }

    @WrapMethod(method = "finalizeExplosion", remap = false, require = 0)
    private void zalvelio$shieldFinalize(boolean spawnParticles, Operation<Void> original) {
        IslandGuard.shieldOn();
        try {
            original.call(spawnParticles);
        } finally {
            IslandGuard.shieldOff();
        }
    }
}
