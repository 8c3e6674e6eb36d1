// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.levelgen.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.WorldgenRandom;

public record PlacedFeature() {
    /**
     * Always false and places nothing, unlike Minecraft.
     */
    public boolean placeWithBiomeCheck(WorldGenLevel level, ChunkGenerator generator, WorldgenRandom random, BlockPos origin) { return false; }
}
