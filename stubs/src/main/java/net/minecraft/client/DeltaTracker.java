// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client;

public class DeltaTracker {
    /**
     * Always 0, unlike the game's frame fraction.
     */
    public float getGameTimeDeltaPartialTick(boolean runsNormally) { return 0; }
}
