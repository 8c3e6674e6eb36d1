// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.core;

import java.util.Optional;

/** Access to the game's registries while reading and writing packets. */
public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess EMPTY = new RegistryAccess() {};

    /** The registry of the key (empty here: data registries need a loaded game). */
    default <E> Registry<E> registryOrThrow(net.minecraft.resources.ResourceKey<? extends Registry<E>> key) {
        return new MappedRegistry<>(key);
    }
    /**
     * Always empty; Minecraft returns the registry when it exists.
     */
    default <E> Optional<Registry<E>> registry(net.minecraft.resources.ResourceKey<? extends Registry<? extends E>> key) { return Optional.empty(); }
    default <E> HolderLookup.RegistryLookup<E> lookupOrThrow(net.minecraft.resources.ResourceKey<? extends Registry<? extends E>> key) { return null; }
}
