// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.core;
import net.minecraft.tags.TagKey;


/** A registry entry. */
public interface Holder<T> {
    T value();

    static <T> Holder<T> direct(T value) {
        return () -> value;
    }

    default boolean is(TagKey<T> tag) { return false; }
}
