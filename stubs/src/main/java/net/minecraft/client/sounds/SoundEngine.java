// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client.sounds;

/** The sound engine; here only a mixin target. */
public class SoundEngine {
}
