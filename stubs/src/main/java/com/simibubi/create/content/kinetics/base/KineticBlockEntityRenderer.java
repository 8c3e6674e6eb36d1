// Stand-in for Create: only what this project calls; no game logic.
package com.simibubi.create.content.kinetics.base;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.block.state.BlockState;

/** Draws a turning block's model spun by its speed. */
public class KineticBlockEntityRenderer<T extends KineticBlockEntity> implements BlockEntityRenderer<T> {
    public KineticBlockEntityRenderer(BlockEntityRendererProvider.Context context) {}

    /**
     * An empty buffer here; Create's returns the block's model turned to its axis.
     */
    protected SuperByteBuffer getRotatedModel(T be, BlockState state) { return new SuperByteBuffer(); }
}
