// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.core.particles;

/** What a particle is drawn with. */
public interface ParticleOptions {
    ParticleType<?> getType();
}
