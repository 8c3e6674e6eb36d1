package fun.zalvelio.continents.mc.mixin;

import fun.zalvelio.continents.mc.CursedIsland;
import fun.zalvelio.continents.mc.StormAir;

import net.minecraft.world.level.Level;

import org.joml.Vector3dc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Scales Sable's air pressure by the lower of the storm pressure and the cursed island's
 * air share; where both are at least 1.0 the value stays untouched.
 */
@Pseudo
@Mixin(targets = "dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData",
       remap = false)
public abstract class SableAirPressureMixin {
    @Inject(method = "getAirPressure", at = @At("RETURN"), cancellable = true,
            remap = false, require = 0)
    private static void zalvelio$stormPockets(final Level level, final Vector3dc pos,
                                                final CallbackInfoReturnable<Double> cir) {
        // Example: storm pressure 0.6 and air share 0.8 give 0.6, so a returned pressure of 1.0
        // becomes 0.6.
        final double share = Math.min(
                StormAir.pressure(level, pos.x(), pos.y(), pos.z()),
                CursedIsland.airShare(level, pos.x(), pos.z()));
        // A share of 1.0 or more leaves Sable's value as is, so neither source can raise pressure.
        if (share < 1.0D) {
            cir.setReturnValue(cir.getReturnValueD() * share);
        }
    }
}
