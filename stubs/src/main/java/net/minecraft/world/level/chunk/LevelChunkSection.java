// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final PalettedContainer<BlockState> states;
    private PalettedContainerRO<Holder<Biome>> biomes;
    public LevelChunkSection(PalettedContainer<BlockState> states, PalettedContainerRO<Holder<Biome>> biomes) { this.states = states; this.biomes = biomes; }
    public PalettedContainerRO<Holder<Biome>> getBiomes() { return biomes; }
    /**
     * Always air, ignoring the states container, and setBlockState stores nothing, unlike
     * Minecraft, which reads and writes the section.
     */
    public BlockState getBlockState(int x, int y, int z) { return Blocks.AIR.defaultBlockState(); }
    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean lock) { return null; }
    public boolean hasOnlyAir() { return true; }
}
