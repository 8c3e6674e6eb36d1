// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class SculkSensorBlockEntity extends BlockEntity {
    /**
     * The type is null here, unlike Minecraft, which passes the sculk sensor block entity type.
     */
    public SculkSensorBlockEntity(BlockPos pos, BlockState state) { super(null, pos, state); }
}
