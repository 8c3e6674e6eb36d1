package fun.zalvelio.continents.mc;

import fun.zalvelio.continents.core.Blizzard;
import fun.zalvelio.continents.core.ContinentGenerator;
import fun.zalvelio.continents.core.Weather;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Pushes players around.
 *
 * <p>Winter regions blow steady gusts and sandstorms blow gusts over deserts, scaled by how open to the
 * sky the player is. Gusts follow the world's wind direction and are sent to the client, which does the
 * push. Blocks close by upwind give shelter.</p>
 */
final class WindService {

    /**
     * Ticks between surroundings checks. Gust rolls still happen every tick.
     */
    private static final int CHECK_INTERVAL = 10;

    /** Random wobble of the gust direction, in radians either way. */
    private static final double JITTER = 0.30;

    /** Sandstorm strength below which no sand gusts blow. */
    private static final double SAND_GUSTS_FROM = 0.25;

    private static final class State {
        double winterWind; // winter wind strength here
        double sand; // sandstorm strength here
        // How open to the sky the player is, 0 to 1.
        float open = 1F;
        // Whether a blizzard was on at the last check; null when not in its reach.
        Boolean blizzard;

        // Storm starts already announced, so each message goes out once per storm.
        long warned = Long.MIN_VALUE;
        long started = Long.MIN_VALUE;
        long ended = Long.MIN_VALUE;
    }

    /**
     * One State per online player, created on the first tick and removed in onLogout.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    private WindService() {}

    static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        ServerLevel level = player.serverLevel();
        ContinentGenerator climate = ContinentsAccess.overworld(level);
        if (climate == null) {
            return;
        }
        State state = STATES.computeIfAbsent(player.getUUID(), k -> new State());

        // Refresh the player's surroundings every CHECK_INTERVAL ticks.
        if (player.tickCount % CHECK_INTERVAL == 4) {
            check(player, level, climate, state);
        }

        if (!Config.WIND_ENABLED.get() || state.open <= 0F || !canBePushed(player)) {
            return;
        }
        RandomSource random = player.getRandom();

        double blocks = 0.0;
        // Chance per tick is open * strength / (20 * seconds). With open 1, winterWind 1 and 5
        // seconds, that is 1/100, about one gust per 5 s at 20 ticks a second. Winter is tried
        // first, so at most one gust goes out per tick.
        if (state.winterWind > 0.05
                && random.nextDouble() < state.open * state.winterWind / (20.0 * Config.WIND_WINTER_SECONDS.get())) {
            blocks = range(random, Config.WIND_WINTER_MIN.get(), Config.WIND_WINTER_MAX.get());
        } else if (state.sand > SAND_GUSTS_FROM
                && random.nextDouble() < state.open * state.sand / (20.0 * Config.WIND_SAND_SECONDS.get())) {
            // The chance of a strong gust grows with the storm's strength.
            boolean strong = random.nextDouble() < state.sand * Config.WIND_SAND_STRONG_CHANCE.get();
            blocks = strong
                    ? range(random, Config.WIND_SAND_STRONG_MIN.get(), Config.WIND_SAND_STRONG_MAX.get())
                    : range(random, Config.WIND_SAND_MIN.get(), Config.WIND_SAND_MAX.get());
        }
        if (blocks > 0.0) {
            gust(player, blocks, true);
        }
    }

    static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        STATES.remove(event.getEntity().getUUID());
    }

    /**
     * Sends a gust of {@code blocks} along the wind direction, with some jitter. Returns false without
     * sending if {@code shelter} is set and the player is sheltered upwind, or if their client can't
     * receive the packet.
     */
    static boolean gust(ServerPlayer player, double blocks, boolean shelter) {
        ServerLevel level = player.serverLevel();
        ContinentGenerator climate = ContinentsAccess.overworld(level);
        // With no climate the base angle is 0, along +x. Jitter adds up to ±0.30 rad.
        double angle = (climate == null ? 0.0 : WorldWeather.windAngle(level, climate))
                + JITTER * (2.0 * player.getRandom().nextDouble() - 1.0);
        // A unit vector along which the client pushes.
        double x = Math.cos(angle);
        double z = Math.sin(angle);

        // Shelter is tested before the channel check. Either one failing means nothing is sent.
        if (shelter && sheltered(player, x, z, Config.WIND_SHELTER.get())) {
            return false;
        }
        if (!Payloads.canSend(player, WindGustPayload.TYPE)) {
            return false;
        }
        PacketDistributor.sendToPlayer(player, new WindGustPayload((float) x, (float) z, (float) blocks));
        return true;
    }

    /**
     * Whether the player can be pushed: not in creative or spectator, alive, awake, not under water, and
     * either on foot or driving their vehicle.
     */
    private static boolean canBePushed(ServerPlayer player) {
        if (player.isCreative() || player.isSpectator() || !player.isAlive() || player.isSleeping()
                || player.isUnderWater()) {
            return false;
        }
        Entity vehicle = player.getVehicle();
        return vehicle == null || vehicle.getControllingPassenger() == player;
    }

