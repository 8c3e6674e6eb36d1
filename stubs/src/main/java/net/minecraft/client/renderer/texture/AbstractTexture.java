// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture {
    /**
     * Does nothing; Minecraft sets the texture's filtering.
     */
    public void setFilter(boolean blur, boolean mipmap) {}
}
