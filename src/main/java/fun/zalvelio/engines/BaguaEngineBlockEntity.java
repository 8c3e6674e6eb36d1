package fun.zalvelio.engines;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlock;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity;
import com.simibubi.create.content.kinetics.motor.KineticScrollValueBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxTransform;
import com.simibubi.create.foundation.utility.CreateLang;

import dev.engine_room.flywheel.lib.transform.TransformStack;

import java.util.List;

import net.createmod.catnip.math.AngleHelper;
import net.createmod.catnip.math.VecHelper;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Creative motor whose speed is set by its value knob (default 16, range ±256).
 * Capacity added and stress applied are both divided by |speed|, so the
 * stress units the engine provides stay the same at any speed.
 */
public class BaguaEngineBlockEntity extends CreativeMotorBlockEntity {

    public BaguaEngineBlockEntity(BlockEntityType<?> typeIn, BlockPos pos, BlockState state) {
        super(typeIn, pos, state);
    }

    /**
     * Replaces the creative motor's speed knob with one using this engine's
     * value box placement.
     */
    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        super.addBehaviours(behaviours);
        // The inherited knob is taken out first so that only one speed behaviour stays registered.
        behaviours.remove(generatedSpeed);
        generatedSpeed = new KineticScrollValueBehaviour(
            CreateLang.translateDirect("kinetics.creative_motor.rotation_speed"), this, new ValueBox());
        generatedSpeed.between(-256, 256);
        generatedSpeed.value = 16;
        // A knob change recomputes the generated rotation at once.
        generatedSpeed.withCallback(i -> updateGeneratedRotation());
        behaviours.add(generatedSpeed);
    }

    /**
     * The knob's value, signed for the direction the engine faces; 0 when the
     * block is not a Bagua Engine.
     */
    @Override
    public float getGeneratedSpeed() {
        BlockState state = getBlockState();
        // Any other block here yields 0, which also makes perRpm return 0.
        if (!state.is(ModContent.BAGUA_ENGINE.get()))
            return 0;
        return convertToDirection(generatedSpeed.getValue(), state.getValue(CreativeMotorBlock.FACING));
    }

    @Override
    public float calculateAddedStressCapacity() {
        // Stored in the inherited field as well as returned, so both hold the per-rpm figure. For
        // example, 48000 at 16 rpm gives 3000, which at 16 rpm totals 48000 again.
        float capacity = perRpm(super.calculateAddedStressCapacity());
        lastCapacityProvided = capacity;
        return capacity;
    }

    @Override
    public float calculateStressApplied() {
        // Divided the same way as capacity, so the impact also stays the same at any speed.
        float impact = perRpm(super.calculateStressApplied());
        lastStressApplied = impact;
        return impact;
    }

    /** Divides a stress figure by the current |speed|; 0 when not turning. */
    private float perRpm(float total) {
        // The sign only sets the direction, so it is dropped here.
        float speed = Math.abs(getGeneratedSpeed());
        // Without the zero check a still engine would give Infinity, or NaN for 0/0.
        return speed == 0 ? 0 : total / speed;
    }

    /** Value box on the side faces; raised on horizontal engines, hidden on top and bottom there. */
    static class ValueBox extends ValueBoxTransform.Sided {

        @Override
        protected Vec3 getSouthLocation() {
            // Voxel (8, 8, 16) is the centre of the south face, half a block in from each edge.
            return VecHelper.voxelSpace(8, 8, 16);
        }

        @Override
        public Vec3 getLocalOffset(LevelAccessor level, BlockPos pos, BlockState state) {
            Direction facing = state.getValue(CreativeMotorBlock.FACING);
            Vec3 offset = super.getLocalOffset(level, pos, state);
            if (facing.getAxis() == Direction.Axis.Y)
                return offset;
            // Raised by 3 pixels, a sixteenth of a block each.
            return offset.add(0, 3 / 16f, 0);
        }

        @Override
        public void rotate(LevelAccessor level, BlockPos pos, BlockState state, PoseStack ms) {
            super.rotate(level, pos, state, ms);
            Direction facing = state.getValue(CreativeMotorBlock.FACING);
            if (facing.getAxis() == Direction.Axis.Y)
                return;
            if (getSide().getAxis() == Direction.Axis.Y)
                TransformStack.of(ms)
                    .rotateZDegrees(-AngleHelper.horizontalAngle(facing) + 180);
        }

        @Override
        protected boolean isSideActive(BlockState state, Direction direction) {
            Direction facing = state.getValue(CreativeMotorBlock.FACING);
            // A vertical engine shows the box on all four horizontal sides. A horizontal one shows
            // it only on the two sides across its axis, so a north-facing engine uses east and
            // west.
            if (facing.getAxis() != Direction.Axis.Y && direction.getAxis() == Direction.Axis.Y)
                return false;
            return direction.getAxis() != facing.getAxis();
        }

    }
}
