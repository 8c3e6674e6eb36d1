/*
 * Defines a translucent, full-bright particle that takes its velocity, drag, lifetime, colour and
 * size from EnergyParticleOptions. The Provider builds one per spawn with its sprite set. Over its
 * life, tick fades it in for the first 15%, then down to a tenth of full alpha, while shrinking it
 * to half size.
 */
package fun.zalvelio.cores.client;

import fun.zalvelio.cores.particle.EnergyParticleOptions;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.LightTexture;

public class EnergyParticle extends TextureSheetParticle {

    private final float baseSize;

    protected EnergyParticle(ClientLevel level, double x, double y, double z,
                             double xd, double yd, double zd, EnergyParticleOptions options, SpriteSet sprites) {
        super(level, x, y, z);
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
        // Clamped to at least 1, so the age-over-lifetime ratio in tick never divides by zero.
        this.lifetime = Math.max(1, options.lifetime());
        this.friction = options.drag();
        // No gravity and no collision, so the particle moves only by its initial velocity, scaled
        // each tick by the drag.
        this.gravity = 0;
        this.hasPhysics = false;
        // The colour is packed as 0xRRGGBB, and each byte is scaled to 0..1.
        this.rCol = ((options.color() >> 16) & 0xff) / 255f;
        this.gCol = ((options.color() >> 8) & 0xff) / 255f;
        this.bCol = (options.color() & 0xff) / 255f;
        this.baseSize = 0.08f * options.scale();
        this.quadSize = this.baseSize;
        // Starts invisible so the fade-in in tick applies from the first frame.
        this.alpha = 0f;
        this.pickSprite(sprites);
    }

    @Override
    public void tick() {
        super.tick();
        float k = (float) this.age / this.lifetime;
        // For example, k = 0.075 gives 0.5 and k = 1 gives 0.1.
        this.alpha = k < 0.15f ? k / 0.15f : 1f - (k - 0.15f) / 0.85f * 0.9f;
        this.quadSize = this.baseSize * (1f - 0.5f * k);
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    @Override
    protected int getLightColor(float partialTick) {
        // Ignores world light, so the particle glows the same in darkness.
        return LightTexture.FULL_BRIGHT;
    }

    public record Provider(SpriteSet sprites) implements ParticleProvider<EnergyParticleOptions> {
        @Override
        public Particle createParticle(EnergyParticleOptions options, ClientLevel level, double x, double y, double z,
                                       double xd, double yd, double zd) {
            return new EnergyParticle(level, x, y, z, xd, yd, zd, options, this.sprites);
        }
    }
}
