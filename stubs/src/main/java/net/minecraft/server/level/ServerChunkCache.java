// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

public class ServerChunkCache {
    private final ChunkGenerator generator = new NoiseBasedChunkGenerator();
    public ChunkGenerator getGenerator() { return generator; }
    /**
     * Builds a new RandomState on every call, whereas Minecraft returns one shared instance per
     * level.
     */
    public RandomState randomState() { return new RandomState(); }
}
