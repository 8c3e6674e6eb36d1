// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client.sounds;

public class MusicManager {
    /**
     * Does nothing; Minecraft stops the current music.
     */
    public void stopPlaying() {}
}
