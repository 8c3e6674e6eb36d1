// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client.color.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Always -1 here, even for tinted blocks.
 */
public class BlockColors {
    /** The tint of a block's face; -1 means untinted. */
    public int getColor(BlockState state, BlockGetter level, BlockPos pos, int tintIndex) { return -1; }
}
