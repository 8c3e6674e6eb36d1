/*
 * Shows an area title when a player enters a different named place. Every ten ticks onPlayerTick
 * finds the place under the player with areaAt and compares its key with the one stored for that
 * player in CURRENT. It calls show only when the key differs. onLogout drops the stored key, so
 * the title appears again after rejoining.
 */
package fun.zalvelio.continents.mc;

import fun.zalvelio.continents.core.ContinentGenerator;
import fun.zalvelio.continents.core.names.WorldNames;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Shows the name of an island group, a continent, a sea or the imported island when a player enters
 * it: to clients with the mod as an {@link AreaTitlePayload}, to the others by the configured fallback.
 */
final class AreaTitles {
    /**
     * The check runs on tick phase 8 of each 10-tick interval.
     */
    private static final int CHECK_INTERVAL = 10;
    /** Blocks beyond an island's radius at which its group counts as entered (as in Discovery). */
    private static final double ISLAND_ENTER = 24;
    /** Blocks inland a continent counts as entered (its coast distance is negative inland). */
    private static final double CONTINENT_ENTER = -12;
    /** Blocks from any continent's coast from which the open water counts as a sea. */
    private static final double SEA_MIN_COAST = 160;
    /** The key of the imported island's place, the one Discovery uses. */
    private static final long IMPORTED = 9222527611924643840L;

    private record Area(long key, String title, String subtitle) {}

    /** Per player: the key of the last named area they entered. */
    private static final Map<UUID, Long> CURRENT = new ConcurrentHashMap<>();

    private AreaTitles() {
    }

    static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % CHECK_INTERVAL != 8) return;
        if (!Config.TITLES_ENABLED.get() || player.level().dimension() != Level.OVERWORLD) return;
        ContinentsAccess.Found found = ContinentsAccess.find(player.serverLevel());
        // With no generator found for the level, no titles are shown.
        if (found == null) return;
        Area area = areaAt(found, player.getX(), player.getZ());
        // Between named areas the last one stays current, so only entering another one shows.
        if (area == null) return;
        // put stores the new key and returns the previous one in a single step.
        Long was = CURRENT.put(player.getUUID(), area.key);
        // was is a boxed Long and area.key a long, so == unboxes and compares values. The null
        // check comes first so that a player with no area yet never unboxes null.
        if (was != null && was == area.key) return;
        show(player, area);
    }

    static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        CURRENT.remove(event.getEntity().getUUID());
    }

    /** The named area at (x, z), nearest first: the imported island, an island group, a continent, a sea. */
    private static Area areaAt(ContinentsAccess.Found found, double x, double z) {
        String[] imported = ImportedIsland.placeAt(x, z);
        // The imported island is checked first and wins over everything else at this point;
        // placeAt supplies its title and subtitle.
        if (imported != null) return new Area(IMPORTED, imported[0], imported[1]);
        WorldNames names = ContinentsAccess.names(found);
        for (WorldNames.Group group : names.groups()) {
            // The group circle plus the margin is a cheap pre-test. A point inside it still has to
            // be within reach of one of the group's islands.
            if (Math.hypot(group.x() - x, group.z() - z) > group.radius() + ISLAND_ENTER) continue;
            for (ContinentGenerator.Island is : group.islands()) {
                // Coming within 24 blocks of any island's coast counts as entering the whole
                // group, so the title names the group, not the island.
                if (Math.hypot(is.x() - x, is.z() - z) < is.radius() + ISLAND_ENTER)
                    return new Area(group.key(), group.name(), group.label());
            }
        }
        ContinentGenerator gen = found.generator();
        ContinentGenerator.Sample s = gen.sample(x, z);
        // A continent counts only more than 12 blocks inland. The strip between -12 and
        // SEA_MIN_COAST names nothing, so the previous area stays current there.
        if (s.continentId() >= 0 && s.continentDistance() < CONTINENT_ENTER) {
            String name = names.continent(s.continentId());
            // With continent titles off, or an id that has no name, the method returns null here
            // and never tries the seas.
            if (name == null || !Config.TITLES_CONTINENTS.get()) return null;
            return new Area(WorldNames.continentKey(s.continentId()), name,
                    WorldNames.continentLabel(gen.continents().get(s.continentId())));
        }
        // A sea needs open water at least 160 blocks from any continent coast, and sea titles
        // switched on.
        if (s.continentDistance() >= SEA_MIN_COAST && Config.TITLES_SEAS.get()) {
            WorldNames.Sea sea = names.seaAt(x, z);
            if (sea != null) return new Area(WorldNames.seaKey(sea.id()), sea.name(), sea.label());
        }
        return null;
    }

    private static void show(ServerPlayer player, Area area) {
        // Clients that accept the payload get it along with the hide-biomes setting. All other
        // clients get the vanilla title or action bar fallback, as configured.
        if (Payloads.canSend(player, AreaTitlePayload.TYPE)) {
            PacketDistributor.sendToPlayer(player,
                    new AreaTitlePayload(area.title, area.subtitle, Config.TITLES_HIDE_BIOMES.get()));
            return;
        }
        Component title = Component.literal(area.title).withStyle(ChatFormatting.GOLD);
        switch (Config.TITLES_FALLBACK.get()) {
            case TITLE -> {
                // The subtitle goes first so it is already set when the title packet brings up the
                // title.
                player.connection.send(new ClientboundSetSubtitleTextPacket(
                        Component.literal(area.subtitle).withStyle(ChatFormatting.GRAY)));
                player.connection.send(new ClientboundSetTitleTextPacket(title));
            }
            // copy() keeps append from changing title itself. The true flag puts the message on
            // the action bar.
            case ACTIONBAR -> player.displayClientMessage(title.copy()
                    .append(Component.literal(" · " + area.subtitle).withStyle(ChatFormatting.GRAY)), true);
            // With NONE, players without the mod see nothing, yet their area key was already
            // updated before show ran.
            case NONE -> {
            }
        }
    }
}
