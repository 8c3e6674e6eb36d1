/*
 * Models the area around the storm island by storm distance d, which is negative on the land. The
 * constructor turns the reef and ring widths plus the fixed approach into cumulative edges. band
 * and rain use those edges. rocks and giants hash candidates on 12-block and 80-block grids
 * covering a block rectangle. They keep the candidates whose distance, from the caller's dist
 * function, falls in the reef or ring. columnTop turns such a list into per-column heights. Every
 * rock depends only on the seed and its cell indices, so neighbouring rectangles agree on the
 * rocks they share.
 */
package fun.zalvelio.continents.core;

import fun.zalvelio.continents.core.noise.Hash;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleBinaryOperator;

import javax.annotation.Nullable;

/**
 * The island beyond the storm limit. Distances are storm distances: blocks beyond the land
 * radius. Outward from the land: the reef band (rocks), the ring of everlasting storm (giant
 * rocks), the approach where the storm fades, then open sea.
 */
public final class StormIsland {

    public enum Band { LAND, REEF, RING, APPROACH, OUTSIDE }

    /** A rock standing from the seabed; its apex is at sea surface + peak (flush at 0, submerged below). */
    public record Rock(double x, double z, double radius, int peak) {}

    /**
     * Separate salts give reef and giant cells independent draws for the same indices.
     */
    private static final long SALT_REEF = 0x5EEF, SALT_GIANT = 0x61A7;
    /**
     * The pads exceed the largest reach of a rock from its cell point. Reef rocks reach at most 9
     * blocks. A giant reaches 20 blocks, and its satellites reach 36 blocks, within the 44 pad.
     */
    private static final double REEF_CELL = 12, REEF_CHANCE = 0.45, REEF_PAD = 10;
    private static final double GIANT_CELL = 80, GIANT_CHANCE = 0.35, GIANT_PAD = 44;
    /** Approach width beyond the ring, blocks. */
    static final double APPROACH = 250;

    private final long seed;
    private final ContinentGenerator.Island island;
    /**
     * The edges are cumulative; with widths 260 and 300 they are 260, 560 and 810.
     */
    private final double reefOuter, ringOuter, reach;

    StormIsland(long seed, ContinentGenerator.Island island, double reefWidth, double ringWidth) {
        this.seed = seed;
        this.island = island;
        this.reefOuter = reefWidth;
        this.ringOuter = reefWidth + ringWidth;
        this.reach = ringOuter + APPROACH;
    }

    public double x() { return island.x(); }

    public double z() { return island.z(); }

    public double landRadius() { return island.radius(); }

    public double reefOuter() { return reefOuter; }

    public double ringOuter() { return ringOuter; }

    public double reach() { return reach; }

    public ContinentGenerator.Island island() { return island; }

    public Band band(double d) {
        // A distance exactly on an edge belongs to the outer band.
        return d < 0 ? Band.LAND : d < reefOuter ? Band.REEF : d < ringOuter ? Band.RING
                : d < reach ? Band.APPROACH : Band.OUTSIDE;
    }

    /** Storm rain 0..1: rising at the reef's outer edge, full in the ring, fading over the approach. */
    public double rain(double d) {
        // The first factor rises from 0 at reefOuter - 60 to 1 at reefOuter. The second falls from
        // 1 at ringOuter to 0 at reach, a span that is always APPROACH. With widths 260 and 300, d
        // = 230 gives 0.5 and d = 685 gives 0.5.
        return Weather.smooth((d - reefOuter + 60) / 60) * (1 - Weather.smooth((d - ringOuter) / (reach - ringOuter)));
    }

    /** Reef rocks touching the block rectangle: needles above the water, flush plates and submerged ones. */
    public List<Rock> rocks(int x0, int z0, int x1, int z1, DoubleBinaryOperator dist) {
        List<Rock> out = new ArrayList<>();
        // Cell indices are longs, and the padded range also covers cells whose rocks only overlap
        // the rectangle's edge.
        for (long i = (long) Math.floor((x0 - REEF_PAD) / REEF_CELL); i <= Math.floor((x1 + REEF_PAD) / REEF_CELL); i++) {
            for (long j = (long) Math.floor((z0 - REEF_PAD) / REEF_CELL); j <= Math.floor((z1 + REEF_PAD) / REEF_CELL); j++) {
                long h = Hash.hash(seed, SALT_REEF, i, j);
                if (Hash.unit(h, 0) >= REEF_CHANCE) continue;
                double rx = (i + Hash.unit(h, 1)) * REEF_CELL, rz = (j + Hash.unit(h, 2)) * REEF_CELL;
                double d = dist.applyAsDouble(rx, rz);
                // Only rocks strictly inside the reef band and more than 4 blocks off the land
                // edge are kept.
                if (d <= 4 || d >= reefOuter) continue;
                double kind = Hash.unit(h, 3), u = Hash.unit(h, 4);
                // About 30 % are needles (radius 2..4, peak 3..14 above the surface), 45 % flush
                // plates (radius 4..9, peak 0), and 25 % submerged (radius 3..7, peak -1..-4).
                Rock r = kind < 0.3 ? new Rock(rx, rz, 2 + 2 * u, 3 + (int) (12 * u))
                        : kind < 0.75 ? new Rock(rx, rz, 4 + 5 * u, 0)
                        : new Rock(rx, rz, 3 + 4 * u, -1 - (int) (4 * u));
                add(out, r, x0, z0, x1, z1);
            }
        }
        return out;
    }

