// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client.resources.sounds;

import net.minecraft.util.RandomSource;

/** A sound to play. */
public interface SoundInstance {
    enum Attenuation { NONE, LINEAR }

    static RandomSource createUnseededRandom() { return RandomSource.create(); }
    default boolean canStartSilent() { return false; }
}
