/*
 * Works out, for each server player, how strongly an island group's earthquake is felt and sends
 * that to the client. Every 10 ticks look finds the group the player stands on or beside, and how
 * near its land they are. On every tick, onPlayerTick asks quake for that group's schedule, which
 * is either a forced quake or the seeded one. It multiplies the schedule's intensity by the
 * nearness, tells the warning, start and end messages once per quake, and syncs the result.
 * Per-player State lives in STATES from the first tick until logout, and FORCED overrides
 * schedules per group key.
 */
package fun.zalvelio.continents.mc;

import fun.zalvelio.continents.core.ContinentGenerator;
import fun.zalvelio.continents.core.Weather;
import fun.zalvelio.continents.core.names.WorldNames;
import fun.zalvelio.continents.core.noise.Hash;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Earthquakes on the island groups: each group shakes on its own schedule (the sandstorm schedule of
 * {@link Weather}, seeded per group), first a rumble from below, then the shaking. Felt on the group's
 * islands and just off their shores; the client shakes the camera and staggers the walk.
 */
final class QuakeService {
    /**
     * Mixed into the hash together with the world seed and the group key, so that each group draws
     * its own quake schedule.
     */
    private static final long SALT = 0x9A4EL;
    private static final int CHECK_INTERVAL = 10;
    /** Ticks over which the shaking builds up and dies down. */
    private static final int FADE = 60;
    /** Blocks off an island's coast over which the quake fades out. */
    private static final double SHORE = 24;

    /** Quakes forced by {@code /continents quake}, per group key. */
    private static final Map<Long, WorldWeather.Forced> FORCED = new ConcurrentHashMap<>();

    /**
     * Per-player memory between ticks. The three Long.MIN_VALUE fields hold the start tick of the
     * quake last warned about, started and ended; that value means nothing has been told yet.
     */
    private static final class State {
        // the group the player is on or beside, and how near: 1 on its land, 0 beyond the shore
        @Nullable Long group;
        double near;
        double intensity;
        long warned = Long.MIN_VALUE;
        long started = Long.MIN_VALUE;
        long ended = Long.MIN_VALUE;
        /**
         * Starts at -1 so the first sync always differs from it and sends, even when the player
         * feels nothing.
         */
        float sent = -1f;
    }

    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    private QuakeService() {
    }

    /** Forces a group's quake: "warn" (the rumble) or "start" (the shaking) since game time {@code since}; "auto" ends it. */
    static void force(long groupKey, String mode, long since) {
        if ("auto".equals(mode)) FORCED.remove(groupKey);
        else FORCED.put(groupKey, new WorldWeather.Forced(mode, since));
    }

    /** The group's quake going on or its next one; null when quakes are off. */
    static @Nullable Weather.Sandstorm quake(ServerLevel level, ContinentGenerator gen, long groupKey) {
        // Seconds become ticks at 20 per second, so a 10-second warning is 200 ticks.
        long warn = Math.round(Config.QUAKE_WARNING_SECONDS.get() * 20);
        long max = Math.round(Config.QUAKE_MAX_SECONDS.get() * 20);
        WorldWeather.Forced f = FORCED.get(groupKey);
        if (f != null) {
            // In "warn" mode the rumble begins at since and the shaking begins warn ticks later;
            // in "start" mode the shaking begins at since. Example with since 1000 and warn 200:
            // "warn" gives a start of 1200, "start" gives 1000.
            long start = "warn".equals(f.mode()) ? f.since() + warn : f.since();
            return new Weather.Sandstorm(start - warn, start, start + max, FADE, 1.0);
        }
        // A forced quake is returned before this check, so it still runs when quakes are turned
        // off in the config.
        if (!Config.QUAKE_ENABLED.get()) return null;
        // Minutes become ticks at 1200 per minute.
        return Weather.sandstorm(Hash.hash(gen.seed(), SALT, groupKey, 0), level.getGameTime(),
                Math.round(Config.QUAKE_EVERY_MINUTES.get() * 1200), Math.round(Config.QUAKE_JITTER_MINUTES.get() * 1200),
                Config.QUAKE_CHANCE.get(), Math.round(Config.QUAKE_MIN_SECONDS.get() * 20), max, warn, FADE);
    }

    /** How hard the quake shakes the player, 0..1, as of their last tick. */
    static double intensity(ServerPlayer player) {
        State st = STATES.get(player.getUUID());
        return st == null ? 0 : st.intensity;
    }

