/*
 * Works out the shared weather from the world's seed, the game time and the config, so every call
 * for the same tick gives the same answer, whichever thread asks. Each state has a ServerLevel
 * overload that only reads the seed and time, and a seed-and-time overload that does the work.
 * Minutes from the config become ticks at 1200 per minute and seconds at 20 per second. The only
 * stored state is the operator overrides: three volatile fields that win over the schedule until
 * they are set back to auto.
 */
package fun.zalvelio.continents.mc;

import fun.zalvelio.continents.core.ContinentGenerator;
import fun.zalvelio.continents.core.Weather;
import fun.zalvelio.continents.core.noise.Hash;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;

/**
 * The world's own weather schedules, the same for every player: the wind direction, the blizzards on
 * the winter continent, the sandstorms on the desert continent and the storms on the storm island, each
 * a function of the continents seed and the game time. {@code /continents weather} can force each one.
 */
final class WorldWeather {
    /** Salts of the schedules; the blizzard's is the one SelfTest reproduces. */
    static final long SALT_WINTER = 356638L;
    /**
     * Each schedule hashes the same seed with its own salt, so changing one salt reshuffles only
     * that schedule.
     */
    static final long SALT_ISLAND = 0x15_1A4DL;
    private static final long SALT_WIND = 0x3A1DL;
    /** Ticks over which a change of weather blends in. */
    static final int FADE = 800;
    /** Ticks of one full swing of the wind around its prevailing direction. */
    private static final double WIND_PERIOD = 20 * 60 * 40;

    /** A forced state: "storm", "clear" or "warn" since a game time; null follows the schedule. */
    record Forced(String mode, long since) {}

    /**
     * Volatile, so a value set by the command is seen by whichever thread reads the weather next.
     * Each reader copies the field into a local once, so one call sees a single state.
     */
    private static volatile Forced island;
    private static volatile Forced winter;
    private static volatile Forced desert;

    private WorldWeather() {
    }

    /** The wind direction in radians: a prevailing direction per world, swinging slowly either way. */
    static double windAngle(ServerLevel level, ContinentGenerator gen) {
        return windAngle(gen.seed(), level.getGameTime());
    }

    static double windAngle(long seed, long time) {
        // One hash per seed gives two draws: unit 0 sets the prevailing direction and unit 1
        // offsets the phase of the swing.
        long h = Hash.hash(seed, SALT_WIND, 0, 0);
        // The swing reaches 0.6 radians to either side over WIND_PERIOD, which is 48,000 ticks.
        // The sum is not reduced modulo 2π, so callers get an unnormalised angle.
        return 2 * Math.PI * Hash.unit(h, 0)
                + 0.6 * Math.sin(2 * Math.PI * (time / WIND_PERIOD + Hash.unit(h, 1)));
    }

    /** The blizzard front on the winter continent, 0..1; above 0.5 it is a blizzard. */
    static double winterBlizzard(ServerLevel level, ContinentGenerator gen) {
        return winterBlizzard(gen.seed(), level.getGameTime());
    }

    static double winterBlizzard(long seed, long time) {
        Forced f = winter;
        // A forced state overrides both the schedule and the WINTER_WEATHER switch. Storm gives a
        // full 1 and any other mode gives 0, with no fade in either case.
        if (f != null) return "storm".equals(f.mode) ? 1 : 0;
        if (!Config.WINTER_WEATHER.get()) return 0;
        // A configured 30 minutes becomes a 36,000-tick cycle. The storm share and the FADE ramp
        // are passed through to the shared cycle.
        return Weather.cycle(seed, SALT_WINTER, time, Math.round(Config.WINTER_WEATHER_MINUTES.get() * 1200),
                Config.WINTER_STORM_SHARE.get(), FADE);
    }

    /** The storm on the storm island's own weather, 0..1; above 0.5 it thunders. */
    static double islandStorm(ServerLevel level, ContinentGenerator gen) {
        return islandStorm(gen.seed(), level.getGameTime());
    }

    static double islandStorm(long seed, long time) {
        Forced f = island;
        if (f != null) return "storm".equals(f.mode) ? 1 : 0;
        // Unlike the winter front, the island has no on/off switch: only a forced state or the
        // schedule decides.
        return Weather.cycle(seed, SALT_ISLAND, time, Math.round(Config.ISLAND_WEATHER_MINUTES.get() * 1200),
                Config.ISLAND_STORM_SHARE.get(), FADE);
    }

    /** The sandstorm going on or the next one; null when sandstorms are off or none is due. */
    static @Nullable Weather.Sandstorm sandstorm(ServerLevel level, ContinentGenerator gen) {
        return sandstorm(gen.seed(), level.getGameTime());
    }

    static @Nullable Weather.Sandstorm sandstorm(long seed, long time) {
        // Both spans are read before the forced check because a forced storm uses them too. For
        // example, 30 warning seconds are 600 ticks.
        long warn = Math.round(Config.SAND_WARNING_SECONDS.get() * 20);
        long max = Math.round(Config.SAND_MAX_MINUTES.get() * 1200);
        Forced f = desert;
        if (f != null) {
            // A forced storm lasts the longest configured time from its start.
            long start = "warn".equals(f.mode) ? f.since + warn : f.since;
            // A forced storm has full strength 1.0. It returns the same window on every call until
            // the mode is reset.
            return new Weather.Sandstorm(start - warn, start, start + max, FADE, 1.0);
        }
        // The on/off switch applies only to the schedule, so a forced desert storm still appears
        // when sandstorms are disabled.
        if (!Config.SAND_ENABLED.get()) return null;
        // Period, jitter, shortest and longest storm are all converted to ticks; the chance is
        // passed as it is.
        return Weather.sandstorm(seed, time, Math.round(Config.SAND_EVERY_MINUTES.get() * 1200),
                Math.round(Config.SAND_JITTER_MINUTES.get() * 1200), Config.SAND_CHANCE.get(),
                Math.round(Config.SAND_MIN_MINUTES.get() * 1200), max, warn, FADE);
    }

    /** {@code /continents weather storm|clear|auto}: the storm island. */
    static void forceIsland(String mode) {
        // Island and winter overrides record time 0 because only their mode is ever read.
        island = "auto".equals(mode) ? null : new Forced(mode, 0);
    }

    /** {@code /continents weather winter storm|clear|auto}. */
    static void forceWinter(String mode) {
        winter = "auto".equals(mode) ? null : new Forced(mode, 0);
    }

    /** {@code /continents weather desert warn|storm|auto}: a warning or a storm from game time {@code now}. */
    static void forceDesert(String mode, long now) {
        // Any mode but auto is stored as given. A second force replaces the first and restarts
        // from the new game time.
        desert = "auto".equals(mode) ? null : new Forced(mode, now);
    }
}
