// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client;

public class Options {
    public boolean pauseOnLostFocus = true;
    public boolean hideGui;
}
