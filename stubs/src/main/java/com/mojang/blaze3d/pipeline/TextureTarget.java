// Stand-in for Minecraft (blaze3d): only what this project calls; no game logic.
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
    public TextureTarget(int width, int height, boolean useDepth, boolean onOsx) {
        this.width = width;
        this.height = height;
    }

    public void setClearColor(float r, float g, float b, float a) {}
    /**
     * Empty here; Minecraft clears its buffers.
     */
    public void clear(boolean onOsx) {}
}
