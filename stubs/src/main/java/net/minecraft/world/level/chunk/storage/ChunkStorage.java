// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.chunk.storage;

import java.util.Optional;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ChunkStorage {
    /**
     * Leaves the tag unchanged, unlike Minecraft, which adds a context holding the dimension and
     * generator.
     */
    public static void injectDatafixingContext(CompoundTag tag, ResourceKey<Level> dimension, Optional<?> generator) {}
}
