// Stand-in for Minecraft (blaze3d): only what this project calls; no game logic.
package com.mojang.blaze3d.platform;

public class GlStateManager {
    public static void _glUseProgram(int program) {}
}
