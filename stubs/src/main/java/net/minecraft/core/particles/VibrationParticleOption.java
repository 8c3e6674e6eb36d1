// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.core.particles;

import net.minecraft.world.level.gameevent.PositionSource;

/** A vibration travelling to a destination over some ticks. */
public record VibrationParticleOption(PositionSource destination, int arrivalInTicks) implements ParticleOptions {
    /**
     * Null here; Minecraft returns ParticleTypes.VIBRATION.
     */
    @Override public ParticleType<?> getType() { return null; }
}
