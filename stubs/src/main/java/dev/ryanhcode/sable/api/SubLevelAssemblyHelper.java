// Stand-in for Sable: only what this project calls; no game logic.
package dev.ryanhcode.sable.api;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/** Sable's gathering and assembly of blocks into a moving sub-level (the mixin's target). */
public final class SubLevelAssemblyHelper {
    private SubLevelAssemblyHelper() {}

    /**
     * Empty here, so the predicate is never called, unlike Sable, which gathers blocks.
     */
    public static void gatherConnectedBlocks(ServerLevel level, BlockPos start, FrontierPredicate predicate) {}

    public static void assembleBlocks(ServerLevel level, Iterable<BlockPos> positions) {}

    @FunctionalInterface
    public interface FrontierPredicate {
        boolean isValidConnection(BlockPos from, BlockState fromState, BlockPos to, BlockState toState, Direction direction);
    }
}
