// Stand-in for NeoForge: only what this project calls; no game logic.
package net.neoforged.neoforge.registries;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class DataPackRegistryEvent extends Event implements IModBusEvent {
    /** Makes new registries loaded from data packs; keeps their keys. */
    public static class NewRegistry extends DataPackRegistryEvent {
        private final List<ResourceKey<?>> registries = new ArrayList<>();

        /**
         * Keeps only the key and drops the codec, which NeoForge uses to load entries.
         */
        public <T> void dataPackRegistry(ResourceKey<Registry<T>> key, Codec<T> codec) { registries.add(key); }

        public List<ResourceKey<?>> getRegistries() { return registries; }
    }
}
