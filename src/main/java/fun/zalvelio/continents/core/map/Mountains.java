/*
 * Picks summits from a relief layer for the map's hill art. It scans every cell high enough to
 * qualify and keeps those that top their neighbourhood. It then sorts them highest first and
 * greedily accepts those not within SPACING cells of an accepted one. Each accepted cell becomes a
 * Peak with a seeded jitter and a desert flag from the zone layer. Zones and relief are row-major
 * over cells²; glyphs are over ((cells + 3) / 4)².
 */
package fun.zalvelio.continents.core.map;

import java.util.ArrayList;
import java.util.List;

/** The big mountains of a map grid: the highest summits, kept well apart, for the map's hill art. */
public final class Mountains {

    /** A summit in blocks (the grid's own coordinates when minX/minZ are 0). */
    public record Peak(double x, double z, boolean desert) {}

    /** Least height of a big mountain; mountain glyph cells count from a lower height. */
    private static final float HIGH = 140, MOUNTAIN = 115;
    /** Cells a summit must top around it, and the least spacing of two summits. */
    private static final int AROUND = 4, SPACING = 24;

    private Mountains() {}

    public static List<Peak> place(int minX, int minZ, int cells, byte[] zones, byte[] relief, byte[] glyphs, long seed) {
        // The glyph grid side rounds up, so a partial 4×4 block at the edge still has a glyph.
        int gc = (cells + 3) / 4;
        List<int[]> found = new ArrayList<>();
        for (int j = 0; j < cells; j++) {
            for (int i = 0; i < cells; i++) {
                float h = MapGrid.reliefHeight(relief[j * cells + i]);
                // The negated test also skips NaN, meaning cells with no land height.
                if (!(h >= MOUNTAIN)) continue;
                int g = glyphs[(j / 4) * gc + i / 4];
                // Heights from 115 up to 140 qualify only inside a MOUNTAIN glyph cell; at 140 or
                // more any glyph qualifies.
                if (h < HIGH && g != MapGrid.Glyph.MOUNTAIN.ordinal()) continue;
                if (top(relief, cells, i, j, h)) found.add(new int[] {i, j, (int) (h * 16)});
            }
        }
        // Highest first, so the greedy pass below keeps the tallest summit of each cluster.
        // List.sort is stable, so equal heights stay in row order.
        found.sort((a, b) -> Integer.compare(b[2], a[2]));
        List<int[]> kept = new ArrayList<>();
        List<Peak> out = new ArrayList<>();
        for (int[] c : found) {
            boolean far = true;
            // A candidate is far only if it is SPACING cells apart along x or along z. With a kept
            // peak at (10, 10), (30, 40) passes on z, but (30, 20) is rejected.
            for (int[] k : kept) far &= Math.abs(k[0] - c[0]) >= SPACING || Math.abs(k[1] - c[1]) >= SPACING;
            if (!far) continue;
            kept.add(c);
            // A little jitter so the art does not sit on the cell grid.
            long h = Burn.hash(seed, 77, c[0], c[1]);
            out.add(new Peak(minX + (c[0] + 0.25 + 0.5 * ((h & 255) / 255.0)) * 16,
                    minZ + (c[1] + 0.25 + 0.5 * (((h >> 8) & 255) / 255.0)) * 16,
                    (zones[c[1] * cells + c[0]] & MapGrid.DESERT_BIT) != 0));
        }
        return out;
    }

    /** No cell within AROUND is higher (ties go to the first in row order). */
    private static boolean top(byte[] relief, int n, int i, int j, float h) {
        // The window is clipped at the grid's edges, so border cells compare against fewer
        // neighbours.
        for (int b = Math.max(0, j - AROUND); b <= Math.min(n - 1, j + AROUND); b++) {
            for (int a = Math.max(0, i - AROUND); a <= Math.min(n - 1, i + AROUND); a++) {
                float o = MapGrid.reliefHeight(relief[b * n + a]);
                // An equal height earlier in row order also defeats this cell, so a flat top
                // yields a single summit. NaN neighbours compare false and never block.
                if (o > h || o == h && b * n + a < j * n + i) return false;
            }
        }
        return true;
    }
}
