// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

/** A level that world generation writes into. */
public interface WorldGenLevel extends LevelAccessor {
    ServerLevel getLevel();
    long getSeed();
    boolean setBlock(BlockPos pos, BlockState state, int flags);
    ChunkAccess getChunk(int x, int z);
    int getHeight(Heightmap.Types type, int x, int z);
    int getMinBuildHeight();
    default int getMinSection() { return getMinBuildHeight() >> 4; }
}
