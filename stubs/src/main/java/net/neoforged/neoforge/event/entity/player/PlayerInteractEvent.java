// Stand-in for NeoForge: only what this project calls; no game logic.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class PlayerInteractEvent extends PlayerEvent {
    private final InteractionHand hand;
    private final BlockPos pos;
    private InteractionResult cancellationResult = InteractionResult.PASS;

    protected PlayerInteractEvent(Player player, InteractionHand hand, BlockPos pos) {
        super(player);
        this.hand = hand;
        this.pos = pos;
    }

    public BlockPos getPos() { return pos; }
    public Level getLevel() { return getEntity().level(); }
    public ItemStack getItemStack() { return hand == null ? ItemStack.EMPTY : getEntity().getItemInHand(hand); }
    public void setCancellationResult(InteractionResult result) { cancellationResult = result; }

    /**
     * Cancelling leaves useBlock and useItem as set, while NeoForge's RightClickBlock also sets
     * both to FALSE when cancelled.
     */
    public static class RightClickBlock extends PlayerInteractEvent implements ICancellableEvent {
        public RightClickBlock(Player player, InteractionHand hand, BlockPos pos) { super(player, hand, pos); }
        private net.neoforged.neoforge.common.util.TriState useBlock = net.neoforged.neoforge.common.util.TriState.DEFAULT;
        private net.neoforged.neoforge.common.util.TriState useItem = net.neoforged.neoforge.common.util.TriState.DEFAULT;
        public void setUseBlock(net.neoforged.neoforge.common.util.TriState use) { useBlock = use; }
        public void setUseItem(net.neoforged.neoforge.common.util.TriState use) { useItem = use; }
        public net.neoforged.neoforge.common.util.TriState getUseBlock() { return useBlock; }
        public net.neoforged.neoforge.common.util.TriState getUseItem() { return useItem; }
    }

    public static class LeftClickBlock extends PlayerInteractEvent implements ICancellableEvent {
        public LeftClickBlock(Player player, BlockPos pos) { super(player, InteractionHand.MAIN_HAND, pos); }
    }

    public static class RightClickItem extends PlayerInteractEvent implements ICancellableEvent {
        public RightClickItem(Player player, InteractionHand hand) { super(player, hand, player.blockPosition()); }
    }

    public static class EntityInteract extends PlayerInteractEvent implements ICancellableEvent {
        private final Entity target;

        public EntityInteract(Player player, InteractionHand hand, Entity target) {
            super(player, hand, target.blockPosition());
            this.target = target;
        }

        public Entity getTarget() { return target; }
    }

    public static class EntityInteractSpecific extends PlayerInteractEvent implements ICancellableEvent {
        private final Entity target;

        public EntityInteractSpecific(Player player, InteractionHand hand, Entity target) {
            super(player, hand, target.blockPosition());
            this.target = target;
        }

        public Entity getTarget() { return target; }
    }
}
