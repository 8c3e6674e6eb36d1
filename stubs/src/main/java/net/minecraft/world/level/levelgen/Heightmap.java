// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.levelgen;

import java.util.Set;
import net.minecraft.world.level.chunk.ChunkAccess;

public final class Heightmap {
    private Heightmap() {}

    public enum Types { WORLD_SURFACE, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES, OCEAN_FLOOR, OCEAN_FLOOR_WG, WORLD_SURFACE_WG }
    /**
     * Does nothing here, unlike Minecraft, which computes the chunk's heightmaps.
     */
    public static void primeHeightmaps(ChunkAccess chunk, Set<Types> types) {}
}
