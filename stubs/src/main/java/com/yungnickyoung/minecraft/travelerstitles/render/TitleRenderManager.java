// Stand-in for Traveler's Titles: only what this project calls; no game logic.
package com.yungnickyoung.minecraft.travelerstitles.render;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

public class TitleRenderManager {
    public final TitleRenderer<Biome> biomeTitleRenderer = new TitleRenderer<>();

    /** The mixin's target: shows a biome's name on entering it. */
    private void updateBiomeTitle(Level world, BlockPos playerPos, Player player, boolean isPlayerUnderground) {
    }
}
