// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.core;

/** Access to the game's registries while reading and writing packets. */
public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess EMPTY = new RegistryAccess() {};

    /** The registry of the key (empty here: data registries need a loaded game). */
    default <E> Registry<E> registryOrThrow(net.minecraft.resources.ResourceKey<? extends Registry<E>> key) {
        return new MappedRegistry<>(key);
    }
}
