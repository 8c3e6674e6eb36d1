// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client.renderer;

public class LightTexture {
    public static final int FULL_BRIGHT = 0xF000F0;

    public static int pack(int block, int sky) { return block << 4 | sky << 20; }
    private boolean updateLightTexture;
    private final com.mojang.blaze3d.platform.NativeImage lightPixels = new com.mojang.blaze3d.platform.NativeImage(16, 16, false);
    /**
     * These do nothing here; Minecraft rebuilds and binds the lightmap.
     */
    public void updateLightTexture(float partialTicks) {}
    public void turnOnLightLayer() {}
    public void turnOffLightLayer() {}
}
