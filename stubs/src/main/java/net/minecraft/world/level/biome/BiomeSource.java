// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

public abstract class BiomeSource {
    /**
     * Always a new, empty biome.
     */
    public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) { return Holder.direct(new Biome()); }
}
