/*
 * Replaces the blocks argument of Sable's SubLevelAssemblyHelper.assembleBlocks at method entry
 * with the iterable that IslandGuard.withoutIsland returns for the same level. Assembly then
 * proceeds only with the positions that filter lets through.
 */
package fun.zalvelio.continents.mc.mixin;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;

import fun.zalvelio.continents.mc.IslandGuard;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Hands Sable's assembleBlocks the block set with the protected island blocks taken out,
 * as IslandGuard.withoutIsland decides.
 */
@Pseudo
@Mixin(targets = "dev.ryanhcode.sable.api.SubLevelAssemblyHelper", remap = false)
public abstract class SableGuardAssemblyMixin {

    @ModifyVariable(method = "assembleBlocks",
            at = @At("HEAD"), argsOnly = true, remap = false, require = 0)
    private static Iterable<BlockPos> zalvelio$withoutIsland(
            final Iterable<BlockPos> blocks, final ServerLevel level, final BlockPos anchor,
            final Iterable<BlockPos> same, final BoundingBox3ic bounds) {
        // From here on, assembleBlocks iterates whatever withoutIsland returns. The level passed
        // in decides which positions count as island.
        return IslandGuard.withoutIsland(level, blocks);
    }
}
