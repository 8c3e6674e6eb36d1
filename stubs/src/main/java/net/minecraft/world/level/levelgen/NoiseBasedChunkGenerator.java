// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.chunk.ChunkGenerator;

public class NoiseBasedChunkGenerator extends ChunkGenerator {
    protected void doCreateBiomes(net.minecraft.world.level.levelgen.blending.Blender blender, RandomState random, net.minecraft.world.level.StructureManager structures, net.minecraft.world.level.chunk.ChunkAccess chunk) {}
}
