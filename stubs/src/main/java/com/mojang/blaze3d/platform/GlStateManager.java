// Stand-in for Minecraft (blaze3d): only what this project calls; no game logic.
package com.mojang.blaze3d.platform;

/** The GL state tracker (the shader uniform mixin targets it). */
public class GlStateManager {
    /**
     * Binds no program, unlike Minecraft.
     */
    public static void _glUseProgram(int program) {}
}
