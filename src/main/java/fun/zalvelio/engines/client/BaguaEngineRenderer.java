/*
 * Supplies the Bagua engine's axis model to Create's kinetic block entity renderer, which applies
 * the rotation. The same AXIS model backs the Flywheel visual set up in EnginesClient, and this
 * renderer draws only when that visual is not in use.
 */
package fun.zalvelio.engines.client;

import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import fun.zalvelio.engines.BaguaEngineBlockEntity;
import fun.zalvelio.engines.ZalveLioEngines;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.block.state.BlockState;

public class BaguaEngineRenderer extends KineticBlockEntityRenderer<BaguaEngineBlockEntity> {
	public static final PartialModel AXIS = PartialModel.of(ZalveLioEngines.id("block/bagua_engine_axis"));

	public BaguaEngineRenderer(BlockEntityRendererProvider.Context context) {
		super(context);
	}

	@Override
	protected SuperByteBuffer getRotatedModel(BaguaEngineBlockEntity be, BlockState state) {
		// partialFacing orients the axis by the block state's facing, so engines lying east and
		// engines facing up both turn along their shaft.
		return CachedBuffers.partialFacing(AXIS, state);
	}
}
