// Stand-in for NeoForge: only what this project calls; no game logic.
package net.neoforged.neoforge.common;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** NeoForge's hooks into the game. */
public final class CommonHooks {
    private CommonHooks() {}

    /** Posts the right-click event and returns it. */
    public static PlayerInteractEvent.RightClickBlock onRightClickBlock(Player player, InteractionHand hand, BlockPos pos,
            BlockHitResult hit) {
        // The hit result is ignored, while NeoForge builds the event from it, including its face.
        return NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, pos));
    }
}
