// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.levelgen;

public class WorldgenRandom {
    /**
     * Returns the seed unchanged; Minecraft derives one from x and z.
     */
    public long setDecorationSeed(long seed, int x, int z) { return seed; }
    public void setFeatureSeed(long seed, int index, int step) {}
    public WorldgenRandom(XoroshiroRandomSource source) {}
}
