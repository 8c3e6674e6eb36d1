// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.core;

import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    /** The entry, or null when there is none. */
    T get(ResourceLocation id);

    ResourceLocation getKey(T value);

    boolean containsKey(ResourceLocation id);

    Set<ResourceLocation> keySet();

    T register(ResourceLocation id, T value);

    /** The entry's holder; its value is null when nothing is registered under the key. */
    default Holder<T> getHolderOrThrow(ResourceKey<T> key) {
        T value = get(key.location());
        return () -> value;
    }
}
