// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client.model.geom.builders;

/** Collects boxes for a model part; the boxes are not kept here. */
public class CubeListBuilder {
    public static CubeListBuilder create() { return new CubeListBuilder(); }
    public CubeListBuilder texOffs(int u, int v) { return this; }
    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth) { return this; }
}
