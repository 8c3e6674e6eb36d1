/*
 * Keeps StructureGuard-protected blocks out of Sable sub-level assembly at both stages. The
 * connection search never steps onto them, and any that still reach the assembly step are filtered
 * out.
 */
package fun.zalvelio.cores.mixin.compat;

import com.llamalad7.mixinextras.sugar.Local;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;

import fun.zalvelio.cores.protect.StructureGuard;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Sable assembly must never gather or assemble protected blocks.
 */
@Mixin(value = SubLevelAssemblyHelper.class, remap = false)
public abstract class SableAssemblyMixin {

    @ModifyVariable(method = "gatherConnectedBlocks", at = @At("HEAD"), argsOnly = true)
    private static SubLevelAssemblyHelper.FrontierPredicate trcores$stop(
            SubLevelAssemblyHelper.FrontierPredicate predicate,
            @Local(argsOnly = true) ServerLevel level
    ) {
        // The guard is tested first, so the wrapped predicate is consulted only for unprotected
        // targets; level is the method's own argument, captured by the lambda.
        return (from, fromState, to, toState, direction) ->
                !StructureGuard.protectedAt(level, to)
                        && predicate.isValidConnection(from, fromState, to, toState, direction);
    }

    @ModifyVariable(method = "assembleBlocks", at = @At("HEAD"), argsOnly = true)
    private static Iterable<BlockPos> trcores$keep(
            Iterable<BlockPos> positions,
            @Local(argsOnly = true) ServerLevel level
    ) {
        List<BlockPos> kept = new ArrayList<>();
        boolean dropped = false;
        for (BlockPos p : positions) {
            if (StructureGuard.protectedAt(level, p)) {
                dropped = true;
            } else {
                kept.add(p);
            }
        }
        // For example, three positions with one protected yield a two-element list; with none
        // protected, the original iterable is passed on unchanged.
        return dropped ? kept : positions;
    }
}
