// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client;

/** Keyboard input and the clipboard. */
public class KeyboardHandler {
    private String clipboard = "";

    /**
     * Kept in a field, not the system clipboard.
     */
    public void setClipboard(String text) { clipboard = text; }
}
