// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.biome.BiomeSource;

public abstract class ChunkGenerator {
    public int getSeaLevel() { return 63; }
    /**
     * Null here, unlike Minecraft, where every generator has a biome source.
     */
    public BiomeSource getBiomeSource() { return null; }
    public void applyBiomeDecoration(net.minecraft.world.level.WorldGenLevel level, ChunkAccess chunk, net.minecraft.world.level.StructureManager structures) {}
    public void createStructures(net.minecraft.core.RegistryAccess registryAccess, ChunkGeneratorStructureState structureState, net.minecraft.world.level.StructureManager structures, ChunkAccess chunk, net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager templates) {}
}
