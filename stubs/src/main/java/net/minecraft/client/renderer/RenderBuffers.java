// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client.renderer;

public class RenderBuffers {
    /**
     * A new source on each call; Minecraft returns one shared source.
     */
    public MultiBufferSource.BufferSource bufferSource() { return new MultiBufferSource.BufferSource(); }
}
