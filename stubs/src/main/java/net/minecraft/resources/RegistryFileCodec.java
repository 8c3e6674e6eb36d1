// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;

public final class RegistryFileCodec {
    /**
     * Ignores both arguments, unlike Minecraft's codec.
     */
    public static <E> Codec<Holder<E>> create(ResourceKey<? extends Registry<E>> key, Codec<E> codec) { return new Codec<>() {}; }
}
