// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.core;

import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import java.util.Optional;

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

    /** Binds the tags' contents, as the game does when it loads tags. */
    void bindTags(Map<TagKey<T>, List<T>> tags);

    /** The entries of a tag; empty when it is not bound. */
    Iterable<T> getTagOrEmpty(TagKey<T> tag);
    default Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(get(id)); }
    /**
     * Always empty, even for registered keys; Minecraft returns the entry's holder.
     */
    default Optional<Holder<T>> getHolder(ResourceKey<T> key) { return Optional.empty(); }
    /**
     * Null here; Minecraft gives an id map.
     */
    default IdMap<Holder<T>> asHolderIdMap() { return null; }
    default com.mojang.serialization.Codec<Holder<T>> holderByNameCodec() { return new com.mojang.serialization.Codec<>() {}; }
    default T getOrThrow(ResourceKey<T> key) { return get(key.location()); }
    default T get(ResourceKey<T> key) { return get(key.location()); }
}