    static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        State st = STATES.computeIfAbsent(player.getUUID(), k -> new State());
        ServerLevel level = player.serverLevel();
        // Refreshes the group and nearness only every 10 ticks, at phase 6, while StormService
        // checks at phase 3, so the two do not run on the same tick. Between refreshes the last
        // values are used.
        if (player.tickCount % CHECK_INTERVAL == 6) look(player, st);
        double felt = 0;
        // With no group there is no generator and no quake, so felt stays 0.
        ContinentGenerator gen = st.group == null ? null : ContinentsAccess.overworld(level);
        Weather.Sandstorm q = gen == null ? null : quake(level, gen, st.group);
        if (q != null) {
            long t = level.getGameTime();
            // Nearness scales the felt strength. At half nearness, a quake at full intensity is
            // felt at 0.5.
            felt = q.intensity(t) * st.near;
            messages(player, st, q, t);
        }
        // Stored on every tick, even with no quake, so intensity() reads 0 once the player has
        // left.
        st.intensity = felt;
        sync(player, st);
    }

    static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        STATES.remove(event.getEntity().getUUID());
    }

    /** The island group under or beside the player (null at sea), and how near its land they are. */
    private static void look(ServerPlayer player, State st) {
        st.group = null;
        ServerLevel level = player.serverLevel();
        // Returns with group cleared when there is no overworld generator or nothing is found.
        ContinentsAccess.Found found = ContinentsAccess.overworld(level) == null ? null : ContinentsAccess.find(level);
        if (found == null) return;
        ContinentGenerator.Sample s = found.generator().sample(player.getX(), player.getZ());
        if (s.island() == null) return;
        // t is 0 on island land; off the land it is the distance divided by SHORE, clamped to
        // 0..1. nearness is 1 minus the smoothstep of t. Example: 12 blocks off the coast gives t
        // 0.5 and nearness 0.5; 6 blocks gives t 0.25 and nearness about 0.84; 24 blocks or more
        // gives 0.
        double t = s.zone().isIslandLand() ? 0 : Math.max(0, Math.min(1, s.islandDistance() / SHORE));
        st.near = 1 - t * t * (3 - 2 * t);
        WorldNames.Group group = ContinentsAccess.names(found).group(s.island());
        // A group is kept only while nearness is above 0, so at SHORE blocks or further out the
        // player counts as being at sea.
        if (group != null && st.near > 0) st.group = group.key();
    }

    /** The rumble, the shaking and the calm, each told once per quake. */
    private static void messages(ServerPlayer player, State st, Weather.Sandstorm q, long t) {
        Config.MessageMode mode = Config.QUAKE_MESSAGES.get();
        // Each message is keyed to the quake's start tick, so every quake is told once and the
        // next quake, with a new start, is told again.
        if (q.warning(t) && st.warned != q.start()) {
            st.warned = q.start();
            WindService.message(player, mode, Config.QUAKE_MSG_WARNING.get(), ChatFormatting.GRAY);
        } else if (q.active(t) && st.started != q.start()) {
            // Marking the rumble as told as well keeps the warning from showing again for the same
            // quake.
            st.warned = q.start();
            st.started = q.start();
            WindService.message(player, mode, Config.QUAKE_MSG_START.get(), ChatFormatting.RED);
        } else if (t >= q.end() && st.started == q.start() && st.ended != q.start()) {
            st.ended = q.start();
            WindService.message(player, mode, Config.QUAKE_MSG_END.get(), ChatFormatting.YELLOW);
        }
    }

    private static void sync(ServerPlayer player, State st) {
        float felt = (float) st.intensity;
        // Skips small changes of at most 0.02. A change to or from exactly 0 is always sent, so
        // the client can stop shaking completely.
        if (Math.abs(felt - st.sent) <= 0.02f && (felt == 0f) == (st.sent == 0f)) return;
        // When the client cannot receive the payload, sent stays as it was and the send is tried
        // again on the next tick.
        if (!Payloads.canSend(player, QuakePayload.TYPE)) return;
        st.sent = felt;
        PacketDistributor.sendToPlayer(player, new QuakePayload(felt, Config.QUAKE_SHAKE.get().floatValue(),
                Config.QUAKE_STAGGER.get().floatValue()));
    }
}
