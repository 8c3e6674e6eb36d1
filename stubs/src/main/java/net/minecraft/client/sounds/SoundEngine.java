// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client.sounds;

import net.minecraft.client.Camera;

/** The sound engine; here only a mixin target. */
public class SoundEngine {
    /**
     * Does nothing; Minecraft moves the listener to the camera.
     */
    public void updateSource(Camera camera) {}
}
