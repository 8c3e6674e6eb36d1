package fun.zalvelio.continents.core;

import fun.zalvelio.continents.core.noise.Hash;

import java.util.ArrayList;
import java.util.List;

/**
 * Storm circles out at sea, each with its own radius and phase.
 * <p>
 * Placement is pure (a function of the seed): circles are scattered over the
 * ocean, kept clear of each other, of land, winter and desert, of the spawn
 * island, the storm island and the import slot.
 */
public final class SeaStorms {

    private static final double CELL = 1_500;          // placement grid cell, blocks
    // Spacing between circles, clearance around the spawn island, and
    // clearance to land and other features around a circle's edge.
    static final double SPACING = 2_000;
    static final double SPAWN_CLEARANCE = 1_500;
    static final double LAND_CLEARANCE = 250;          // fade + margin around any isle
    private static final double WOBBLE = 0.12;         // edge deformation strength
    /** Blocks. A circle builds to full strength over this much. */
    public static final double FADE = 90;
    private static final long SALT = 24229L;

    /** One storm circle: position, radius, and spin. */
    public record Storm(int index, double x, double z, double radius, double phase) {}

    private final List<Storm> storms;

    private SeaStorms(List<Storm> storms) { this.storms = List.copyOf(storms); }

    /**
     * Place up to {@code count} circles with radii uniform in
     * {@code [minRadius, maxRadius]}: deterministic scatter over the ocean,
     * rejecting anything that would overlap another circle or sit on/near land,
     * the spawn island, the storm island or the import slot.
     */
    public static SeaStorms place(ContinentGenerator gen, int count, double minRadius, double maxRadius) {
        // Candidate cell centres over the world, jittered by their own hash.
        List<long[]> candidates = new ArrayList<>();   // [hash, cellX, cellZ]
        int i0 = (int) Math.floor(gen.worldMinX() / CELL);
        int i1 = (int) Math.floor(gen.worldMaxX() / CELL);
        int j0 = (int) Math.floor(gen.worldMinZ() / CELL);
        int j1 = (int) Math.floor(gen.worldMaxZ() / CELL);
        for (int i = i0; i <= i1; i++) for (int j = j0; j <= j1; j++) {
            long h = Hash.hash(gen.seed(), SALT, i, j);
            candidates.add(new long[]{h, i, j});
        }
        // Order cells by a separate hash channel, so that when count runs out the circles are not
        // biased toward one corner. The sort is stable, so ties keep grid order and placement
        // stays deterministic.
        candidates.sort((a, b) -> Double.compare(Hash.unit(a[0], 5), Hash.unit(b[0], 5)));

        List<Storm> out = new ArrayList<>();
        for (long[] c : candidates) {
            // Rejected cells are not retried, so fewer than count circles may come back.
            if (out.size() >= count) break;
            long h = c[0];
            // Jitter of ±0.35 cell keeps the centre 225 to 1275 blocks into its 1500-block cell.
            double x = (c[1] + 0.5 + 0.35 * (2 * Hash.unit(h, 0) - 1)) * CELL;
            double z = (c[2] + 0.5 + 0.35 * (2 * Hash.unit(h, 1) - 1)) * CELL;
            double r = minRadius + (maxRadius - minRadius) * Hash.unit(h, 2);
            if (fits(gen, out, x, z, r)) {
                // The index equals the list position, 0..n-1 in placement order.
                out.add(new Storm(out.size(), x, z, r, (Math.PI * 2) * Hash.unit(h, 3)));
            }
        }
        return new SeaStorms(out);
    }

