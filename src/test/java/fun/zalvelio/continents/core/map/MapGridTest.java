/*
 * Tests MapGrid on the seed-42 world. It checks the geometry that covers the world in 16-block
 * cells, the per-cell layers against the generator's zones, coast and winter, and the packing
 * helpers that must round-trip their data.
 */
package fun.zalvelio.continents.core.map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fun.zalvelio.continents.core.ContinentGenerator;
import fun.zalvelio.continents.core.ContinentParams;
import fun.zalvelio.continents.core.StormIsland;

import org.junit.jupiter.api.Test;

class MapGridTest {

    @Test
    void layersFollowTheGeneratorsZones() {
        ContinentGenerator gen = new ContinentGenerator(42, ContinentParams.DEFAULTS);
        MapGrid.Geometry g = MapGrid.geometry(gen);
        int n = g.cells();
        // The grid has n cells per side and a 16-aligned origin at or west of worldMinX, and it
        // reaches worldMaxZ. index gives 0 for the origin cell and -1 for a cell one column past
        // the last.
        assertTrue(g.minX() % 16 == 0 && g.minX() <= gen.worldMinX() && g.minZ() + n * 16 >= gen.worldMaxZ());
        assertEquals(0, g.index(g.minX() >> 4, g.minZ() >> 4));
        assertEquals(-1, g.index((g.minX() >> 4) + n, 0));

        MapGrid.Layers l = MapGrid.layers(gen, g.minX(), g.minZ(), n);
        int land = 0, reefs = 0;
        // Checks every 13th row in full, sampling each cell's centre 8 blocks in from its corner.
        for (int j = 0; j < n; j += 13) {
            for (int i = 0; i < n; i++) {
                int b = l.zones()[j * n + i];
                double x = g.minX() + i * 16 + 8, z = g.minZ() + j * 16 + 8;
                ContinentGenerator.Zone zone = gen.sample(x, z).zone();
                // Each zone byte holds the zone ordinal in its low four bits, and bit 0x20 is set
                // where winter is at least 0.5. coast must be positive exactly where the zone is
                // land.
                assertEquals(zone.ordinal(), b & 0xF);
                assertEquals(zone.isLand(), l.coast()[j * n + i] > 0);
                assertEquals(gen.winter(x, z) >= 0.5, (b & 0x20) != 0);
                land += zone.isLand() ? 1 : 0;
                // Any cell flagged by MapGrid.reef must lie in the storm island's REEF band.
                if (MapGrid.reef(b)) {
                    reefs++;
                    assertEquals(StormIsland.Band.REEF, gen.storm().band(gen.stormDistance(x, z)));
                }
            }
        }
        assertTrue(land > 1000 && reefs > 0, land + " " + reefs);
    }

    @Test
    void packingRoundTrips() {
        int n = 37;
        byte[] data = new byte[n * n];
        // Fills a 37 by 37 array where each value is row times 7 minus column times 3, wrapped to
        // a byte, so neighbouring cells differ by fixed steps.
        for (int k = 0; k < data.length; k++) data[k] = (byte) (k / n * 7 - k % n * 3);
        assertArrayEquals(data, MapGrid.rowSum(MapGrid.rowDelta(data, n), n));
        assertArrayEquals(data, MapGrid.inflate(MapGrid.deflate(data), data.length));
        // Deflating the delta-coded bytes must give a shorter result than deflating the raw bytes.
        assertTrue(MapGrid.deflate(MapGrid.rowDelta(data, n)).length < MapGrid.deflate(data).length);
        // reliefByte followed by reliefHeight returns exactly 100, and NaN comes back as NaN.
        assertEquals(100f, MapGrid.reliefHeight(MapGrid.reliefByte(100)));
        assertTrue(Float.isNaN(MapGrid.reliefHeight(MapGrid.reliefByte(Double.NaN))));
    }
}
