// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.chunk.status;

public class ChunkStatus {
    public static final ChunkStatus NOISE = new ChunkStatus();
    /**
     * Every name gives NOISE and isOrAfter is always true, unlike Minecraft's ordered statuses.
     */
    public static ChunkStatus byName(String name) { return NOISE; }
    public boolean isOrAfter(ChunkStatus other) { return true; }
}
