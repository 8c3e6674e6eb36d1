// Stand-in for Minecraft (blaze3d): only what this project calls; no game logic.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    /**
     * Draws nothing, unlike Minecraft.
     */
    public static void drawWithShader(MeshData mesh) {}
}
