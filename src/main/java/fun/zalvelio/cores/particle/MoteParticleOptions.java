/*
 * Describes one mote particle in two modes that share one record. Flying motes use gravity and
 * whirling motes use spin and pull around (cx, cz). The two factories each zero the fields of the
 * other mode. The map codec reads data-driven definitions, and the stream codec carries the same
 * nine fields over the network.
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
 * Options for a mote particle: its {@code color}, {@code scale} and {@code lifetime} in ticks, whether
 * it should {@code glow}, and either a {@code gravity} for flying motes or a {@code spin} and
 * {@code pull} around ({@code cx},{@code cz}) for whirling ones.
 */
public record MoteParticleOptions(int color, float scale, int lifetime, boolean glow, float gravity,
        float spin, float pull, double cx, double cz) implements ParticleOptions {

    /**
     * Only color, scale and lifetime are required. A missing optional field becomes false or zero,
     * so a flying definition can leave out spin, pull, cx and cz entirely.
     */
    public static final MapCodec<MoteParticleOptions> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.INT.fieldOf("color").forGetter(MoteParticleOptions::color),
            Codec.FLOAT.fieldOf("scale").forGetter(MoteParticleOptions::scale),
            Codec.INT.fieldOf("lifetime").forGetter(MoteParticleOptions::lifetime),
            Codec.BOOL.optionalFieldOf("glow", false).forGetter(MoteParticleOptions::glow),
            Codec.FLOAT.optionalFieldOf("gravity", 0F).forGetter(MoteParticleOptions::gravity),
            Codec.FLOAT.optionalFieldOf("spin", 0F).forGetter(MoteParticleOptions::spin),
            Codec.FLOAT.optionalFieldOf("pull", 0F).forGetter(MoteParticleOptions::pull),
            Codec.DOUBLE.optionalFieldOf("cx", 0D).forGetter(MoteParticleOptions::cx),
            Codec.DOUBLE.optionalFieldOf("cz", 0D).forGetter(MoteParticleOptions::cz)
    ).apply(instance, MoteParticleOptions::new));

    /**
     * The writer uses fixed widths in declaration order: 4+4+4+1+4+4+4+8+8, or 41 bytes per mote.
     * The reader relies on Java evaluating constructor arguments left to right, so each read lines
     * up with the write above it. Any new field must be added at the same position in both
     * lambdas.
     */
    public static final StreamCodec<ByteBuf, MoteParticleOptions> STREAM_CODEC = StreamCodec.of(
            (buf, options) -> {
                buf.writeInt(options.color);
                buf.writeFloat(options.scale);
                buf.writeInt(options.lifetime);
                buf.writeBoolean(options.glow);
                buf.writeFloat(options.gravity);
                buf.writeFloat(options.spin);
                buf.writeFloat(options.pull);
                buf.writeDouble(options.cx);
                buf.writeDouble(options.cz);
            },
            buf -> new MoteParticleOptions(buf.readInt(), buf.readFloat(), buf.readInt(),
                    buf.readBoolean(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
                    buf.readDouble(), buf.readDouble()));

    /** A free-flying mote with the given gravity. */
    public static MoteParticleOptions flying(int color, float scale, int lifetime, boolean glow,
            float gravity) {
        // Spin, pull and the centre are zero, so a flying mote has no whirl state.
        return new MoteParticleOptions(color, scale, lifetime, glow, gravity, 0F, 0F, 0D, 0D);
    }

    /** A mote whirling around ({@code cx},{@code cz}). */
    public static MoteParticleOptions whirling(int color, float scale, int lifetime, boolean glow,
            float spin, float pull, double cx, double cz) {
        // Gravity is zero here, so the spin and pull around the centre drive the motion.
        return new MoteParticleOptions(color, scale, lifetime, glow, 0F, spin, pull, cx, cz);
    }

    @Override
    public ParticleType<?> getType() {
        // The type is looked up from the registry on each call, so it can only be called once the
        // registry has been populated.
        return CoreRegistry.MOTE_PARTICLE.get();
    }
}
