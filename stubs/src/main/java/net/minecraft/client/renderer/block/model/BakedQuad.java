// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client.renderer.block.model;

public class BakedQuad {
    public int getTintIndex() { return -1; }
    /**
     * Always empty; Minecraft's quads carry packed vertex data.
     */
    public int[] getVertices() { return new int[0]; }
}
