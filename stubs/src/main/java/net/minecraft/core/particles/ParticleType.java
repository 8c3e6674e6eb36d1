// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.core.particles;

import com.mojang.serialization.MapCodec;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** A kind of particle with the codecs of its options. */
public abstract class ParticleType<T extends ParticleOptions> {
    /**
     * overrideLimiter is dropped; Minecraft stores it and exposes getOverrideLimiter.
     */
    protected ParticleType(boolean overrideLimiter) {}

    public abstract MapCodec<T> codec();

    public abstract StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec();
}
