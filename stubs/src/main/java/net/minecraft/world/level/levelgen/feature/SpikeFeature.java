// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.levelgen.feature;

import java.util.List;
import net.minecraft.world.level.WorldGenLevel;

public final class SpikeFeature {
    private SpikeFeature() {}

    /** The obsidian pillars of the End (none without a world). */
    public static List<EndSpike> getSpikesForLevel(WorldGenLevel level) { return List.of(); }

    public record EndSpike(int centerX, int centerZ, int radius, int height, boolean guarded) {
        public int getCenterX() { return centerX; }
        public int getCenterZ() { return centerZ; }
        public int getHeight() { return height; }
        public net.minecraft.world.phys.AABB getTopBoundingBox() {
            return new net.minecraft.world.phys.AABB(centerX - radius, -64, centerZ - radius, centerX + radius, 320, centerZ + radius);
        }
    }


}
