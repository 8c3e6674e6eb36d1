// Stand-in for Create: only what this project calls; no game logic.
package com.simibubi.create.content.kinetics.base;

import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** A block entity that turns: its speed and its part in a network. */
public abstract class KineticBlockEntity extends BlockEntity {
    protected float speed;
    protected float lastCapacityProvided;
    protected float lastStressApplied;

    public KineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {}

    public float getSpeed() { return speed; }

    public boolean hasNetwork() { return false; }

    /**
     * A new empty network on every call, while hasNetwork stays false; Create's shares one network
     * among connected blocks.
     */
    public KineticNetwork getOrCreateNetwork() { return new KineticNetwork(); }

    /** Stress units this block adds per rpm; none for a plain kinetic block. */
    public float calculateAddedStressCapacity() { return lastCapacityProvided = 0; }

    /** Stress units this block takes per rpm; none here. */
    public float calculateStressApplied() { return lastStressApplied = 0; }
}
