/*
 * Cancels ender pearl teleports when either end lies inside the storm ring or in blizzard cold and
 * the matching config switch is off. The storm rule is checked first, so its message wins when
 * both apply. Cancelling the event is what loses the pearl, and a player is also told why on the
 * action bar.
 */
package fun.zalvelio.continents.mc;

import fun.zalvelio.continents.core.Blizzard;
import fun.zalvelio.continents.core.ContinentGenerator;
import fun.zalvelio.continents.core.StormIsland;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;

/**
 * Ender pearls carry no one past the storm limit (onto the storm island, its reefs or ring, nor out of
 * them) nor in the winter cold, unless the config allows it: the pearl is simply lost.
 */
final class PearlGuard {
    private PearlGuard() {
    }

    static void onPearl(EntityTeleportEvent.EnderPearl event) {
        Entity entity = event.getEntity();
        if (!(entity.level() instanceof ServerLevel level)) return;
        ContinentGenerator gen = ContinentsAccess.overworld(level);
        // Only server levels with a continent generator are checked; anywhere else pearls act
        // normally.
        if (gen == null) return;
        double fromX = entity.getX(), fromZ = entity.getZ();
        double toX = event.getTargetX(), toZ = event.getTargetZ();
        String message = null;
        StormIsland storm = gen.storm();
        // A null storm island skips this rule. Start and target both count, so pearls into and out
        // of the ring are stopped, with the ring's outer radius as the limit.
        if (!Config.STORM_PEARLS.get() && storm != null
                && (gen.stormDistance(fromX, fromZ) < storm.ringOuter() || gen.stormDistance(toX, toZ) < storm.ringOuter())) {
            message = Config.STORM_MSG_PEARL.get();
        } else if (!Config.BLIZZARD_PEARLS.get()
                && (Blizzard.cold(gen.winter(fromX, fromZ)) || Blizzard.cold(gen.winter(toX, toZ)))) {
            message = Config.BLIZZARD_MSG_PEARL.get();
        }
        if (message == null) return;
        event.setCanceled(true);
        // Any entity's teleport is cancelled, but only a player gets the message, and a blank
        // message cancels silently.
        if (entity instanceof ServerPlayer player && !message.isBlank())
            player.displayClientMessage(Component.literal(message).withStyle(ChatFormatting.AQUA), true);
    }
}
