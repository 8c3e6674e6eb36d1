// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

/** A texture made from an image in memory. */
public class DynamicTexture extends AbstractTexture {
    private final NativeImage pixels;

    public DynamicTexture(NativeImage pixels) { this.pixels = pixels; }

    public DynamicTexture(int width, int height, boolean calloc) { this(new NativeImage(width, height, calloc)); }

    public NativeImage getPixels() { return pixels; }
    /**
     * Sends nothing; Minecraft uploads the pixels to the GPU.
     */
    public void upload() {}
}
