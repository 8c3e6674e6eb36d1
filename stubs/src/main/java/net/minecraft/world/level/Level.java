// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A world: here only the blocks and block entities set in it. */
public abstract class Level implements LevelAccessor {
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final GameRules gameRules = new GameRules();
    private long dayTime;

    @Override public BlockState getBlockState(BlockPos pos) { return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState()); }

    @Override public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        blocks.put(pos, state);
        blockEntities.remove(pos);
        if (state.getBlock() instanceof net.minecraft.world.level.block.EntityBlock eb) {
            BlockEntity be = eb.newBlockEntity(pos, state);
            if (be != null) blockEntities.put(pos, be);
        }
        return true;
    }

    public GameRules getGameRules() { return gameRules; }

    public long getDayTime() { return dayTime; }

    public void setDayTime(long t) { dayTime = t; }

    public boolean isClientSide() { return false; }
}
