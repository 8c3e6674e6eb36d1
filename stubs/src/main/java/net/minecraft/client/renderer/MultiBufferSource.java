// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

/** Hands out a vertex buffer per render type. */
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /** The immediate buffers: here every buffer drops what it receives. */
    class BufferSource implements MultiBufferSource {
        @Override public VertexConsumer getBuffer(RenderType type) { return new VertexConsumer() {}; }
        public void endBatch() {}
    }
}
