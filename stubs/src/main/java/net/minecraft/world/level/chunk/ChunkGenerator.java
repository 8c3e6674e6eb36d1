// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.biome.BiomeSource;

public abstract class ChunkGenerator {
    public int getSeaLevel() { return 63; }
    public BiomeSource getBiomeSource() { return null; }
}
