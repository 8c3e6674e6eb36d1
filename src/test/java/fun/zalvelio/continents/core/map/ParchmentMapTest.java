/*
 * Draws a parchment map for a small two-continent world built with seed 7. It checks that land and
 * sea get different colours away from the coast, that the fog mask hides unexplored ground and
 * shows explored ground, and that a detail tile has real content.
 */
package fun.zalvelio.continents.core.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fun.zalvelio.continents.core.ContinentGenerator;
import fun.zalvelio.continents.core.ContinentParams;
import fun.zalvelio.continents.core.ContinentParams.P;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class ParchmentMapTest {

    /** A 6000-block world with two continents. */
    public static ContinentGenerator smallWorld() {
        // Starts from every default because ContinentParams.of rejects an incomplete map. It then
        // overrides six values: world size, continent count, continent radius and gap, spawn
        // clearance and island groups.
        Map<P, Double> m = new EnumMap<>(P.class);
        for (P p : P.values()) m.put(p, ContinentParams.DEFAULTS.get(p));
        m.putAll(Map.of(P.WORLD_SIZE, 6000.0, P.CONTINENTS, 2.0, P.CONTINENT_RADIUS, 900.0, P.CONTINENT_GAP, 300.0,
                P.SPAWN_CLEARANCE, 600.0, P.ISLAND_GROUPS, 4.0));
        return new ContinentGenerator(7, ContinentParams.of(m));
    }

    @Test
    void drawnParchmentFollowsTheZones() {
        ContinentGenerator gen = smallWorld();
        MapGrid.Geometry g = MapGrid.geometry(gen);
        int n = g.cells();
        MapGrid.Layers l = MapGrid.layers(gen, g.minX(), g.minZ(), n);
        // The fifth argument has one byte per 4 by 4 block of cells, with n rounded up. For n of
        // 37, that is 10 by 10, or 100 bytes.
        ParchmentMap.Drawn d = ParchmentMap.draw(l.zones(), l.coast(), new byte[n * n], n,
                new byte[(n + 3) / 4 * ((n + 3) / 4)], Map.of(), 1);
        assertEquals(n, d.width());
        assertEquals(n * n, d.pixels().length);
        // 24 blocks or more from the coast and away from the sheet's edge, land is warm paper and the sea a cool wash
        int land = 0, sea = 0;
        for (int j = 20; j < n - 20; j++) {
            for (int i = 20; i < n - 20; i++) {
                int coast = l.coast()[j * n + i], px = d.pixels()[j * n + i];
                // Cells whose coast value is within 12 of zero are skipped. Elsewhere, a land cell
                // must have more red, in bits 16 to 23, than blue, in the low byte. A sea cell
                // must not.
                if (Math.abs(coast) < 12) continue;
                assertEquals(coast > 0, (px >> 16 & 0xFF) > (px & 0xFF), "cell " + i + "," + j);
                land += coast > 0 ? 1 : 0;
                sea += coast < 0 ? 1 : 0;
            }
        }
        assertTrue(land > 500 && sea > 500, land + " " + sea);

        // fog: hidden where nothing is explored, seen inside what is
        boolean[] explored = new boolean[n * n];
        // Builds fog from an explored mask that is all false, then from one that is all true.
        // fogAt at 800,800 must be negative for the first and positive for the second.
        assertTrue(d.paper().fogAt(d.paper().fog(explored), 800, 800) < 0);
        Arrays.fill(explored, true);
        assertTrue(d.paper().fogAt(d.paper().fog(explored), 800, 800) > 0);
        int[] tile = d.paper().tile(-g.minX() - 256, -g.minZ() - 256, 2, 256, 256, null);
        // The 256 by 256 detail tile must contain more than 50 distinct colours.
        assertTrue(Arrays.stream(tile).distinct().count() > 50, "detail tile is blank");
    }
}
