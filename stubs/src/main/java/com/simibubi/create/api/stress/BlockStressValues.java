// Stand-in for Create: only what this project calls; no game logic.
package com.simibubi.create.api.stress;

import com.simibubi.create.api.registry.SimpleRegistry;
import java.util.function.DoubleSupplier;
import net.minecraft.world.level.block.Block;

public final class BlockStressValues {
    /** Stress units a generator provides per rpm. */
    public static final SimpleRegistry<Block, DoubleSupplier> CAPACITIES = new SimpleRegistry<>();

    private BlockStressValues() {}
}
