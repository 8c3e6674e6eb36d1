// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client.renderer;

public class LightTexture {
    public static final int FULL_BRIGHT = 0xF000F0;

}
