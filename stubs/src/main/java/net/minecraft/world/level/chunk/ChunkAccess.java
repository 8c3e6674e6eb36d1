// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public abstract class ChunkAccess {
    private final ChunkPos pos;
    /**
     * Never filled here, so every entry is null, unlike Minecraft, where a chunk has a section at
     * each index.
     */
    private final LevelChunkSection[] sections = new LevelChunkSection[24];
    protected ChunkAccess() { this(new ChunkPos(0, 0)); }
    protected ChunkAccess(ChunkPos pos) { this.pos = pos; }
    public ChunkPos getPos() { return pos; }
    public int getMinBuildHeight() { return -64; }
    public int getMaxBuildHeight() { return 320; }
    public LevelChunkSection[] getSections() { return sections; }
    public LevelChunkSection getSection(int index) { return sections[index]; }
    public int getSectionIndex(int y) { return (y >> 4) - (getMinBuildHeight() >> 4); }
    public int getSectionIndexFromSectionY(int sectionY) { return sectionY - (getMinBuildHeight() >> 4); }
    public int getSectionYFromSectionIndex(int index) { return index + (getMinBuildHeight() >> 4); }
    /**
     * Always air, and setBlockState stores nothing, unlike Minecraft, which reads and writes the
     * chunk's sections.
     */
    public BlockState getBlockState(BlockPos pos) { return Blocks.AIR.defaultBlockState(); }
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean moved) { return null; }
    public void setBlockEntityNbt(CompoundTag tag) {}
    public Holder<Biome> getNoiseBiome(int x, int y, int z) { return Holder.direct(new Biome()); }
    public int getHeight(Heightmap.Types type, int x, int z) { return getMinBuildHeight(); }
}
