/*
 * Places the storm island's rocks in one chunk during world generation. place gets the overworld
 * generator and calls build. build skips chunks away from the storm ring and gathers the rocks and
 * giants that touch the chunk. Then, in every column whose ocean floor lies below sea level, it
 * asks the storm island for the rock's top and fills stone from the floor up to it. stone chooses
 * each block from a hash of its position, so the same chunk always comes out the same.
 */
package fun.zalvelio.continents.mc;

import fun.zalvelio.continents.core.ContinentGenerator;
import fun.zalvelio.continents.core.StormIsland;
import fun.zalvelio.continents.core.noise.Hash;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * The rocks around the storm island: the reef band's needles, flush plates and submerged rocks, and
 * the giant rocks of the storm ring with their satellites, raised from the seabed in weathered stone.
 */
final class StormFeature extends Feature<NoneFeatureConfiguration> {
    /**
     * Mixed into the per-block hash that chooses the stone kind.
     */
    private static final long SALT = 0x5704L;

    StormFeature() {
        super(NoneFeatureConfiguration.CODEC);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        ContinentGenerator gen = ContinentsAccess.overworld(context.level().getLevel());
        // With no overworld generator nothing is placed, and the feature reports that it placed
        // nothing.
        return gen != null && build(context.level(), gen, new ChunkPos(context.origin()),
                context.chunkGenerator().getSeaLevel());
    }

    /** Raises the rocks standing in the chunk; false when none does. */
    static boolean build(WorldGenLevel level, ContinentGenerator gen, ChunkPos chunk, int seaLevel) {
        StormIsland storm = gen.storm();
        if (storm == null) return false;
        int x0 = chunk.getMinBlockX(), z0 = chunk.getMinBlockZ(), x1 = chunk.getMaxBlockX(), z1 = chunk.getMaxBlockZ();
        // nothing beyond the ring and the satellites of its outermost giants
        if (gen.stormDistance(x0 + 8, z0 + 8) > storm.ringOuter() + 64) return false;
        // Copied into a new list so the giants can be added to it.
        List<StormIsland.Rock> rocks = new ArrayList<>(storm.rocks(x0, z0, x1, z1, gen::stormDistance));
        rocks.addAll(storm.giants(x0, z0, x1, z1, gen::stormDistance));
        if (rocks.isEmpty()) return false;
        boolean any = false;
        // A one-element array that columnTop can set to report that the column is a needle's apex.
        boolean[] apex = new boolean[1];
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                int floor = level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z);
                // rocks stand only in the sea
                if (floor >= seaLevel) continue;
                // Reset for every column, so an apex from the column before does not carry over.
                apex[0] = false;
                int top = storm.columnTop(rocks, x, z, floor, seaLevel - 1, apex);
                // Integer.MIN_VALUE marks a column that no rock covers.
                if (top == Integer.MIN_VALUE) continue;
                // Fills from the floor block itself up to top, both included.
                for (int y = floor; y <= top; y++)
                    level.setBlock(pos.set(x, y, z), stone(x, y, z, seaLevel), Block.UPDATE_CLIENTS);
                // a needle ends in a dripstone point above the water
                if (apex[0] && top >= seaLevel)
                    level.setBlock(pos.set(x, top + 1, z), Blocks.POINTED_DRIPSTONE.defaultBlockState(), Block.UPDATE_CLIENTS);
                any = true;
            }
        }
        return any;
    }

    /** Weathered rock: stone, andesite and tuff, cobblestone about the waterline, mossy below it. */
    private static BlockState stone(int x, int y, int z, int seaLevel) {
        // Depends only on the position and SALT, so a block gets the same stone every time it is
        // generated.
        double u = Hash.unit(Hash.hash(SALT, y, x, z), 0);
        // Within 2 blocks of sea level, 35% of blocks are cobblestone, mossy when below the water.
        // The rest fall to the general mix.
        if (Math.abs(y - seaLevel) <= 2 && u < 0.35)
            return (y < seaLevel ? Blocks.MOSSY_COBBLESTONE : Blocks.COBBLESTONE).defaultBlockState();
        // Split on u: below 0.5 stone, below 0.8 andesite, otherwise tuff. Outside the waterline
        // band this makes 50%, 30% and 20%.
        return (u < 0.5 ? Blocks.STONE : u < 0.8 ? Blocks.ANDESITE : Blocks.TUFF).defaultBlockState();
    }
}
