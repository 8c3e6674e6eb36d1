// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public abstract class Feature<FC extends FeatureConfiguration> {
    private final Codec<FC> codec;
    protected Feature(Codec<FC> codec) { this.codec = codec; }
    public abstract boolean place(FeaturePlaceContext<FC> context);
}
