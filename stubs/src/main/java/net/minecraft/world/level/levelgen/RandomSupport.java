// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.levelgen;

public final class RandomSupport {
    /**
     * Raw nanoTime; Minecraft also mixes in a uniquifier.
     */
    public static long generateUniqueSeed() { return System.nanoTime(); }
}
