// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final SimpleParticleType ELECTRIC_SPARK = new SimpleParticleType(false);
    public static final SimpleParticleType REVERSE_PORTAL = new SimpleParticleType(false);
    public static final SimpleParticleType SONIC_BOOM = new SimpleParticleType(true);

    private ParticleTypes() {}
    public static final SimpleParticleType SMOKE = new SimpleParticleType(false);
}
