// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client.renderer.block;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    /**
     * Always a new empty model; Minecraft returns the state's baked model.
     */
    public BakedModel getBlockModel(BlockState state) { return new BakedModel(); }
}
