/*
 * Checks Turbulence with seed 42: pressure and gust respond only when the second argument, the
 * storm value, is nonzero, and gust gives the same output for the same input.
 */
package fun.zalvelio.continents.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TurbulenceTest {

    @Test
    void pocketsAndGustsOnlyInAStorm() {
        // With 0 as the second argument, pressure is exactly 1.0. At 0.8 it must stay between 1 -
        // 0.5 * 0.8 = 0.6 and 1. Along x from 0 to 3996, it must both dip below 0.7 and reach 1.
        assertEquals(1.0, Turbulence.pressure(42, 0, 10, 10, 5, 0.5));
        double low = 1, high = 0;
        double[] out = new double[6], again = new double[6];
        boolean gusts = false;
        for (int x = 0; x < 4000; x += 37) {
            double p = Turbulence.pressure(42, 0.8, x, 17, 3, 0.5);
            assertTrue(p >= 1 - 0.5 * 0.8 && p <= 1);
            low = Math.min(low, p);
            high = Math.max(high, p);
            // Two calls with the same input must fill the six slots identically. At least once,
            // slots 0 and 4 must both be nonzero.
            Turbulence.gust(42, 1, x, 17, 3, 2, 1, out);
            Turbulence.gust(42, 1, x, 17, 3, 2, 1, again);
            assertArrayEquals(out, again);
            gusts |= out[0] != 0 && out[4] != 0;
        }
        assertTrue(low < 0.7 && high == 1 && gusts, low + " " + high);
        // out still holds values from the loop, so this also shows that gust overwrites every slot
        // with 0 when the second argument is 0.
        Turbulence.gust(42, 0, 5, 5, 3, 2, 1, out);
        assertArrayEquals(new double[6], out);
    }
}
