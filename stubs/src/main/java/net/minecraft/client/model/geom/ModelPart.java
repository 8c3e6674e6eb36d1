// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

/** A piece of an entity model; nothing is drawn here. */
public class ModelPart {
    public float xRot;

    /**
     * Does nothing here; Minecraft applies the part's offset and rotation.
     */
    public void translateAndRotate(PoseStack pose) {}
    public void render(PoseStack pose, VertexConsumer buffer, int light, int overlay) {}
    public void render(PoseStack pose, VertexConsumer buffer, int light, int overlay, int colour) {}
}
