package fun.zalvelio.engines;

import com.simibubi.create.content.kinetics.motor.CreativeMotorBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The Bagua Engine block: a creative motor with a full-cube shape and a shaft
 * along its facing axis.
 */
public class BaguaEngineBlock extends CreativeMotorBlock {

    public BaguaEngineBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * When sneaking, or when no neighbour suggests a facing, a horizontal look
     * direction sets the facing (turned clockwise; the opposite side unless
     * sneaking). Otherwise the creative motor's own placement applies.
     */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction preferred = getPreferredFacing(context);
        Player player = context.getPlayer();
        // A null player counts as not sneaking.
        boolean sneaking = player != null && player.isShiftKeyDown();
        if (sneaking || preferred == null) {
            Direction looking = context.getNearestLookingDirection();
            // Only a horizontal look is turned; looking up or down falls through to the creative
            // motor's placement.
            if (looking.getAxis() != Direction.Axis.Y)
                return defaultBlockState()
                    .setValue(FACING, sneaking ? looking.getClockWise() : looking.getOpposite().getClockWise());
        }
        return super.getStateForPlacement(context);
    }

    /** A full cube, whatever the facing. */
    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.block();
    }

    /** Shafts on both ends of the facing axis. */
    @Override
    public boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face) {
        // Both faces on the axis count, so a north-facing engine has shafts to the north and to
        // the south.
        return face.getAxis() == state.getValue(FACING)
            .getAxis();
    }

    @Override
    public BlockEntityType<BaguaEngineBlockEntity> getBlockEntityType() {
        // Ties the block to this mod's entity type rather than the creative motor's.
        return ModContent.BAGUA_ENGINE_ENTITY.get();
    }
}
