// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

public class MultiNoiseBiomeSource extends BiomeSource {
    /**
     * The preset is ignored.
     */
    public static MultiNoiseBiomeSource createFromPreset(Holder<MultiNoiseBiomeSourceParameterList> preset) { return new MultiNoiseBiomeSource(); }
}
