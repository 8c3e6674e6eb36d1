/*
 * Intercepts the BoundingBox3i.from call inside Simulated's
 * SimAssemblyHelper.assembleFromSingleBlock. If IslandGuard.anyProtected finds a protected island
 * block in the gathered set for the method's level, the exception from IslandGuard.refuseAssembly
 * is thrown and the box is never built. Otherwise the original call runs with the same blocks.
 */
package fun.zalvelio.continents.mc.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;

import fun.zalvelio.continents.mc.IslandGuard;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Refuses a Simulated single-block assembly whose block set contains any protected island
 * block, before its bounding box is built.
 */
@Pseudo
@Mixin(targets = "dev.simulated_team.simulated.util.SimAssemblyHelper", remap = false)
public abstract class SimulatedGuardMixin {

    @WrapOperation(method = "assembleFromSingleBlock",
            at = @At(value = "INVOKE",
                    target = "Ldev/ryanhcode/sable/companion/math/BoundingBox3i;from(Ljava/lang/Iterable;)Ldev/ryanhcode/sable/companion/math/BoundingBox3i;",
                    remap = false),
            remap = false, require = 0)
    private static BoundingBox3i zalvelio$refuseIsland(
            final Iterable<?> blocks, final Operation<BoundingBox3i> original,
            @Local(argsOnly = true) final Level level) {
        if (IslandGuard.anyProtected(level, blocks)) {
            // refuseAssembly only builds the exception. The throw here ends
            // assembleFromSingleBlock, and the exception reaches its caller.
            throw IslandGuard.refuseAssembly();
        }
        return original.call(blocks);
    }
}
