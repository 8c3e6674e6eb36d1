// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client.model.geom;

public class ModelLayers {
    public static final ModelLayerLocation ENDER_DRAGON = new ModelLayerLocation();
}
