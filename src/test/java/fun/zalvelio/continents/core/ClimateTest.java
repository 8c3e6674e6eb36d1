/*
 * Tests the weather and climate helpers with seed 42: the on/off weather cycle, the sandstorm
 * schedule with its warning, active and intensity windows, blizzard snow and fog along the winter
 * coast, and ContinentParams validation. The test shares one generator, GEN, built with default
 * parameters.
 */
package fun.zalvelio.continents.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fun.zalvelio.continents.core.ContinentParams.P;

import java.util.EnumMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ClimateTest {

    private static final ContinentGenerator GEN = new ContinentGenerator(42, ContinentParams.DEFAULTS);

    @Test
    void weatherCycleIsOnForItsShare() {
        // The loop samples every 200 ticks across 200 slots, which gives 30 samples per slot and
        // 6000 in all. The share of samples above 0.5 must lie within 0.12 of the requested share;
        // for 0.4, any value from 0.28 to 0.52 passes.
        long slot = 6000;
        for (double share : new double[] {0.4, 0.8}) {
            int on = 0, n = 0;
            for (long t = 0; t < 200 * slot; t += 200, n++) {
                on += Weather.cycle(42, 356638L, t, slot, share, 800) > 0.5 ? 1 : 0;
            }
            assertEquals(share, (double) on / n, 0.12);
        }
    }

    @Test
    void sandstormsFollowTheirSchedule() {
        // All values are in ticks at 1200 to a minute. A storm is due every 35 minutes, give or
        // take 5. It lasts 3 to 5 minutes and is preceded by one minute of warning.
        long period = 35 * 1200, jitter = 5 * 1200, min = 3 * 1200, max = 5 * 1200, warn = 1200;
        long prev = Long.MIN_VALUE;
        for (long p = 0; p < 100; p++) {
            // Asking at the start of each of 100 periods must yield a storm. Its warning must
            // begin exactly warn ticks before its start, and its length must lie between min and
            // max. Successive starts must be within jitter of one period apart, that is, between
            // 30 and 40 minutes.
            Weather.Sandstorm s = Weather.sandstorm(42, p * period, period, jitter, 1.0, min, max, warn, 800);
            assertTrue(s != null && s.start() - s.warn() == warn
                    && s.end() - s.start() >= min && s.end() - s.start() <= max, "sandstorm " + s);
            if (prev != Long.MIN_VALUE) {
                assertTrue(Math.abs(s.start() - prev - period) <= jitter, "gap " + (s.start() - prev));
            }
            prev = s.start();
        }
        // With 0.0 in place of 1.0 after jitter, sandstorm returns null.
        assertNull(Weather.sandstorm(42, 0, period, jitter, 0.0, min, max, warn, 800));

        Weather.Sandstorm s = new Weather.Sandstorm(0, 1000, 5000, 800, 1);
        // For this hand-built storm, at tick 500 it warns but is not yet active. At 3000 it is
        // active with intensity exactly 1. At 5000 it is no longer active, and at 6000 its
        // intensity is 0.
        assertTrue(s.warning(500) && !s.active(500) && s.active(3000) && !s.active(5000));
        assertTrue(s.intensity(500) < s.intensity(3000) && s.intensity(3000) == 1 && s.intensity(6000) == 0);
    }

    @Test
    void sandstormIsReturnedUntilItsEndIsSeen() {
        long period = 35 * 1200, jitter = 5 * 1200, min = 3 * 1200, max = 5 * 1200, warn = 1200;
        Weather.Sandstorm first = Weather.sandstorm(42, 0, period, jitter, 1.0, min, max, warn, 800);
        boolean seen = false;
        // polled once a second, as the game's callers do
        for (long t = 0; t < 2 * period && !seen; t += 20) {
            Weather.Sandstorm s = Weather.sandstorm(42, t, period, jitter, 1.0, min, max, warn, 800);
            seen = s != null && s.start() == first.start() && t >= s.end();
        }
        assertTrue(seen, "the end of " + first + " is never seen");
    }

    @Test
    void blizzardSnowsHarderOverTheIcySeaAndCalmsFurtherOut() {
        ContinentGenerator.Continent c = GEN.continents().get(GEN.winterContinent());
        double landSnow = -1, seaSnow = -1;
        boolean calm = false;
        // Walks from the winter continent's centre towards negative z in 25-block steps, out to
        // 4000 blocks past its extent. A negative coast distance is inland. The loop keeps the
        // first snow value more than 200 blocks inland and the first more than 450 blocks out at
        // sea while still cold. It also notes any sea point that is no longer cold and has no
        // snow.
        for (double r = 0; r < c.extent() + 4000; r += 25) {
            double d = GEN.winterCoastDistance(c.x(), c.z() - r);
            double w = GEN.winter(c.x(), c.z() - r, d);
            double snow = Blizzard.snow(d, w);
            if (d < -200 && landSnow < 0) landSnow = snow;
            if (d > 450 && Blizzard.cold(w) && seaSnow < 0) seaSnow = snow;
            calm |= d > 0 && !Blizzard.cold(w) && snow == 0;
        }
        assertTrue(landSnow > 0 && seaSnow > landSnow && calm, landSnow + " " + seaSnow + " " + calm);
        // fogDensity at 600 must exceed fogDensity at -600 with the other inputs equal. With 0 as
        // the second argument, it must be exactly 0.
        assertTrue(Blizzard.fogDensity(600, 1, 24, 40, 110) > Blizzard.fogDensity(-600, 1, 24, 40, 110));
        assertEquals(0, Blizzard.fogDensity(600, 0, 24, 40, 110));
    }

    @Test
    void paramsRejectOutOfRangeAndIncompleteMaps() {
        // Copies every default into a fresh EnumMap, so of accepts a complete map equal to
        // DEFAULTS. The same map then fails with IllegalArgumentException for a negative world
        // size, for NaN, and once the key is removed.
        Map<P, Double> map = new EnumMap<>(P.class);
        for (P p : P.values()) map.put(p, ContinentParams.DEFAULTS.get(p));
        assertEquals(ContinentParams.DEFAULTS.hashCode(), ContinentParams.of(map).hashCode());
        assertEquals(P.WORLD_SIZE, P.byKey("world_size"));
        map.put(P.WORLD_SIZE, -5.0);
        assertThrows(IllegalArgumentException.class, () -> ContinentParams.of(map));
        map.put(P.WORLD_SIZE, Double.NaN);
        assertThrows(IllegalArgumentException.class, () -> ContinentParams.of(map));
        map.remove(P.WORLD_SIZE);
        assertThrows(IllegalArgumentException.class, () -> ContinentParams.of(map));
    }
}
