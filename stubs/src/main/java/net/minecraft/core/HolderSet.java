// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.core;

import java.util.stream.Stream;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    /**
     * Empty unless overridden; Minecraft streams the set's holders.
     */
    default Stream<Holder<T>> stream() { return Stream.empty(); }
    default java.util.Iterator<Holder<T>> iterator() { return stream().iterator(); }
}
