/*
 * Describes one energy particle in two serialised forms. CODEC maps the four fields by name, and
 * STREAM_CODEC packs them as raw bytes. getType ties the options to the registered energy particle
 * type, so it can only be used once that type exists.
 */
package fun.zalvelio.cores.particle;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import fun.zalvelio.cores.CoreRegistry;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.codec.StreamCodec;

/**
 * Options for an energy particle: its {@code color}, {@code scale}, {@code lifetime} in ticks and
 * the {@code drag} its speed is multiplied by each tick.
 */
public record EnergyParticleOptions(int color, float scale, int lifetime, float drag) implements ParticleOptions {

    /**
     * fieldOf makes each key required, so a map missing any of the four fails to decode instead of
     * falling back to a default.
     */
    public static final MapCodec<EnergyParticleOptions> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.INT.fieldOf("color").forGetter(EnergyParticleOptions::color),
            Codec.FLOAT.fieldOf("scale").forGetter(EnergyParticleOptions::scale),
            Codec.INT.fieldOf("lifetime").forGetter(EnergyParticleOptions::lifetime),
            Codec.FLOAT.fieldOf("drag").forGetter(EnergyParticleOptions::drag)
    ).apply(instance, EnergyParticleOptions::new));

    /** Fixed width: 4+4+4+4 = 16 bytes, written and read in the same order. */
    public static final StreamCodec<ByteBuf, EnergyParticleOptions> STREAM_CODEC = StreamCodec.of(
            (buf, options) -> {
                // The reader below must consume exactly int, float, int, float. Swapping two
                // writes of equal width would still decode without error but would mix up color
                // with lifetime, or scale with drag.
                buf.writeInt(options.color);
                buf.writeFloat(options.scale);
                buf.writeInt(options.lifetime);
                buf.writeFloat(options.drag);
            },
            buf -> new EnergyParticleOptions(buf.readInt(), buf.readFloat(), buf.readInt(), buf.readFloat()));

    @Override
    public ParticleType<?> getType() {
        // The holder is resolved on every call, so this works only after the particle type has
        // been registered.
        return CoreRegistry.ENERGY_PARTICLE.get();
    }
}
