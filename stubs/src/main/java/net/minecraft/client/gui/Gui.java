// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

/** The in-game HUD. */
public class Gui {
    /**
     * Empty here; Minecraft shows these on screen.
     */
    public void setOverlayMessage(Component message, boolean animate) {}
    public void setTimes(int fadeIn, int stay, int fadeOut) {}
    public void setTitle(Component title) {}
    public void setSubtitle(Component subtitle) {}
}
