// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** A block position in a dimension. */
public record GlobalPos(ResourceKey<Level> dimension, BlockPos pos) {
    /**
     * An empty codec; Minecraft's encodes dimension and pos.
     */
    public static final Codec<GlobalPos> CODEC = new Codec<>() {};

    public static GlobalPos of(ResourceKey<Level> dimension, BlockPos pos) {
        return new GlobalPos(dimension, pos);
    }
}
