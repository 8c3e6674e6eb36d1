/*
 * Checks that AtlasScreen.bounds clips a payload's requested bounds to the block extent of the
 * cached grid. When the clipped area is empty or narrower than one cell, it returns the whole grid
 * instead.
 */
package fun.zalvelio.continents.mc.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import fun.zalvelio.continents.mc.MapPayload;

import java.util.List;

import org.junit.jupiter.api.Test;

class AtlasScreenTest {
    private static MapPayload withBounds(int... bounds) {
        // Only the bounds argument matters here; every other field is empty, null or false.
        return new MapPayload(1L, null, new byte[0], List.of(), null, new int[0], true, false, false, false,
                bounds, new long[0], 10);
    }

    @Test
    void boundsKeepThePaintedRegionWithinTheGrid() {
        // 64 cells of 16 blocks from (-512, -256): x -512..512, z -256..768.
        var c = new ClientMap.Cache(1L, -512, -256, 64, null, null, null, null, null);
        assertArrayEquals(new int[] {-100, -90, 100, 90}, AtlasScreen.bounds(withBounds(-100, -90, 100, 90), c));
        // x -1000 clamps to the grid edge -512 and z 2000 to 768, while the in-range 0 and 100
        // stay.
        assertArrayEquals(new int[] {-512, 0, 100, 768}, AtlasScreen.bounds(withBounds(-1000, 0, 100, 2000), c));
        // Outside the grid, or narrower than a cell once clamped: the whole grid.
        int[] whole = {-512, -256, 512, 768};
        assertArrayEquals(whole, AtlasScreen.bounds(withBounds(2000, 2000, 3000, 3000), c));
        // Bounds x 0 to 8 span 8 blocks, less than a 16-block cell, so the whole grid is used.
        assertArrayEquals(whole, AtlasScreen.bounds(withBounds(0, 0, 8, 500), c));
    }
}
