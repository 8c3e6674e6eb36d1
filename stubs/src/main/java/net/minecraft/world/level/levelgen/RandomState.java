// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

public final class RandomState {
    public static RandomState create(NoiseGeneratorSettings settings, HolderLookup.RegistryLookup<NormalNoise.NoiseParameters> noises, long seed) { return new RandomState(); }
    public NoiseRouter router() { return new NoiseRouter(); }
    public Climate.Sampler sampler() { return new Climate.Sampler() {}; }
    /**
     * Always null here; Minecraft builds and caches the noise.
     */
    public NormalNoise getOrCreateNoise(ResourceKey<NormalNoise.NoiseParameters> key) { return null; }
}
