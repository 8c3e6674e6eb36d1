/*
 * Maps a block state to a material id from 1 to 10 by testing its tags, fluid and registry path in
 * a fixed order, where the first match wins. EchoSurfaceMesh stores this id in the top byte of
 * each face colour.
 */
package fun.zalvelio.cores.client;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Classifies a block state into a material id, from its tags, fluid and registry path.
 */
final class EchoMaterial {

    private static final TagKey<Block> ORES = TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("c", "ores"));

    private EchoMaterial() {
    }

    /**
     * Order decides overlaps: a path like "copper_ore" returns 7 before the metal test could give
     * 8, and a waterlogged log returns 2 before the water test. Anything matching no test falls to
     * 1.
     */
    static int kind(BlockState state) {
        String path = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        // The path tests also catch ore blocks that lack the c:ores tag.
        if (state.is(ORES) || path.endsWith("_ore") || path.contains("_ore_"))
            return 7;
        if (state.is(BlockTags.WOOL) || state.is(BlockTags.WOOL_CARPETS))
            return 4;
        if (state.is(BlockTags.LEAVES) || path.contains("moss") || path.contains("grass") || path.contains("vine"))
            return 3;
        if (state.is(BlockTags.LOGS) || state.is(BlockTags.PLANKS))
            return 2;
        if (state.getFluidState().is(FluidTags.WATER))
            return 5;
        if (state.getFluidState().is(FluidTags.LAVA))
            return 6;
        if (path.contains("glass") || path.contains("ice"))
            return 9;
        if (path.contains("iron") || path.contains("copper") || path.contains("gold") || path.contains("netherite"))
            return 8;
        if (path.contains("sculk"))
            return 10;
        return 1;
    }
}