    /** Is a circle at (x,z) of radius r clear of the margin, other circles, land, spawn, the island and the import? */
    private static boolean fits(ContinentGenerator gen, List<Storm> placed,
                                double x, double z, double r) {
        // Half of SPACING is kept to the world edge. With r 300, the centre stays 1300 blocks
        // inside the bounds.
        double edge = r + SPACING / 2;
        if (x < gen.worldMinX() + edge || x > gen.worldMaxX() - edge
                || z < gen.worldMinZ() + edge || z > gen.worldMaxZ() - edge) return false;
        for (Storm s : placed) {
            // Rims must be a full SPACING apart, not just non-overlapping.
            if (Math.hypot(s.x - x, s.z - z) < s.radius + r + SPACING) return false;
        }
        ContinentGenerator.Island spawn = gen.spawnIsland();
        if (spawn != null && Math.hypot(spawn.x() - x, spawn.z() - z) < r + SPAWN_CLEARANCE) return false;
        StormIsland storm = gen.storm();
        if (storm != null && gen.stormDistance(x, z) < storm.reach() + r + LAND_CLEARANCE) return false;
        // clear of the imported footprint too
        ImportSlot imported = gen.importSlot();
        if (imported != null && imported.distance(x, z) < r + LAND_CLEARANCE + imported.clearance()) return false;
        // No winter or desert on the circle: probe along the would-be fade band
        // and at the centre.
        for (int k = 0; k <= 8; k++) {
            double a = Math.PI * 2 * k / 8;
            // k = 8 would repeat angle 0, so that slot probes the centre instead. StrictMath keeps
            // the probe points identical on every platform, so placement depends only on the seed.
            double px = k == 8 ? x : x + (r + LAND_CLEARANCE) * StrictMath.cos(a);
            double pz = k == 8 ? z : z + (r + LAND_CLEARANCE) * StrictMath.sin(a);
            if (gen.winter(px, pz) > 0 || gen.desert(px, pz) > 0) return false;
        }
        // Keep islands (with a margin on their radius) out of the reach.
        double reach = r + LAND_CLEARANCE;
        for (ContinentGenerator.Island is : gen.islandsInArea(
                x - reach - 400, z - reach - 400, x + reach + 400, z + reach + 400)) {
            // Island radii are inflated by 1.3 before comparing against the reach.
            if (Math.hypot(is.x() - x, is.z() - z) - is.radius() * 1.3 < reach) return false;
        }
        // Land shape too: the centre must be sea and far enough from a
        // continent, and no land may touch the band's rim.
        ContinentGenerator.Sample centre = gen.sample(x, z);
        // Demanding at most continentDistanceCap() means a reach above the cap only has to clear
        // the cap.
        if (!centre.zone().isLand()
                && !(centre.continentDistance() < Math.min(reach, gen.continentDistanceCap()))) {
            // 16 rim probes at 22.5° steps.
            for (int k = 0; k < 16; k++) {
                double a = Math.PI * 2 * k / 16;
                if (gen.sample(x + reach * StrictMath.cos(a),
                        z + reach * StrictMath.sin(a)).zone().isLand()) return false;
            }
            return true;
        }
        return false;
    }

    public List<Storm> storms() { return storms; }

    /**
     * Storm intensity at (x, z) from the sea circles, {@code 1} in a circle's
     * wobbly core and 0 outside; 0 if no circle covers the point. Smooth over
     * {@link #FADE}.
     */
    public double intensity(double x, double z) {
        double best = 0.0;
        for (Storm s : storms) {
            double dx = x - s.x, dz = z - s.z;
            // The largest edge factor is 1 + WOBBLE + 0.5 × WOBBLE = 1.18, so nothing beyond 1.18
            // × radius can be affected.
            double far = s.radius * 1.18;                              // largest wobbly edge
            if (Math.abs(dx) > far || Math.abs(dz) > far) continue;   // cheap reject
            double dist = Math.sqrt(dx * dx + dz * dz);
            if (dist >= far) continue;
            // wobbly edge
            double a = StrictMath.atan2(dz, dx);
            // The two sines give an edge between 0.82 × radius and 1.18 × radius, turning with
            // phase.
            double edge = s.radius * (1.0 + WOBBLE * StrictMath.sin(3 * a + s.phase)
                    + 0.5 * WOBBLE * StrictMath.sin(5 * a + 2 * s.phase));
            // Full strength within FADE blocks inside the edge, 0 at the edge. Overlaps take the
            // maximum, not a sum.
            best = Math.max(best, 1.0 - smoothstep(edge - FADE, edge, dist));
        }
        return best;
    }

    /** The storm whose reach covers (x,z), or {@code null}. */
    public Storm at(double x, double z) {
        for (Storm s : storms) {
            // Tests the outer 1.18 bound, not the wobbly edge, so the result can be non-null where
            // intensity is 0. The first match in placement order wins.
            if (Math.hypot(x - s.x, z - s.z) < s.radius * 1.18) return s;
        }
        return null;
    }

    private static double smoothstep(double edge0, double edge1, double x) {
        double t = (x - edge0) / (edge1 - edge0);
        t = t < 0 ? 0 : t > 1 ? 1 : t;
        return t * t * (3 - 2 * t);
    }
}
