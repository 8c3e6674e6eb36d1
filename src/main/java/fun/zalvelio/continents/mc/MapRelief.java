/*
 * Builds the relief layer by sampling the level's final density at each land cell's centre. A
 * coarse downward scan finds solid ground, and a binary search then finds the top solid block.
 * build runs the rows in parallel and calls surface for each land cell. surface calls solid, which
 * counts a positive density as solid. Non-land cells keep their zero byte.
 */
package fun.zalvelio.continents.mc;

import fun.zalvelio.continents.core.ContinentGenerator;
import fun.zalvelio.continents.core.map.MapGrid;

import java.util.stream.IntStream;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * The map's relief layer: the terrain height at the middle of every land cell, read from the level's
 * own density function, so lakes and river valleys below the sea show as such. Sea cells get none.
 */
final class MapRelief {
    /** The surface is searched from the level's top down to BOTTOM, in STEP-block steps, then to the block. */
    private static final int BOTTOM = -32;
    private static final int STEP = 8;

    private MapRelief() {
    }

    /** One relief byte ({@link MapGrid#reliefByte}) per cell, row by row. */
    static byte[] build(RandomState rs, int top, MapGrid.Geometry geo, byte[] zones) {
        DensityFunction density = rs.router().finalDensity();
        int cells = geo.cells();
        byte[] out = new byte[cells * cells];
        // Each row is its own task and writes only its own bytes.
        IntStream.range(0, cells).parallel().forEach(j -> {
            for (int i = 0; i < cells; i++) {
                // The low four bits of a zone byte give the zone's ordinal; only land zones are
                // measured.
                if (!ContinentGenerator.Zone.values()[zones[j * cells + i] & 0xF].isLand()) continue;
                // The sample point is 8 blocks into a 16-block cell on each axis, its middle.
                out[j * cells + i] = MapGrid.reliefByte(surface(density, top, geo.minX() + i * 16 + 8, geo.minZ() + j * 16 + 8));
            }
        });
        return out;
    }

    /** The top solid y of the column: the first step down that is solid, then halved to the block. */
    private static int surface(DensityFunction density, int top, int x, int z) {
        // The loop stops above BOTTOM, so y = BOTTOM itself is never tested, and a column with
        // nothing solid returns BOTTOM.
        for (int y = top; y > BOTTOM; y -= STEP) {
            if (solid(density, x, y, z)) {
                // lo is known solid, and hi is taken as not solid because it was the previous step
                // or lies above top. With top 320 and ground up to 67, the scan first hits solid
                // at 64. The search then tests 68 (not solid), 66 and 67 (solid), ending with lo =
                // 67.
                int lo = y, hi = y + STEP;
                while (hi - lo > 1) {
                    int mid = (lo + hi) >> 1;
                    if (solid(density, x, mid, z)) lo = mid;
                    else hi = mid;
                }
                return lo;
            }
        }
        return BOTTOM;
    }

    private static boolean solid(DensityFunction density, int x, int y, int z) {
        return density.compute(new DensityFunction.SinglePointContext(x, y, z)) > 0;
    }
}
