/*
 * Checks SeaStorms.place on the seed-42 default world. It needs at least six storms, each centred
 * on non-land outside winter. Each storm must have intensity exactly 1.0 at its centre and be
 * returned by at there. The origin must have intensity 0 and no storm.
 */
package fun.zalvelio.continents.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SeaStormsTest {

    @Test
    void atLeastSixStormsFitInOpenSea() {
        ContinentGenerator gen = new ContinentGenerator(42, ContinentParams.DEFAULTS);
        SeaStorms seas = SeaStorms.place(gen, 10, 250, 500);
        assertTrue(seas.storms().size() >= 6, "storms " + seas.storms().size());
        for (SeaStorms.Storm s : seas.storms()) {
            assertTrue(!gen.sample(s.x(), s.z()).zone().isLand() && gen.winter(s.x(), s.z()) == 0);
            assertEquals(1.0, seas.intensity(s.x(), s.z()));
            assertEquals(s, seas.at(s.x(), s.z()));
        }
        assertEquals(0.0, seas.intensity(0, 0));
        assertNull(seas.at(0, 0));
    }
}
