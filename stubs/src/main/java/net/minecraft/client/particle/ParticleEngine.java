// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client.particle;

import net.minecraft.core.particles.ParticleOptions;

public class ParticleEngine {
    /** Makes a type's provider from its sprite set. */
    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }

    /**
     * Drops the particle, so nothing is ticked or drawn.
     */
    public void add(Particle particle) {}
}
