// Stand-in for Minecraft (blaze3d): only what this project calls; no game logic.
package com.mojang.blaze3d.pipeline;

/** A frame buffer; nothing is drawn here. */
public class RenderTarget {
    public int width;
    public int height;
    public int frameBufferId;

    /**
     * Always 0, unlike Minecraft's GL texture id.
     */
    public int getColorTextureId() { return 0; }
    public void bindWrite(boolean setViewport) {}
    public void resize(int width, int height, boolean onOsx) {
        this.width = width;
        this.height = height;
    }
    public void destroyBuffers() {}
}
