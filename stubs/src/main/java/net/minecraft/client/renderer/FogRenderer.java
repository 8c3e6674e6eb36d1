// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client.renderer;

/** Sets up the fog. */
public class FogRenderer {
    public enum FogMode { FOG_TERRAIN }
}
