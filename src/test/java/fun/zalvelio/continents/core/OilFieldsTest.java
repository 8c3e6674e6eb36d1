/*
 * Tests where OilFields puts oil. It samples every 4th chunk from -780 to 776 on both axes, 390 by
 * 390 chunks. Each chunk's amount is counted per place and checked against the settings. The test
 * then checks that the spawn island's chunks and a switched-off Settings give zero.
 */
package fun.zalvelio.continents.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fun.zalvelio.continents.core.names.WorldNames;

import java.util.EnumMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class OilFieldsTest {

    @Test
    void oilLiesAtSeaNeverOnContinentsOrTheSpawnIsland() {
        ContinentGenerator gen = new ContinentGenerator(42, ContinentParams.DEFAULTS);
        OilFields oil = new OilFields(gen, new WorldNames(gen, "Остров"));
        OilFields.Settings st = OilFields.Settings.DEFAULTS;
        Map<OilFields.Place, int[]> stats = new EnumMap<>(OilFields.Place.class);
        for (int cx = -780; cx < 780; cx += 4) {
            for (int cz = -780; cz < 780; cz += 4) {
                OilFields.Place p = oil.place(cx, cz);
                int amount = oil.amount(cx, cz, st);
                int[] s = stats.computeIfAbsent(p, k -> new int[2]);
                s[0]++;
                s[1] += amount > 0 ? 1 : 0;
                // A nonzero amount must never occur on a continent. It must be at most oceanAmount
                // and at least 0.4 times islandAmount minus one.
                assertTrue(amount == 0 || p != OilFields.Place.CONTINENT && amount <= st.oceanAmount()
                        && amount >= 0.4 * st.islandAmount() - 1, p + " " + amount);
            }
        }
        assertTrue(stats.get(OilFields.Place.OCEAN)[1] > 0 && stats.get(OilFields.Place.SEA)[1] > 0
                && stats.get(OilFields.Place.ISLAND)[1] > 0);
        // about one ocean chunk in twelve at chance 0.5
        double share = stats.get(OilFields.Place.OCEAN)[1] / (double) stats.get(OilFields.Place.OCEAN)[0];
        assertTrue(share > 0.04 && share < 0.14, "ocean share " + share);

        ContinentGenerator.Island spawn = gen.spawnIsland();
        // This is the spawn island's radius in chunks plus 2, so the checked square covers the
        // whole island with a two-chunk margin.
        int r = (int) spawn.radius() / 16 + 2;
        for (int cx = -r; cx <= r; cx++) {
            for (int cz = -r; cz <= r; cz++) {
                // Even with every amount set to 9, the spawn island's chunks stay dry. With false
                // as the first Settings value, chunk 100,100 gets 0.
                assertEquals(0, oil.amount(cx, cz, new OilFields.Settings(true, 1, 1, 1, 9, 9, 9)));
            }
        }
        assertEquals(0, oil.amount(100, 100, new OilFields.Settings(false, 1, 1, 1, 9, 9, 9)));
    }
}
