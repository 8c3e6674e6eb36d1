// Stand-in for Create: only what this project calls; no game logic.
package com.simibubi.create.content.kinetics.motor;

import com.simibubi.create.api.stress.BlockStressValues;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxTransform;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;
import java.util.List;
import java.util.function.DoubleSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** A generator whose speed is set by a knob. */
public class CreativeMotorBlockEntity extends KineticBlockEntity {
    public ScrollValueBehaviour generatedSpeed;

    public CreativeMotorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        addBehaviours(new java.util.ArrayList<>());
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        // Keeps the default range of 0 to 1 and no callback; Create's motor allows ±256 rpm,
        // starts at 16 and updates rotation on change.
        generatedSpeed = new KineticScrollValueBehaviour(Component.literal("speed"), this, new ValueBoxTransform.Sided() {
            @Override protected Vec3 getSouthLocation() { return new Vec3(0.5, 0.5, 1); }
        });
        behaviours.add(generatedSpeed);
    }

    /**
     * The raw knob value; Create's passes it through convertToDirection with the block's facing.
     */
    public float getGeneratedSpeed() { return generatedSpeed.getValue(); }

    /** The speed, negated when the block faces the negative end of its axis. */
    public static float convertToDirection(float speed, Direction facing) {
        return facing.getAxisDirection() == Direction.AxisDirection.POSITIVE ? speed : -speed;
    }

    public void updateGeneratedRotation() { speed = getGeneratedSpeed(); }

    @Override
    public float getSpeed() { return getGeneratedSpeed(); }

    /** The capacity registered for this block in BlockStressValues, or 0. */
    @Override
    public float calculateAddedStressCapacity() {
        DoubleSupplier s = BlockStressValues.CAPACITIES.get(getBlockState().getBlock());
        return lastCapacityProvided = s == null ? 0 : (float) s.getAsDouble();
    }
}
