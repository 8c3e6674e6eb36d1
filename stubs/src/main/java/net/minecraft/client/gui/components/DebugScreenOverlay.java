// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client.gui.components;

/** The F3 screen; never shown here. */
public class DebugScreenOverlay {
    public boolean showDebugScreen() { return false; }
}
