package fun.zalvelio.cores.client;

import fun.zalvelio.cores.unlock.CoreUnlocks;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/**
 * Adds a red line to the tooltip of items locked behind a core, and tells {@link CoreUnlocks}
 * when the local player enters or leaves creative or spectator mode.
 */
@EventBusSubscriber(modid = "trcores", value = Dist.CLIENT)
public final class UnlockTooltip {

    /** Last seen creative-or-spectator state of the local player; null without a player. */
    private static Boolean creative;

    private UnlockTooltip() {
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        LocalPlayer player = Minecraft.getInstance().player;
        // Three states: true, false, or null when there is no player.
        Boolean now = player == null ? null : (player.isCreative() || player.isSpectator());
        // The first tick with a player after a null counts as a change, so joining or rejoining a
        // world also notifies.
        if (now != null && !now.equals(creative)) {
            CoreUnlocks.clientModeChanged();
        }
        // Updated every tick, back to null when the player goes away.
        creative = now;
    }

    @SubscribeEvent
    public static void tooltip(ItemTooltipEvent event) {
        // Returns the core's name, used as the block translation key suffix, or null for items
        // that are not locked.
        String locked = CoreUnlocks.lockedBy(event.getEntity(), event.getItemStack());
        if (locked == null) {
            return;
        }
        event.getToolTip().add(
                Component.translatable("trcores.unlock.tooltip",
                        Component.translatable("block.trcores." + locked))
                        .withStyle(ChatFormatting.RED));
    }
}
