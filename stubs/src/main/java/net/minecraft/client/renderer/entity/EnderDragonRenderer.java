// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

public class EnderDragonRenderer {
    private final DragonModel model = new DragonModel(new ModelPart());

    /**
     * Draws nothing; in Minecraft this draws the dragon.
     */
    public void render(EnderDragon dragon, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {}

    /** The dragon's model; nothing is drawn here. */
    public static class DragonModel {
        private final ModelPart head = new ModelPart();

        /**
         * The root is ignored; Minecraft takes the parts from it.
         */
        public DragonModel(ModelPart root) {}

        public void prepareMobModel(EnderDragon dragon, float limbSwing, float limbSwingAmount, float partialTick) {}
        public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay) {}
    }
}
