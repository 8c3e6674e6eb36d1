// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

public class SculkSensorBlock extends Block {
    public SculkSensorBlock(Properties properties) { super(properties); }

    /**
     * Always false here; Minecraft checks that the sensor is inactive.
     */
    public static boolean canActivate(BlockState state) { return false; }

    public void activate(Entity source, ServerLevel level, BlockPos pos, BlockState state, int power, int frequency) {}
}
