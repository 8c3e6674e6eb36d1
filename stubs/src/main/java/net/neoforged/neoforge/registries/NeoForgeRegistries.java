// Stand-in for NeoForge: only what this project calls; no game logic.
package net.neoforged.neoforge.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.attachment.AttachmentType;

/** NeoForge's own registries. */
public final class NeoForgeRegistries {
    public static final Registry<AttachmentType<?>> ATTACHMENT_TYPES =
        new MappedRegistry<>(ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("neoforge", "attachment_types")));

    static {
        // Unlike NeoForge, this stub adds the registry to the root registry as soon as the class
        // loads.
        BuiltInRegistries.REGISTRY.register(ATTACHMENT_TYPES.key().location(), ATTACHMENT_TYPES);
    }

    private NeoForgeRegistries() {}
}
