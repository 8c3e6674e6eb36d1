// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.world.level.block.entity.BlockEntity;

public class BlockEntityRenderDispatcher {
    /**
     * Always null; Minecraft returns the renderer registered for the block entity's type.
     */
    public <E extends BlockEntity> BlockEntityRenderer<E> getRenderer(E blockEntity) { return null; }
}
