package fun.zalvelio.cores.client;

import fun.zalvelio.cores.particle.MoteParticleOptions;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;

/**
 * One mote of the activation shower. When the mote carries a
 * {@link MoteParticleOptions#spin() spin} or a pull, its ground-plane
 * coordinates are derived from an angle and a radius around the options'
 * centre: the spin turns it, the pull draws it in, so the mote spirals
 * towards the centre and is removed once it reaches it.
 */
public class MoteParticle extends TextureSheetParticle {
    private final MoteParticleOptions options;
    private final float baseSize;
    private final boolean whirl;
    private double radius;
    private double angle;

    protected MoteParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                           MoteParticleOptions options, SpriteSet sprites) {
        super(level, x, y, z);
        this.options = options;
        this.xd = xd; this.yd = yd; this.zd = zd;

        // A lifetime of zero or less would make tick divide by zero when it computes life, so at
        // least one tick is kept.
        this.lifetime = Math.max(1, options.lifetime());
        this.gravity = options.gravity();
        this.friction = 0.96f;
        this.hasPhysics = false;

        // The colour is packed as 0xRRGGBB and the top byte is ignored. For example, 0xFF8000
        // gives 1.0, about 0.5 and 0.
        this.rCol = ((options.color() >> 16) & 0xFF) / 255f;
        this.gCol = ((options.color() >> 8) & 0xFF) / 255f;
        this.bCol = (options.color() & 0xFF) / 255f;

        this.baseSize = 0.06f * options.scale();
        this.quadSize = baseSize;
        this.alpha = 0f;
        this.roll = this.random.nextFloat() * (float) (Math.PI * 2);
        this.oRoll = this.roll;

        // A spinning or pulling mote is placed by polar coordinates around the
        // options' centre instead of moving by its own horizontal velocity.
        this.whirl = options.spin() != 0f || options.pull() != 0f;
        if (this.whirl) {
            double dx = x - options.cx(), dz = z - options.cz();
            this.radius = Math.sqrt(dx * dx + dz * dz);
            this.angle = Math.atan2(dz, dx);
        }
        pickSprite(sprites);
    }

    @Override
    public void tick() {
        if (!whirl) {
            super.tick(); // a free mote: moves by its velocity, gravity and friction
        } else {
            // This branch bypasses super.tick, so it records the previous position and ages the
            // mote itself. Without the former, rendering could not interpolate between ticks.
            xo = x; yo = y; zo = z;
            if (age++ >= lifetime) {
                remove();
                return;
            }
            // Draw the mote inwards and turn it faster the closer it gets to the
            // centre; it keeps its vertical speed.
            radius = Math.max(0.05, radius - options.pull());
            // Example: at radius 2.5 the mote turns 1.5 times the spin per tick; at radius 0.05
            // about 3.73 times.
            angle += options.spin() * Math.min(4.0, 1.0 + 1.5 / (radius + 0.5));
            // Horizontal velocity, gravity and friction are ignored here; only yd moves the mote
            // vertically.
            setPos(options.cx() + Math.cos(angle) * radius, y + yd, options.cz() + Math.sin(angle) * radius);
            if (radius <= 0.06) {
                remove();
                return;
            }
        }

        // Fade in early, hold, then fade out; the size shrinks only near the end.
        float life = (float) age / (float) lifetime;
        // Example: life 0.05 gives alpha 0.5, and life 0.9 gives 0.4.
        this.alpha = life < 0.10f ? life / 0.10f
                : life > 0.75f ? (1.0f - life) / 0.25f : 1.0f;
        // The size shrinks from full at life 0.75 to 40% at life 1.
        this.quadSize = baseSize * (life > 0.75f ? 0.4f + 0.6f * (1.0f - life) / 0.25f : 1.0f);

        this.oRoll = this.roll;
        this.roll += 0.05f; // a slow turn; the billboard already faces the camera
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    @Override
    protected int getLightColor(float partialTick) {
        // 0x00F000F0 packs block and sky light at 15 each, so a glowing mote ignores local
        // darkness.
        return options.glow() ? 0x00F000F0 : super.getLightColor(partialTick);
    }

    /** Creates motes from their options with a random sprite of the set. */
    public record Provider(SpriteSet sprites) implements ParticleProvider<MoteParticleOptions> {
        @Override
        public Particle createParticle(MoteParticleOptions options, ClientLevel level,
                                       double x, double y, double z,
                                       double xd, double yd, double zd) {
            return new MoteParticle(level, x, y, z, xd, yd, zd, options, sprites);
        }
    }
}
