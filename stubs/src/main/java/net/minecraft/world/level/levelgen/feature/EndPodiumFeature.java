// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;

public final class EndPodiumFeature {
    private EndPodiumFeature() {}

    /** The exit portal's position around the given origin. */
    public static BlockPos getLocation(BlockPos origin) { return origin.above(64); }
}
