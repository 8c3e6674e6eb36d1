// Stand-in for Minecraft (blaze3d): only what this project calls; no game logic.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix4f;

/** The GL state; nothing is drawn here, so setters do nothing and getters answer defaults. */
public class RenderSystem {
    public static ShaderInstance getShader() { return null; }
    public static void setShader(Supplier<ShaderInstance> shader) {}
    public static int getShaderTexture(int unit) { return 0; }
    public static void setShaderTexture(int unit, int texture) {}
    public static void setShaderTexture(int unit, ResourceLocation texture) {}
    public static void setShaderColor(float r, float g, float b, float a) {}
    public static float getShaderFogStart() { return 0; }
    public static float getShaderFogEnd() { return 0; }
    public static void setShaderFogStart(float start) {}
    public static void setShaderFogEnd(float end) {}
    /**
     * A new identity each call; Minecraft returns its live matrix, so edits to the result are lost
     * here.
     */
    public static Matrix4f getModelViewMatrix() { return new Matrix4f(); }
    public static Matrix4f getProjectionMatrix() { return new Matrix4f(); }
    public static void clearColor(float r, float g, float b, float a) {}
    public static void clearDepth(double depth) {}
    public static void defaultBlendFunc() {}
    public static void depthFunc(int func) {}
    public static void depthMask(boolean write) {}
    public static void enableBlend() {}
    public static void disableBlend() {}
    public static void enableCull() {}
    public static void disableCull() {}
    public static void enableDepthTest() {}
    public static void disableDepthTest() {}
    public static void enableScissor(int x, int y, int width, int height) {}
    public static void disableScissor() {}
}