    /** The giant rocks of the ring touching the rectangle, each with up to two satellites. */
    public List<Rock> giants(double x0, double z0, double x1, double z1, DoubleBinaryOperator dist) {
        List<Rock> out = new ArrayList<>();
        for (long i = (long) Math.floor((x0 - GIANT_PAD) / GIANT_CELL); i <= Math.floor((x1 + GIANT_PAD) / GIANT_CELL); i++) {
            for (long j = (long) Math.floor((z0 - GIANT_PAD) / GIANT_CELL); j <= Math.floor((z1 + GIANT_PAD) / GIANT_CELL); j++) {
                long h = Hash.hash(seed, SALT_GIANT, i, j);
                if (Hash.unit(h, 0) >= GIANT_CHANCE) continue;
                // The centre stays in the middle 60 % of its cell, so giants in adjacent cells are
                // at least 32 blocks apart.
                double gx = (i + 0.2 + 0.6 * Hash.unit(h, 1)) * GIANT_CELL, gz = (j + 0.2 + 0.6 * Hash.unit(h, 2)) * GIANT_CELL;
                double d = dist.applyAsDouble(gx, gz);
                // The 20-block margins keep giant centres off both ring edges.
                if (d <= reefOuter + 20 || d >= ringOuter - 20) continue;
                // Giants have a radius of 9..20 and a peak of 25..69 blocks above the surface.
                double radius = 9 + 11 * Hash.unit(h, 3);
                add(out, new Rock(gx, gz, radius, 25 + (int) (45 * Hash.unit(h, 4))), x0, z0, x1, z1);
                // Each giant has 0, 1 or 2 satellites.
                int satellites = (int) (3 * Hash.unit(h, 5));
                for (int k = 0; k < satellites; k++) {
                    long s = Hash.nth(h, k);
                    // Each satellite uses its own hash from h and k. It stands 2..10 blocks beyond
                    // the giant's radius at a random angle, with radius 3..6 and peak 6..19.
                    double a = 2 * Math.PI * Hash.unit(s, 0), off = radius + 2 + 8 * Hash.unit(s, 1);
                    add(out, new Rock(gx + off * StrictMath.cos(a), gz + off * StrictMath.sin(a),
                            3 + 3 * Hash.unit(s, 2), 6 + (int) (14 * Hash.unit(s, 3))), x0, z0, x1, z1);
                }
            }
        }
        return out;
    }

    private static void add(List<Rock> out, Rock r, double x0, double z0, double x1, double z1) {
        // Circle bounding-box test. The +1 on the far sides covers the full width of the last
        // block, since x1 and z1 are inclusive block coordinates.
        if (r.x + r.radius >= x0 && r.x - r.radius <= x1 + 1 && r.z + r.radius >= z0 && r.z - r.radius <= z1 + 1) out.add(r);
    }

    /**
     * The highest rock top in column (x, z) above a seabed at floorY, or Integer.MIN_VALUE where
     * no rock stands. Flush and submerged rocks are flat-topped at their apex; the others taper to
     * it, and the column at a rock's centre reaches it (flagged in apexOut[0]).
     */
    public int columnTop(List<Rock> rocks, int x, int z, int floorY, int surfaceY, @Nullable boolean[] apexOut) {
        int best = Integer.MIN_VALUE;
        for (Rock r : rocks) {
            // Distances are measured from the block centre.
            double dx = x + 0.5 - r.x, dz = z + 0.5 - r.z;
            double dist = Math.sqrt(dx * dx + dz * dz);
            if (dist >= r.radius) continue;
            double q = dist / r.radius;
            int apex = surfaceY + r.peak;
            // On a rock with a positive peak, only columns within 0.75 blocks of the centre reach
            // the apex, which makes the tip a single point.
            boolean tip = r.peak > 0 && dist < 0.75;
            // Flush and submerged rocks follow a dome aimed 2 above the apex and clipped to the
            // apex, which gives a flat top. Rocks with a positive peak taper as (1 - q)(1 - q/2).
            // For example, floor 40, apex 70 and q = 0.5 give 51.
            int top = tip ? apex
                    : r.peak <= 0 ? Math.min(apex, (int) Math.floor(floorY + (apex + 2 - floorY) * (1 - q * q)))
                    : (int) Math.floor(floorY + (apex - floorY) * (1 - q) * (1 - q * 0.5));
            // Tops at or below the seabed are ignored. Ties keep the earlier rock, so apexOut
            // always describes the rock that set best.
            if (top <= floorY || top <= best) continue;
            best = top;
            // apexOut is written only when a new best is found; where no rock stands it is left
            // untouched.
            if (apexOut != null) apexOut[0] = tip;
        }
        return best;
    }
}
