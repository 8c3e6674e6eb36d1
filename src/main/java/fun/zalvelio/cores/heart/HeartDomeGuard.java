/*
 * Blocks certain player actions while the player stands inside the heart dome, covering
 * right-click on items, blocks and entities, left-click on blocks, melee attacks, held item use
 * and totem saves. Each handler first checks the item involved, then calls guarded() for game mode
 * and position, then cancels the event and usually shows an action-bar message through refuse().
 * Because the item check comes first, the dome lookup only runs for items that could be refused.
 * Nothing is stored between events, so each one is judged on its own.
 */
package fun.zalvelio.cores.heart;

import fun.zalvelio.cores.CoresConfig;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingUseTotemEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** While a player stands inside the heart dome, certain items are refused.
 *  Two families: ender pearls and wind charges, which are always refused on
 *  right-click, and the items the config marks as dome-blocked. Creative and
 *  spectator are exempt. */
@EventBusSubscriber(modid = "trcores")
public final class HeartDomeGuard {
    private HeartDomeGuard() {
    }

    /**
     * True only for a player who is neither creative nor spectator and whose feet position lies in
     * the dome of their current level.
     */
    private static boolean guarded(Player player) {
        return !player.isCreative() && !player.isSpectator()
                && HeartBoundary.inDome(player.level(), player.getX(), player.getY(), player.getZ());
    }

    /**
     * Sends the message only from the logical server, so it is not shown a second time when the
     * same event also fires on the client; the true flag puts it on the action bar instead of in
     * chat.
     */
    private static void refuse(Player player, String key) {
        if (!player.level().isClientSide) {
            player.displayClientMessage(Component.translatable(key), true);
        }
    }

    @SubscribeEvent
    public static void rightItem(PlayerInteractEvent.RightClickItem event) {
        Player player = event.getEntity();
        ItemStack stack = event.getItemStack();
        // Pearls and wind charges are refused whatever the config says, and they get their own
        // message key so players can tell this rule apart from the config list.
        boolean always = stack.is(Items.ENDER_PEARL) || stack.is(Items.WIND_CHARGE);
        // The cheap item test runs before guarded(), so an item that is allowed skips the dome
        // lookup.
        if (!always && !CoresConfig.domeBlocked(stack)) return;
        if (!guarded(player)) return;
        event.setCanceled(true);
        // Setting FAIL makes the cancelled interaction report failure instead of the event's
        // default result.
        event.setCancellationResult(InteractionResult.FAIL);
        refuse(player, always ? "trcores.heart.dome_guard" : "trcores.heart.dome_blocked");
    }

    @SubscribeEvent
    public static void rightBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!CoresConfig.domeBlocked(event.getItemStack())) return;
        if (!guarded(event.getEntity())) return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.FAIL);
        refuse(event.getEntity(), "trcores.heart.dome_blocked");
    }

    @SubscribeEvent
    public static void leftBlock(PlayerInteractEvent.LeftClickBlock event) {
        // Cancelling stops the block from being hit with a blocked item; this event takes no
        // cancellation result, so none is set.
        if (!CoresConfig.domeBlocked(event.getItemStack())) return;
        if (!guarded(event.getEntity())) return;
        event.setCanceled(true);
        refuse(event.getEntity(), "trcores.heart.dome_blocked");
    }

    @SubscribeEvent
    public static void entity(PlayerInteractEvent.EntityInteract event) {
        if (!CoresConfig.domeBlocked(event.getItemStack())) return;
        if (!guarded(event.getEntity())) return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.FAIL);
        refuse(event.getEntity(), "trcores.heart.dome_blocked");
    }

    @SubscribeEvent
    public static void entitySpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        // Cancels without a message, so a refused click here shows nothing from this handler.
        if (!CoresConfig.domeBlocked(event.getItemStack())) return;
        if (!guarded(event.getEntity())) return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.FAIL);
    }

    @SubscribeEvent
    public static void attack(AttackEntityEvent event) {
        Player player = event.getEntity();
        // This event carries no item stack, so the main-hand item is read directly; an item held
        // in the off hand is not checked.
        if (!CoresConfig.domeBlocked(player.getItemInHand(InteractionHand.MAIN_HAND))) return;
        if (!guarded(player)) return;
        event.setCanceled(true);
        refuse(player, "trcores.heart.dome_blocked");
    }

    /** Item uses that run over time, such as eating, drinking and bows.
     *  {@code Start} refuses a new use; {@code Tick} stops one already running. */
    @SubscribeEvent
    public static void useStart(LivingEntityUseItemEvent.Start event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (!CoresConfig.domeBlocked(event.getItem())) return;
        if (!guarded(player)) return;
        event.setCanceled(true);
        refuse(player, "trcores.heart.dome_blocked");
    }

    /**
     * Cancelling each tick also stops a use that began before the player entered the dome; no
     * message is sent, which would otherwise repeat every tick.
     */
    @SubscribeEvent
    public static void useTick(LivingEntityUseItemEvent.Tick event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (!CoresConfig.domeBlocked(event.getItem())) return;
        if (!guarded(player)) return;
        event.setCanceled(true);
    }

    /**
     * Only totems that the config blocks are affected; cancelling means the totem does not save a
     * guarded player from death.
     */
    @SubscribeEvent
    public static void totem(LivingUseTotemEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        ItemStack totem = event.getTotem();
        if (!CoresConfig.domeBlocked(totem)) return;
        if (guarded(player)) event.setCanceled(true);
    }
}
