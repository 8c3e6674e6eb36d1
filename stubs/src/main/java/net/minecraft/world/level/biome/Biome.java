// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.biome;

import java.util.List;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public class Biome {
    public enum Precipitation { NONE, RAIN, SNOW }

    public GenerationSettings getGenerationSettings() { return new GenerationSettings(); }
    public static class GenerationSettings {
        public List<HolderSet<PlacedFeature>> features() { return List.of(); }
    }
    /**
     * Always NONE, so no biome rains or snows here.
     */
    public Precipitation getPrecipitationAt(net.minecraft.core.BlockPos pos) { return Precipitation.NONE; }
}
