// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.core;

/** Registry lookups; saved data receives them. */
public interface HolderLookup {
    interface Provider {}

    interface RegistryLookup<T> {
        /**
         * Always holds null; Minecraft returns the registered entry or throws.
         */
        default Holder<T> getOrThrow(net.minecraft.resources.ResourceKey<T> key) { return () -> null; }
    }
}
