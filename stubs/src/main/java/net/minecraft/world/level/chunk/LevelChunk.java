// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.chunk;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;


/** A loaded column of sections. */
public class LevelChunk extends ChunkAccess {

    /**
     * Always empty, unlike Minecraft, which returns the chunk's block entities.
     */
    public Map<BlockPos, BlockEntity> getBlockEntities() { return Map.of(); }
}
