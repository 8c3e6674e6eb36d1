// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/** Fire. */
public class FireBlock extends Block {
    public FireBlock(Properties properties) { super(properties); }

    /**
     * Empty: fire never spreads, burns out or ages here.
     */
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}
}
