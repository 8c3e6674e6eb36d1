// Stand-in for Minecraft (blaze3d): only what this project calls; no game logic.
package com.mojang.blaze3d.vertex;

/** Collects a mesh; here it keeps nothing. */
public class BufferBuilder implements VertexConsumer {
    public MeshData build() { return null; }
    /**
     * Never throws, unlike Minecraft when empty.
     */
    public MeshData buildOrThrow() { return new MeshData(); }
}
