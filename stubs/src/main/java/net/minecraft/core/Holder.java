// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.core;
import net.minecraft.tags.TagKey;
import java.util.Optional;
import net.minecraft.resources.ResourceKey;


/** A registry entry. */
public interface Holder<T> {
    T value();

    static <T> Holder<T> direct(T value) {
        return () -> value;
    }

    /**
     * Always false; Minecraft checks the entry's bound tags.
     */
    default boolean is(TagKey<T> tag) { return false; }
    default Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }
    default boolean isBound() { return value() != null; }
    default boolean is(ResourceKey<T> key) { return unwrapKey().map(key::equals).orElse(false); }
}