    /**
     * Whether blocks within {@code distance} upwind cover the player: at eye height, or both at the feet
     * and one block above them.
     */
    static boolean sheltered(ServerPlayer player, double windX, double windZ, int distance) {
        Level level = player.level();
        // The ray starts 0.2 above the feet, or above the vehicle's base, so it clears the block
        // being stood on.
        double feet = (player.getVehicle() != null ? player.getVehicle().getY() : player.getY()) + 0.2;
        double eyes = player.getEyeY();

        // Cover at the eyes is enough; lower down both heights must be covered.
        if (blocked(level, player, eyes, windX, windZ, distance)) {
            return true;
        }
        return blocked(level, player, feet, windX, windZ, distance)
                && blocked(level, player, feet + 1.0, windX, windZ, distance);
    }

    private static boolean blocked(Level level, ServerPlayer player, double y, double windX, double windZ, int distance) {
        Vec3 from = new Vec3(player.getX(), y, player.getZ());
        // The ray runs upwind, against the push, for distance blocks. With wind (1, 0) and
        // distance 3 it goes from x to x − 3.
        Vec3 to = new Vec3(player.getX() - windX * distance, y, player.getZ() - windZ * distance);
        // It hits block collision shapes only. Fluids never give shelter.
        return level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player))
                .getType() == HitResult.Type.BLOCK;
    }

    /**
     * How open to the sky a spot is, from the brighter sky light at the eyes and the feet, as
     * {@link StormState#openSky} reads it.
     */
    static float exposure(Level level, double x, double feet, double eyes, double z) {
        // The brighter of the two levels is used, so the spot counts as open if either the eyes or
        // the feet see the sky.
        int light = Math.max(
                level.getBrightness(LightLayer.SKY, BlockPos.containing(x, eyes, z)),
                level.getBrightness(LightLayer.SKY, BlockPos.containing(x, feet, z)));
        return StormState.openSky(light);
    }

    private static void check(ServerPlayer player, ServerLevel level, ContinentGenerator climate, State state) {
        double x = player.getX();
        double z = player.getZ();

        // Sky exposure at the feet (or the vehicle's base) and at the eyes.
        double feet = (player.getVehicle() != null ? player.getVehicle().getY() : player.getY()) + 0.2;
        state.open = exposure(level, x, feet, player.getEyeY(), z);

        // Reset, then recompute from the climate here.
        state.winterWind = 0.0;
        // The previous state is kept so a message goes out only on a change. null means out of
        // reach, so entering or leaving the reach says nothing.
        Boolean was = state.blizzard;
        state.blizzard = null;
        if (Config.BLIZZARD_ENABLED.get()) {
            double depth = climate.winterCoastDistance(x, z);
            double cold = climate.winter(x, z, depth);
            if (cold > 0.0) {
                double front = WorldWeather.winterBlizzard(level, climate);
                state.winterWind = Blizzard.wind(depth, cold, front);
                if (depth < 0.0 && Blizzard.cold(cold)) {
                    // A front above 0.5 counts as a blizzard at this spot.
                    boolean blizzard = front > 0.5;
                    state.blizzard = blizzard;
                    if (was != null && was != blizzard) {
                        message(player, Config.BLIZZARD_MESSAGES.get(),
                                blizzard ? Config.BLIZZARD_MSG_START.get() : Config.BLIZZARD_MSG_END.get(),
                                blizzard ? ChatFormatting.AQUA : ChatFormatting.WHITE);
                    }
                }
            }
        }

        state.sand = 0.0;
        double desert = climate.desert(x, z);
        Weather.Sandstorm storm = desert > 0.0 ? WorldWeather.sandstorm(level, climate) : null;
        if (storm != null) {
            long gameTime = level.getGameTime();
            state.sand = desert * storm.intensity(gameTime);

            // Messages need desert ≥ 0.5, while sand gusts blow anywhere desert > 0.
            if (desert >= 0.5) {
                sandMessages(player, state, storm, gameTime);
            }
        }
    }

    private static void sandMessages(ServerPlayer player, State state, Weather.Sandstorm storm, long gameTime) {
        Config.MessageMode mode = Config.SAND_MESSAGES.get();
        // storm.start() identifies a storm. Each field holds the last storm announced, so each
        // message goes out once per storm, in the order warning, start, end.
        if (storm.warning(gameTime) && state.warned != storm.start()) {
            state.warned = storm.start();
            message(player, mode, Config.SAND_MSG_WARNING.get(), ChatFormatting.GOLD);
        } else if (storm.active(gameTime) && state.started != storm.start()) {
            state.warned = storm.start(); // no warning once the storm is already running
            state.started = storm.start();
            message(player, mode, Config.SAND_MSG_START.get(), ChatFormatting.RED);
        } else if (gameTime >= storm.end() && state.started == storm.start() && state.ended != storm.start()) {
            state.ended = storm.start();
            message(player, mode, Config.SAND_MSG_END.get(), ChatFormatting.YELLOW);
        }
    }

    /** Sends a line in the configured style, and says nothing for {@link Config.MessageMode#NONE}. */
    static void message(ServerPlayer player, Config.MessageMode mode, String text, ChatFormatting colour) {
        // A null or blank text stays silent as well.
        if (mode == Config.MessageMode.NONE || text == null || text.isBlank()) {
            return;
        }
        // true shows the line on the action bar instead of in chat.
        player.displayClientMessage(Component.literal(text).withStyle(colour), mode == Config.MessageMode.ACTIONBAR);
    }

    /** A uniform range that doesn't blow up when min and max are typed the wrong way round. */
    private static double range(RandomSource random, double min, double max) {
        // If max ≤ min the result is always min.
        return max <= min ? min : min + (max - min) * random.nextDouble();
    }
}
