// Stand-in for Minecraft (blaze3d): only what this project calls; no game logic.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Receives vertices; nothing is drawn here, so every step just returns this. */
public interface VertexConsumer {
    default VertexConsumer addVertex(float x, float y, float z) { return this; }
    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) { return this; }
    default VertexConsumer addVertex(PoseStack.Pose pose, Vector3f v) { return this; }
    default VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) { return this; }
    /**
     * Minecraft's default forwards these values through addVertex, setColor, setUv, setOverlay,
     * setLight and setNormal, but this empty body calls none of them.
     */
    default void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light, float nx, float ny, float nz) {}
    default VertexConsumer setColor(int r, int g, int b, int a) { return this; }
    default VertexConsumer setColor(float r, float g, float b, float a) { return this; }
    default VertexConsumer setColor(int argb) { return this; }
    default VertexConsumer setUv(float u, float v) { return this; }
    default VertexConsumer setUv1(int u, int v) { return this; }
    default VertexConsumer setUv2(int u, int v) { return this; }
    default VertexConsumer setLight(int light) { return this; }
    default VertexConsumer setOverlay(int overlay) { return this; }
    default VertexConsumer setNormal(float x, float y, float z) { return this; }
    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) { return this; }
}
