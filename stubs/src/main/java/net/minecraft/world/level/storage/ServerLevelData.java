// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.border.WorldBorder;

public interface ServerLevelData {
    /**
     * A no-op default; in Minecraft, levels store the spawn.
     */
    default void setSpawn(BlockPos pos, float angle) {}
    default void setWorldBorder(WorldBorder.Settings settings) {}
}
