// Stand-in for Create: only what this project calls; no game logic.
package com.simibubi.create.content.kinetics.base;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;
import dev.engine_room.flywheel.lib.visualization.SimpleBlockEntityVisualizer;
import net.minecraft.world.level.block.entity.BlockEntity;

/** A Flywheel visual that spins a partial model. */
public class OrientedRotatingVisual {
    private OrientedRotatingVisual() {}

    public static <T extends BlockEntity> SimpleBlockEntityVisualizer.Factory<T> of(PartialModel model) {
        return be -> model;
    }
}
