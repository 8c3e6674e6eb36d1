// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** A registry kept in insertion order. */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new java.util.IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }
    @Override public T get(ResourceLocation id) { return byId.get(id); }
    @Override public ResourceLocation getKey(T value) { return byValue.get(value); }
    @Override public boolean containsKey(ResourceLocation id) { return byId.containsKey(id); }
    @Override public Set<ResourceLocation> keySet() { return byId.keySet(); }
    @Override public Iterator<T> iterator() { return byId.values().iterator(); }

    /**
     * Replaces an existing id silently and leaves the old value's reverse entry; Minecraft rejects
     * duplicate ids and frozen registries.
     */
    @Override public T register(ResourceLocation id, T value) {
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    private Map<TagKey<T>, List<T>> tags = Map.of();

    @Override public void bindTags(Map<TagKey<T>, List<T>> tags) { this.tags = Map.copyOf(tags); }
    @Override public Iterable<T> getTagOrEmpty(TagKey<T> tag) { return tags.getOrDefault(tag, List.of()); }
}
