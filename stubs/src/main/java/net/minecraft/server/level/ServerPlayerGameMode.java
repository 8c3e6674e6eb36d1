// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

/** How a player breaks and uses blocks. */
public class ServerPlayerGameMode {
    protected final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    /**
     * Breaks nothing and always fails, and both use methods always give PASS, unlike Minecraft,
     * which carries out the action.
     */
    public boolean destroyBlock(BlockPos pos) { return false; }
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) { return InteractionResult.PASS; }
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) { return InteractionResult.PASS; }
}
