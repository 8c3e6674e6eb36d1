// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.ModelPart;

public class LayerDefinition {
    public static LayerDefinition create(MeshDefinition mesh, int texWidth, int texHeight) { return new LayerDefinition(); }
    /**
     * Returns an empty part regardless of the mesh.
     */
    public ModelPart bakeRoot() { return new ModelPart(); }
}
