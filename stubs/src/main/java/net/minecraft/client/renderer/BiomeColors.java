// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

public class BiomeColors {
    /**
     * One fixed colour for every position.
     */
    public static int getAverageGrassColor(BlockGetter level, BlockPos pos) { return 0x7FB238; }
}
