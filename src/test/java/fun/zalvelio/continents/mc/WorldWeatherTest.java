/*
 * Checks that WorldWeather's winter blizzard and sandstorm queries equal the core Weather
 * functions fed with the configured minutes and seconds converted to ticks. It also checks that
 * forced modes and the enable switches override the schedule. Each test ends by returning the
 * forced mode to auto and the switch to true.
 */
package fun.zalvelio.continents.mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fun.zalvelio.continents.core.Weather;

import org.junit.jupiter.api.Test;

class WorldWeatherTest {
    private static final long SEED = 42L;

    @Test
    void winterBlizzardFollowsTheConfiguredCycle() {
        // Minutes become ticks at 1200 a minute (20 ticks times 60 seconds), so 5 minutes would
        // give 6000.
        long slot = Math.round(Config.WINTER_WEATHER_MINUTES.get() * 1200);
        // The step of 977 does not line up with the slot length, so the samples land at many
        // different points within the slots across 50 of them.
        for (long t = 0; t < 50 * slot; t += 977) {
            assertEquals(Weather.cycle(SEED, 356638L, t, slot, Config.WINTER_STORM_SHARE.get(), 800),
                    WorldWeather.winterBlizzard(SEED, t));
        }
        // forced by /continents weather winter, and back on the schedule
        WorldWeather.forceWinter("storm");
        // A forced storm gives 1.0 and a forced clear 0.0 at tick 5, whatever the schedule says.
        assertEquals(1.0, WorldWeather.winterBlizzard(SEED, 5));
        WorldWeather.forceWinter("clear");
        assertEquals(0.0, WorldWeather.winterBlizzard(SEED, 5));
        WorldWeather.forceWinter("auto");
        Config.WINTER_WEATHER.set(false);
        // In auto mode with winter weather switched off, the middle of a slot reads 0.
        assertEquals(0.0, WorldWeather.winterBlizzard(SEED, slot / 2));
        Config.WINTER_WEATHER.set(true);
    }

    @Test
    void sandstormsFollowTheConfiguredSchedule() {
        long period = Math.round(Config.SAND_EVERY_MINUTES.get() * 1200);
        // Seconds become ticks at 20 a second.
        long warn = Math.round(Config.SAND_WARNING_SECONDS.get() * 20);
        // Three samples per period over 30 periods.
        for (long t = 0; t < 30 * period; t += period / 3) {
            assertEquals(Weather.sandstorm(SEED, t, period, Math.round(Config.SAND_JITTER_MINUTES.get() * 1200),
                    Config.SAND_CHANCE.get(), Math.round(Config.SAND_MIN_MINUTES.get() * 1200),
                    Math.round(Config.SAND_MAX_MINUTES.get() * 1200), warn, 800), WorldWeather.sandstorm(SEED, t));
        }
        // a forced warning starts the storm after the warning time; a forced storm blows at once
        WorldWeather.forceDesert("warn", 1000);
        Weather.Sandstorm s = WorldWeather.sandstorm(SEED, 1000);
        // Forcing a warning at tick 1000 puts the storm start at 1000 plus the warning ticks, with
        // the warning already showing at 1000.
        assertTrue(s.warning(1000) && s.start() == 1000 + warn);
        WorldWeather.forceDesert("storm", 1000);
        assertTrue(WorldWeather.sandstorm(SEED, 1000).active(1000));
        WorldWeather.forceDesert("auto", 1000);
        Config.SAND_ENABLED.set(false);
        // With sandstorms disabled and the mode back on auto, there is no sandstorm at all and the
        // result is null.
        assertNull(WorldWeather.sandstorm(SEED, 1000));
        Config.SAND_ENABLED.set(true);
    }
}
