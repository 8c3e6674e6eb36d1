// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

/** Plays sounds; nothing is heard here. */
public class SoundManager {
    public void play(SoundInstance sound) {}
}
