// Stand-in for NeoForge: only what this project calls; no game logic.
package net.neoforged.neoforge.client.event;

import net.minecraft.sounds.Music;
import net.neoforged.bus.api.Event;

/** The game picks the next background music; a listener may replace or clear it. */
public class SelectMusicEvent extends Event {
    private Music music;

    public SelectMusicEvent(Music music) { this.music = music; }

    /**
     * The chosen music is only stored; unlike NeoForge, there is no getter for it.
     */
    public void setMusic(Music music) { this.music = music; }
}
