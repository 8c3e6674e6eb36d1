// Stand-in for Create: only what this project calls; no game logic.
package com.simibubi.create.content.kinetics.motor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/** A motor block that faces one of six ways and has a shaft at its front. */
public class CreativeMotorBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    public CreativeMotorBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.UP));
    }

    /** A facing suggested by neighbouring shafts; none without a level. */
    public Direction getPreferredFacing(BlockPlaceContext context) { return null; }

    /**
     * Always facing up here; Create's motor takes its facing from the clicked face or nearby
     * shafts.
     */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) { return defaultBlockState(); }

    public boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face) {
        return face == state.getValue(FACING);
    }

    /**
     * Null here, so newBlockEntity gives null; Create's returns the motor's registered type.
     */
    public BlockEntityType<? extends CreativeMotorBlockEntity> getBlockEntityType() { return null; }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        BlockEntityType<? extends CreativeMotorBlockEntity> type = getBlockEntityType();
        return type == null ? null : type.create(pos, state);
    }
}
