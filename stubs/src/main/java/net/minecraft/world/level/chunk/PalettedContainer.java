// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.chunk;

import com.mojang.serialization.Codec;
import net.minecraft.core.IdMap;

public class PalettedContainer<T> implements PalettedContainerRO<T> {
    public PalettedContainer(IdMap<T> registry, T value, Strategy strategy) {}
    /**
     * Returns the given value and stores nothing, unlike Minecraft, which returns the value it
     * replaced.
     */
    public T getAndSetUnchecked(int x, int y, int z, T value) { return value; }
    public static <T> Codec<PalettedContainer<T>> codecRW(IdMap<T> registry, Codec<T> codec, Strategy strategy, T value) { return new Codec<>() {}; }
    public static <T> Codec<PalettedContainerRO<T>> codecRO(IdMap<T> registry, Codec<T> codec, Strategy strategy, T value) { return new Codec<>() {}; }
    public enum Strategy { SECTION_STATES, SECTION_BIOMES }
}
