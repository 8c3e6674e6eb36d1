// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;

public class FluidState {
    public static final FluidState EMPTY = new FluidState();

    /**
     * Null here; Minecraft returns the empty fluid.
     */
    public Fluid getType() { return null; }
    public float getHeight(BlockGetter level, BlockPos pos) { return 0; }
    public boolean is(TagKey<Fluid> tag) { return false; }
    public boolean isEmpty() { return true; }
}
