// Stand-in for Minecraft (blaze3d): only what this project calls; no game logic.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

/** A mesh kept on the GPU; nothing is uploaded or drawn here. */
public class VertexBuffer implements AutoCloseable {
    public enum Usage { STATIC }

    public VertexBuffer(Usage usage) {}

    public void bind() {}
    public static void unbind() {}
    public void upload(MeshData mesh) {}
    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {}
    @Override public void close() {}
}
