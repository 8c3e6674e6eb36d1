// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client.resources.model;

import java.util.List;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/** A block's baked model; no quads are loaded here. */
public class BakedModel {
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) { return List.of(); }
}
