// Stand-in for Create: only what this project calls; no game logic.
package com.simibubi.create.foundation.blockEntity.behaviour;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Where a value box sits on a block. */
public abstract class ValueBoxTransform {
    public abstract Vec3 getLocalOffset(LevelAccessor level, BlockPos pos, BlockState state);

    public abstract void rotate(LevelAccessor level, BlockPos pos, BlockState state, PoseStack ms);

    /** A box on one of the block's faces, placed from its spot on the south face. */
    public abstract static class Sided extends ValueBoxTransform {
        protected Direction direction = Direction.UP;

        protected abstract Vec3 getSouthLocation();

        protected boolean isSideActive(BlockState state, Direction direction) { return true; }

        /**
         * The south spot for every side; Create's turns it toward the side.
         */
        @Override
        public Vec3 getLocalOffset(LevelAccessor level, BlockPos pos, BlockState state) { return getSouthLocation(); }

        /**
         * Leaves the pose untouched, unlike Create's.
         */
        @Override
        public void rotate(LevelAccessor level, BlockPos pos, BlockState state, PoseStack ms) {}

        public Direction getSide() { return direction; }

    }
}
