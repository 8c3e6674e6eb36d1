// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class CampfireBlock extends Block {
    public CampfireBlock(Properties properties) { super(properties); }
    /**
     * Always false, even for a lit campfire.
     */
    public static boolean isLitCampfire(BlockState state) { return false; }
}
