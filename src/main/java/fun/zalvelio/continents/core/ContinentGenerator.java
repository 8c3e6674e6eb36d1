/*
 * Lays out a whole world from a seed and ContinentParams, then answers per-column queries. The
 * constructor places continents by hashed rejection sampling, gives each an outline, and picks the
 * winter (smallest z) and desert (largest z) continents. It then places the spawn, storm, tepui
 * and cursed islands and the island groups, in that order, each checked by openSea and free
 * against what came before. The optional import slot comes last and can remove ordinary islands.
 * Finally every island is bucketed into a grid, so rawIslands and sample scan only nearby islands.
 */
package fun.zalvelio.continents.core;

import fun.zalvelio.continents.core.ContinentParams.P;
import fun.zalvelio.continents.core.noise.Hash;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

/**
 * The world layout as pure functions of (seed, params): continents around a sea at the world
 * centre, the spawn island in the middle, island groups, the storm island, the tepui, the cursed
 * island, the winter (northernmost) and desert (southernmost) continents and the import slot.
 * Everything is laid out in the constructor; per-column calls only read it, so an instance is
 * thread-safe and the same seed and params give the same world, bit for bit.
 */
public final class ContinentGenerator {

    /** Map zones. The ordinal is stored in the low 4 bits of map bytes: at most 16 constants. */
    public enum Zone {
        /**
         * Declaration order fixes each ordinal, so inserting a constant shifts the stored value of
         * every constant after it.
         */
        OCEAN, DEEP_OCEAN, BEACH, LOWLAND, MIDLAND, MUSHROOM_LAND, ISLAND_LAND, ISLAND_BEACH, ISLAND_SHALLOWS;

        /**
         * ISLAND_SHALLOWS is not land.
         */
        public boolean isLand() { return isContinentLand() || isIslandLand(); }

        public boolean isContinentLand() { return this == BEACH || this == LOWLAND || this == MIDLAND; }

        public boolean isIslandLand() { return this == MUSHROOM_LAND || this == ISLAND_LAND || this == ISLAND_BEACH; }
    }

    public enum IslandType { SPAWN, ORDINARY, MUSHROOM, TEPUI, STORM, CURSED }

    /**
     * Compared by value, which is how nearCursedIsland and onCursedIsland recognise the cursed
     * island.
     */
    public record Island(double x, double z, double radius, IslandType type) {}

    /** extent: farthest reach of the coast from the centre; coreRadius: land all round within it. */
    public record Continent(int id, double x, double z, double extent, double coreRadius, boolean winter, boolean desert) {}

    /**
     * One column: its zone, the nearest island within reach (islandDistance > 0 outside it), the
     * nearest continent (-1 beyond the cap) with its signed coast distance (negative inland,
     * capped at {@link #continentDistanceCap()}) and the continentalness.
     */
    public record Sample(Zone zone, @Nullable Island island, int continentId, double continentDistance,
                         double islandDistance, double rawContinents) {}

    /**
     * Each salt gives its own hash stream, so placement loops and noise layers do not repeat one
     * another.
     */
    private static final long SALT_CONT = 0xC0A7, SALT_COAST = 0xC100, SALT_DETAIL = 0xC200, SALT_INLAND = 0xC300,
            SALT_SPECIAL = 0x5BEC, SALT_GROUP = 0x6A00, SALT_ISLE = 0x15E0;
    // Continent outline: radius factor BASE ± harmonics, ± coast noise (of the size), ± DETAIL blocks.
    private static final double BASE = 0.78, HARMONICS = 0.2, COAST_NOISE = 0.08, DETAIL = 60;
    /**
     * Distances in blocks. BEACH and MIDLAND are inland depths that split continent land into
     * zones, SEA_SLOPE is where continentalness bottoms out, DEEP is where ocean becomes deep, and
     * INLAND_RAMP is the width of the inland rise.
     */
    private static final double BEACH = 40, MIDLAND = 600, INLAND_RAMP = 500, SEA_SLOPE = 1800, DEEP = 1400;
    /**
     * The island counterparts. ISLAND_NEAR is the largest coast distance at which sample still
     * reports an island.
     */
    private static final double ISLAND_BEACH = 16, SHALLOWS = 48, ISLAND_SLOPE = 450, ISLAND_NEAR = 500;
    /**
     * Offshore distances from the winter coast where the winter stops being full and where it
     * ends, and the span of the desert ramp (negative means inland).
     */
    private static final double ICY_FULL = 800, ICY_END = 1200, DESERT_IN = -30, DESERT_OUT = 250;
    /**
     * CAP limits every coast distance, CELL is the bucket size, and IMPORT_FADE is the width of
     * the climate ramp around the import slot.
     */
    private static final double CAP = 4000, CELL = 1024, IMPORT_FADE = 400;
    /**
     * Shared by every empty bucket and used as the array type for toArray.
     */
    private static final Isle[] EMPTY = {};

    private final long seed;
    private final ContinentParams params;
    private final double minX, maxX, minZ, maxZ, inlandLevel, inlandVariation;
    private final List<Continent> continents;
    /**
     * Indexed by continent id. reach is an upper bound on the outline radius, which lets far
     * continents be skipped before the noisy distance is computed.
     */
    private final double[] cx, cz, size, reach;
    /**
     * Four cos/sin amplitude pairs per continent, for the 2θ to 5θ outline terms.
     */
    private final double[][] harmonics;
    private final int winterId, desertId;
    /**
     * Filled during construction and thinned by importSlot; it is not changed afterwards.
     */
    private final List<Isle> isles = new ArrayList<>();
    /**
     * Buckets in row-major order, index j * gridW + i.
     */
    private final Isle[][] buckets;
    private final double gridX, gridZ;
    private final int gridW, gridH;
    private final @Nullable Island spawn, cursed;
    private final @Nullable StormIsland storm;
    private final @Nullable Tepui tepui;
    private final @Nullable ImportSlot slot;

    /** An island with its outline: nominal radius times 1 ± harmonics, plus a coast wobble. */
    private static final class Isle {
        final Island island;
        final double x, z, r, maxR, peak, a2, b2, a3, b3, wobble;
        final long salt;

        /**
         * round zeroes the harmonics and the wobble, giving a circle of radius r. Otherwise maxR
         * bounds the outline: for r = 100 the wobble is min(14, 8) = 8, so maxR = 100 * 1.16 + 8 =
         * 124.
         */
        Isle(Island island, double peak, long h, boolean round) {
            this.island = island;
            x = island.x();
            z = island.z();
            r = island.radius();
            this.peak = peak;
            double p2 = 2 * Math.PI * Hash.unit(h, 10), p3 = 2 * Math.PI * Hash.unit(h, 11);
            double k = round ? 0 : 1;
            a2 = k * 0.1 * StrictMath.cos(p2);
            b2 = k * 0.1 * StrictMath.sin(p2);
            a3 = k * 0.06 * StrictMath.cos(p3);
            b3 = k * 0.06 * StrictMath.sin(p3);
            wobble = k * Math.min(14, r * 0.08);
            maxR = r * (1 + k * 0.16) + wobble;
            salt = h;
        }

        /**
         * Signed distance to the outline, negative inside. The angle terms come from the unit
         * direction by angle addition, and the centre itself is treated as angle 0.
         */
        double distance(long seed, double px, double pz) {
            double dx = px - x, dz = pz - z, dist = Math.sqrt(dx * dx + dz * dz);
            double c1 = dist > 0 ? dx / dist : 1, s1 = dist > 0 ? dz / dist : 0;
            double c2 = c1 * c1 - s1 * s1, s2 = 2 * s1 * c1, c3 = c2 * c1 - s2 * s1, s3 = s2 * c1 + c2 * s1;
            double rr = r * (1 + a2 * c2 + b2 * s2 + a3 * c3 + b3 * s3);
            if (wobble > 0) rr += wobble * noise(seed, salt, px / 60, pz / 60);
            return dist - rr;
        }
    }

    /**
     * Without an import request, no slot is placed.
     */
    public ContinentGenerator(long seed, ContinentParams p) { this(seed, p, null); }

    public ContinentGenerator(long seed, ContinentParams p, @Nullable ImportSlot.Request request) {
        this.seed = seed;
        this.params = p;
        // The world is a square of WORLD_SIZE centred on WORLD_CENTER_X/Z.
        double half = p.get(P.WORLD_SIZE) / 2, ox = p.get(P.WORLD_CENTER_X), oz = p.get(P.WORLD_CENTER_Z);
        minX = ox - half;
        maxX = ox + half;
        minZ = oz - half;
        maxZ = oz + half;
        inlandLevel = p.get(P.INLAND_LEVEL);
        inlandVariation = p.get(P.INLAND_VARIATION);

        // Continents: scattered around the central sea, kept apart by the gap.
        List<double[]> placed = new ArrayList<>();   // x, z, size, reach, hash
        double radius = p.get(P.CONTINENT_RADIUS), gap = p.get(P.CONTINENT_GAP), clear = p.get(P.SPAWN_CLEARANCE);
        // At most 2000 candidates are tried, so fewer than CONTINENTS continents can result.
        for (int k = 0; k < 2000 && placed.size() < p.getInt(P.CONTINENTS); k++) {
            long h = Hash.hash(seed, SALT_CONT, k, 0);
            double s = radius * (0.8 + 0.4 * Hash.unit(h, 0));
            // The outline factor stays at or below BASE + HARMONICS + COAST_NOISE, and detail adds
            // less than DETAIL. For s = 1000 that gives r = 1000 * 1.06 + 60 = 1120.
            double r = s * (BASE + HARMONICS + COAST_NOISE) + DETAIL;
            // The centre must clear the spawn clearance by the full reach and stay within half -
            // 0.6s of the world centre. A candidate is skipped when no distance is left between
            // those limits.
            double lo = clear + r, hi = half - 0.6 * s;
            if (hi < lo) continue;
            double a = 2 * Math.PI * Hash.unit(h, 1), d = lo + (hi - lo) * Hash.unit(h, 2);
            double x = ox + d * StrictMath.cos(a), z = oz + d * StrictMath.sin(a);
            boolean fits = true;
            // Two continents must be apart by at least the sum of their reaches plus the gap, so
            // outlines never come closer than the gap.
            for (double[] q : placed) fits &= Math.hypot(q[0] - x, q[1] - z) >= r + q[3] + gap;
            if (fits) placed.add(new double[]{x, z, s, r, h});
        }
        int n = placed.size();
        cx = new double[n];
        cz = new double[n];
        size = new double[n];
        reach = new double[n];
        harmonics = new double[n][8];
        int north = -1, south = -1;
        for (int i = 0; i < n; i++) {
            double[] q = placed.get(i);
            cx[i] = q[0];
            cz[i] = q[1];
            size[i] = q[2];
            reach[i] = q[3];
            for (int k = 0; k < 4; k++) {
                // The amplitudes 0.4, 0.3, 0.2 and 0.1 times HARMONICS add up to HARMONICS, which
                // keeps the outline factor within BASE ± HARMONICS.
                double amp = HARMONICS * (0.4 - 0.1 * k), ph = 2 * Math.PI * Hash.unit((long) q[4], 3 + k);
                harmonics[i][2 * k] = amp * StrictMath.cos(ph);
                harmonics[i][2 * k + 1] = amp * StrictMath.sin(ph);
            }
            // North means the smallest z; on a tie the first continent is kept.
            if (north < 0 || cz[i] < cz[north]) north = i;
            if (south < 0 || cz[i] > cz[south]) south = i;
        }
        winterId = p.getInt(P.WINTER_CONTINENT) == 1 ? north : -1;
        // When the southernmost continent is also the winter one, as with a single continent,
        // there is no desert continent.
        desertId = p.getInt(P.DESERT_CONTINENT) == 1 && south != winterId ? south : -1;
        List<Continent> list = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // coreRadius is the matching lower bound: for s = 1000 it is 1000 * 0.5 - 60 = 440.
            list.add(new Continent(i, cx[i], cz[i], reach[i],
                    size[i] * (BASE - HARMONICS - COAST_NOISE) - DETAIL, i == winterId, i == desertId));
        }
        continents = List.copyOf(list);

        double peakMax = p.get(P.ISLAND_PEAK_MAX);
        // The spawn island at the world centre.
        double spawnR = p.get(P.SPAWN_ISLAND_RADIUS);
        // A spawn radius of 0 or less means no spawn island.
        spawn = spawnR > 0 ? add(new Island(ox, oz, spawnR, IslandType.SPAWN), peakMax * 0.8, seed, false) : null;

        // The storm island: far from the spawn, out in open sea with room for its storm.
        StormIsland st = null;
        double landR = p.get(P.STORM_ISLAND_RADIUS);
        if (landR > 0) {
            // The land radius plus this reach is the room the storm needs.
            double stormReach = p.get(P.STORM_REEF_WIDTH) + p.get(P.STORM_RING_WIDTH) + StormIsland.APPROACH;
            double need = landR + stormReach;
            for (int k = 0; k < 4000 && st == null; k++) {
                long h = Hash.hash(seed, SALT_SPECIAL, k, 1);
                double x = minX + (maxX - minX) * Hash.unit(h, 0), z = minZ + (maxZ - minZ) * Hash.unit(h, 1);
                // winterCoastDistance needs winterId, which is already set at this point. A
                // candidate is rejected if it is near the spawn, short of open sea, or within
                // reach of the icy sea.
                if (Math.hypot(x - ox, z - oz) < p.get(P.STORM_SPAWN_DISTANCE)
                        || !openSea(x, z, need + 400) || winterCoastDistance(x, z) < need + ICY_END) continue;
                Island is = add(new Island(x, z, landR, IslandType.STORM), peakMax * 0.9, h, true);
                st = new StormIsland(seed, is, p.get(P.STORM_REEF_WIDTH), p.get(P.STORM_RING_WIDTH));
            }
        }
        storm = st;

        // The tepui: a round island, its mesa and height from the hash.
        Tepui tp = null;
        if (p.getInt(P.TEPUI) == 1) {
            for (int k = 0; k < 4000 && tp == null; k++) {
                long h = Hash.hash(seed, SALT_SPECIAL, k, 2);
                // Rejected tries draw a new radius together with a new position.
                double r = 320 + 80 * Hash.unit(h, 2);
                double x = minX + (maxX - minX) * Hash.unit(h, 0), z = minZ + (maxZ - minZ) * Hash.unit(h, 1);
                if (Math.hypot(x - ox, z - oz) < 2500 || !openSea(x, z, r + 800) || !free(x, z, r, 600)) continue;
                add(new Island(x, z, r, IslandType.TEPUI), peakMax, h, true);
                // The mesa radius is 0.62 times the island radius, and the height is 70 plus a
                // hashed share of 30.
                tp = new Tepui(seed, x, z, r, 0.62 * r, 70 + 30 * Hash.unit(h, 3));
            }
        }
        tepui = tp;

        // The cursed island.
        Island cu = null;
        // Always tried, with no parameter to switch it off, and it stays null if none of the 4000
        // candidates fits.
        for (int k = 0; k < 4000 && cu == null; k++) {
            long h = Hash.hash(seed, SALT_SPECIAL, k, 3);
            double r = 110 + 50 * Hash.unit(h, 2);
            double x = minX + (maxX - minX) * Hash.unit(h, 0), z = minZ + (maxZ - minZ) * Hash.unit(h, 1);
            if (Math.hypot(x - ox, z - oz) < 2500 || !openSea(x, z, r + 600) || !free(x, z, r, 600)) continue;
            cu = add(new Island(x, z, r, IslandType.CURSED), peakMax * 0.7, h, false);
        }
        cursed = cu;

        // Island groups: a main island and up to four smaller ones around it.
        for (int g = 0; g < p.getInt(P.ISLAND_GROUPS); g++) {
            // Up to 40 centres per group; the first that fits becomes the main island. A group
            // with no fitting centre is dropped.
            for (int k = 0; k < 40; k++) {
                long h = Hash.hash(seed, SALT_GROUP, g, k);
                // Centres are kept at least 600 blocks inside every world edge.
                double gx = minX + 600 + (maxX - minX - 1200) * Hash.unit(h, 0);
                double gz = minZ + 600 + (maxZ - minZ - 1200) * Hash.unit(h, 1);
                double mainR = 90 + 170 * Hash.unit(h, 2);
                if (!openSea(gx, gz, 1100) || !free(gx, gz, mainR, 400)) continue;
                add(new Island(gx, gz, mainR, Hash.unit(h, 3) < 0.12 ? IslandType.MUSHROOM : IslandType.ORDINARY),
                        peakMax * (0.55 + 0.45 * Hash.unit(h, 4)), h, false);
                // Adds 0 to 4 smaller islands.
                int more = (int) (5 * Hash.unit(h, 5));
                for (int m = 0; m < more; m++) {
                    // Hashed from the group hash, so each group's satellites follow its own draw;
                    // a satellite that does not fit is simply left out.
                    long s = Hash.hash(seed, SALT_ISLE, h, m);
                    double r = 40 + 110 * Hash.unit(s, 0), a = 2 * Math.PI * Hash.unit(s, 1);
                    // The satellite sits at least 80 blocks beyond both radii, plus up to 300
                    // more.
                    double off = mainR + r + 80 + 300 * Hash.unit(s, 2);
                    double x = gx + off * StrictMath.cos(a), z = gz + off * StrictMath.sin(a);
                    if (!openSea(x, z, r * 1.2 + 500) || !free(x, z, r, 80)) continue;
                    add(new Island(x, z, r, IslandType.ORDINARY), peakMax * (0.4 + 0.5 * Hash.unit(s, 3)), s, false);
                }
                break;
            }
        }

        // Runs after every island is placed, so the slot can avoid special islands and remove
        // ordinary ones.
        slot = request == null ? null : importSlot(request);

        // Buckets of CELL blocks, each listing the islands whose slope reaches into it.
        gridX = minX - 2 * CELL;
        gridZ = minZ - 2 * CELL;
        gridW = (int) Math.ceil((maxX - minX) / CELL) + 4;
        gridH = (int) Math.ceil((maxZ - minZ) / CELL) + 4;
        List<List<Isle>> cells = new ArrayList<>();
        for (int i = 0; i < gridW * gridH; i++) cells.add(new ArrayList<>());
        for (Isle is : isles) {
            double far = is.maxR + ISLAND_SLOPE;
            // Covers the box of maxR + ISLAND_SLOPE, the farthest point at which rawIslands or
            // sample looks at an island; indices are clamped to the grid.
            int i0 = Math.max(0, (int) Math.floor((is.x - far - gridX) / CELL)), i1 = Math.min(gridW - 1, (int) Math.floor((is.x + far - gridX) / CELL));
            int j0 = Math.max(0, (int) Math.floor((is.z - far - gridZ) / CELL)), j1 = Math.min(gridH - 1, (int) Math.floor((is.z + far - gridZ) / CELL));
            for (int j = j0; j <= j1; j++) for (int i = i0; i <= i1; i++) cells.get(j * gridW + i).add(is);
        }
        buckets = new Isle[gridW * gridH][];
        for (int i = 0; i < buckets.length; i++) buckets[i] = cells.get(i).isEmpty() ? EMPTY : cells.get(i).toArray(EMPTY);
    }

    /**
     * Returns the island so placements can keep it.
     */
    private Island add(Island island, double peak, long h, boolean round) {
        isles.add(new Isle(island, peak, h, round));
        return island;
    }

    /** Inside the world with the margin, that far from any continent, out of winter and desert. */
    private boolean openSea(double x, double z, double margin) {
        // coast is capped at CAP, so a margin above CAP always fails; the winter and desert areas
        // count as closed.
        return x - margin >= minX && x + margin <= maxX && z - margin >= minZ && z + margin <= maxZ
                && coast(x, z) >= margin && winter(x, z) == 0 && desert(x, z) == 0;
    }

    /** Clear of every island by the gap (outlines taken at 1.2 radii) and of the storm's reach. */
    private boolean free(double x, double z, double r, double gap) {
        for (Isle is : isles) {
            // Both radii are scaled by 1.2 so the harmonic outlines are allowed for.
            if (Math.hypot(is.x - x, is.z - z) < 1.2 * (r + is.r) + gap) return false;
        }
        StormIsland st = storm;
        // Also keeps 1.3 times the radius beyond the storm's reach plus 200.
        return st == null || Math.hypot(st.x() - x, st.z() - z) - 1.3 * r - st.landRadius() > st.reach() + 200;
    }

    /** The first chunk-aligned rectangle from the world centre outward that is open sea; islands around it are removed. */
    private @Nullable ImportSlot importSlot(ImportSlot.Request q) {
        double c = q.clearance();
        double ox = (minX + maxX) / 2, oz = (minZ + maxZ) / 2;
        List<int[]> candidates = new ArrayList<>();
        // Corners are stepped 256 blocks apart and snapped down to a multiple of 16: x = -1000
        // gives floor(-62.5) * 16 = -1008.
        for (double x = minX; x + q.width() <= maxX; x += 256) {
            for (double z = minZ; z + q.depth() <= maxZ; z += 256) {
                candidates.add(new int[]{(int) Math.floor(x / 16) * 16, (int) Math.floor(z / 16) * 16});
            }
        }
        // Nearest slot centre first; the sort is stable, so ties keep the scan order.
        candidates.sort(Comparator.comparingDouble(a -> Math.hypot(a[0] + q.width() / 2.0 - ox, a[1] + q.depth() / 2.0 - oz)));
        for (int[] a : candidates) {
            ImportSlot s = new ImportSlot(a[0], a[1], q.width(), q.depth(), c,
                    coast(a[0] + q.width() / 2.0, a[1] + q.depth() / 2.0));
            if (fits(s)) {
                // Removed before the buckets are built, so removed islands never show up in
                // queries.
                isles.removeIf(is -> (is.island.type() == IslandType.ORDINARY || is.island.type() == IslandType.MUSHROOM)
                        && s.distance(is.x, is.z) < 1.3 * is.r + c + 150);
                return s;
            }
        }
        return null;
    }

    private boolean fits(ImportSlot s) {
        double c = s.clearance();
        for (Isle is : isles) {
            // Ordinary and mushroom islands are skipped, since a slot that fits removes them.
            // Special islands need 300 blocks past the clearance, and the storm island needs its
            // reach as well.
            if (is.island.type() == IslandType.ORDINARY || is.island.type() == IslandType.MUSHROOM) continue;
            double keep = is.island.type() == IslandType.STORM && storm != null ? storm.reach() : 0;
            if (s.distance(is.x, is.z) < 1.3 * is.r + keep + c + 300) return false;
        }
        // Probes over the rectangle grown by the clearance.
        for (int i = 0; i <= 5; i++) {
            for (int j = 0; j <= 5; j++) {
                double x = s.minX() - c + (s.width() + 2 * c) * i / 5, z = s.minZ() - c + (s.depth() + 2 * c) * j / 5;
                if (!openSea(x, z, 300)) return false;
            }
        }
        return true;
    }

    /** Signed distance to continent i's coast: its outline radius in this direction, roughened by noise. */
    private double continentDistance(int i, double x, double z) {
        double dx = x - cx[i], dz = z - cz[i], dist = Math.sqrt(dx * dx + dz * dz);
        double c1 = dist > 0 ? dx / dist : 1, s1 = dist > 0 ? dz / dist : 0, c = c1, s = s1, f = BASE;
        double[] h = harmonics[i];
        // cos/sin of 2θ..5θ by rotation, no trigonometry per call
        for (int k = 0; k < 8; k += 2) {
            // Each pass rotates the angle by θ, so the first pass yields 2θ and the fourth 5θ.
            double nc = c * c1 - s * s1;
            s = s * c1 + c * s1;
            c = nc;
            f += h[k] * c + h[k + 1] * s;
        }
        // Coast noise is sampled at a 700-block scale and proportional to the size; detail is
        // sampled at a 170-block scale and adds or removes up to DETAIL blocks.
        double r = size[i] * (f + COAST_NOISE * noise(seed, SALT_COAST + i, x / 700, z / 700))
                + DETAIL * noise(seed, SALT_DETAIL + i, x / 170, z / 170);
        return dist - r;
    }

    /** The nearest continent's signed coast distance, capped at CAP. */
    private double coast(double x, double z) {
        // With no continents, or none within CAP, the result is CAP.
        double best = CAP;
        for (int i = 0; i < cx.length; i++) {
            double dx = x - cx[i], dz = z - cz[i];
            // dist - reach never exceeds the true coast distance, so a continent is skipped when
            // it cannot beat the current best.
            if (Math.sqrt(dx * dx + dz * dz) - reach[i] >= best) continue;
            best = Math.min(best, continentDistance(i, x, z));
        }
        return best;
    }

    /** Continentalness from the coast distance: -0.11 at the coast, down to -0.8 at sea, up to level + variation inland. */
    private double raw(double d, double x, double z) {
        if (d >= 0) {
            // For d = 900: s = 0.5, s(2 - s) = 0.75, giving -0.11 - 0.5175 = -0.6275. From d =
            // 1800 on, it stays at -0.8.
            double s = Math.min(1, d / SEA_SLOPE);
            return -0.11 - 0.69 * s * (2 - s);
        }
        double t = Weather.smooth(-d / INLAND_RAMP);
        // v blends two noise layers, 900 and 260 blocks wide, mapped from [-1, 1) to [0, 1).
        double v = 0.5 + 0.5 * (0.65 * noise(seed, SALT_INLAND, x / 900, z / 900)
                + 0.35 * noise(seed, SALT_INLAND + 1, x / 260, z / 260));
        return -0.11 + t * (inlandLevel + 0.11 + inlandVariation * v);
    }

    private Isle[] cell(double x, double z) {
        // Outside the grid no island is listed, so rawIslands returns -1.2 there.
        int i = (int) Math.floor((x - gridX) / CELL), j = (int) Math.floor((z - gridZ) / CELL);
        return i < 0 || j < 0 || i >= gridW || j >= gridH ? EMPTY : buckets[j * gridW + i];
    }

    /** Continent shape in [-0.8, inland_level + inland_variation]. */
    public double rawContinents(double x, double z) { return raw(coast(x, z), x, z); }

    /** Island shape in [-1.2, island_peak_max]: -0.11 at an island's coast, its peak inland. */
    public double rawIslands(double x, double z) {
        // -1.2 is returned when no island is in reach.
        double best = -1.2;
        for (Isle is : cell(x, z)) {
            double dx = x - is.x, dz = z - is.z, far = is.maxR + ISLAND_SLOPE;
            if (dx * dx + dz * dz >= far * far) continue;
            double e = is.distance(seed, x, z), v;
            if (e < 0) {
                // Inland depth is measured in units of 0.7 times the nominal radius.
                v = -0.11 + (is.peak + 0.11) * Weather.smooth(-e / (0.7 * is.r));
            } else {
                double s = Math.min(1, e / ISLAND_SLOPE);
                // The same ease as the sea side of raw, falling from -0.11 to -1.2 at
                // ISLAND_SLOPE.
                v = -0.11 - 1.09 * s * (2 - s);
            }
            // Where slopes overlap, the higher island wins.
            best = Math.max(best, v);
        }
        return best;
    }

    public Sample sample(double x, double z) {
        // The same pruned search as coast, also recording the id; the id stays -1 when every
        // continent is at or beyond CAP.
        double best = CAP;
        int id = -1;
        for (int i = 0; i < cx.length; i++) {
            double dx = x - cx[i], dz = z - cz[i];
            if (Math.sqrt(dx * dx + dz * dz) - reach[i] >= best) continue;
            double d = continentDistance(i, x, z);
            if (d < best) {
                best = d;
                id = i;
            }
        }
        Isle near = null;
        double e = Double.POSITIVE_INFINITY;
        for (Isle is : cell(x, z)) {
            double dx = x - is.x, dz = z - is.z;
            // dist - maxR bounds the outline distance from below, so an island is skipped when it
            // cannot beat the current best or ISLAND_NEAR.
            if (Math.sqrt(dx * dx + dz * dz) - is.maxR >= Math.min(e, ISLAND_NEAR)) continue;
            double ei = is.distance(seed, x, z);
            if (ei < e && ei < ISLAND_NEAR) {
                e = ei;
                near = is;
            }
        }
        Zone zone;
        // Continent land wins over islands. For best = -300 the zone is LOWLAND; for -20 it is
        // BEACH; for -700 it is MIDLAND.
        if (best < 0) zone = best > -BEACH ? Zone.BEACH : best < -MIDLAND ? Zone.MIDLAND : Zone.LOWLAND;
        else if (near != null && e < 0) {
            // All land of a mushroom island is MUSHROOM_LAND; other islands are beach within 16
            // blocks of their coast.
            zone = near.island.type() == IslandType.MUSHROOM ? Zone.MUSHROOM_LAND
                    : e > -ISLAND_BEACH ? Zone.ISLAND_BEACH : Zone.ISLAND_LAND;
        } else if (near != null && e < SHALLOWS) zone = Zone.ISLAND_SHALLOWS;
        else zone = best >= DEEP ? Zone.DEEP_OCEAN : Zone.OCEAN;
        // islandDistance is infinite when no island is within ISLAND_NEAR.
        return new Sample(zone, near == null ? null : near.island, id, best, e, raw(best, x, z));
    }

    /** The sample the world map paints from. */
    public Sample mapSample(double x, double z) { return sample(x, z); }

    public long seed() { return seed; }

    public ContinentParams params() { return params; }

    /** Indexed by continent id. */
    public List<Continent> continents() { return continents; }

    public int winterContinent() { return winterId; }

    public int desertContinent() { return desertId; }

    /** Signed distance to the winter continent's coast, negative inland. */
    public double winterCoastDistance(double x, double z) {
        // Without a winter continent the result is CAP, which lies beyond ICY_END.
        return winterId < 0 ? CAP : continentDistance(winterId, x, z);
    }

    public double desertCoastDistance(double x, double z) {
        return desertId < 0 ? CAP : continentDistance(desertId, x, z);
    }

    /** Winter 0..1: full on the winter continent and its icy sea, fading out further from the coast. */
    public double winter(double x, double z) {
        // The reach bound skips the noisy distance when the column cannot be within ICY_END.
        if (winterId < 0 || Math.hypot(x - cx[winterId], z - cz[winterId]) - reach[winterId] >= ICY_END) return 0;
        return winter(x, z, continentDistance(winterId, x, z));
    }

    /** As {@link #winter(double, double)} with the winter coast distance already known. */
    public double winter(double x, double z, double coastDist) {
        if (winterId < 0 || coastDist >= ICY_END) return 0;
        // Full from inland out to 800 blocks offshore, then easing to 0 at 1200.
        return coastDist <= ICY_FULL ? 1 : 1 - Weather.smooth((coastDist - ICY_FULL) / (ICY_END - ICY_FULL));
    }

    /** Desert 0..1: full from just inside the desert continent's coast, fading out over its shore waters. */
    public double desert(double x, double z) {
        if (desertId < 0 || Math.hypot(x - cx[desertId], z - cz[desertId]) - reach[desertId] >= DESERT_OUT) return 0;
        double d = continentDistance(desertId, x, z);
        // The ramp runs from 30 blocks inland to 250 blocks offshore, a span of 280.
        return 1 - Weather.smooth((d - DESERT_IN) / (DESERT_OUT - DESERT_IN));
    }

    /** Temperate weight 0..1 around the import slot. */
    public double importClimate(double x, double z) {
        ImportSlot s = slot;
        // Full within the clearance, then easing out over IMPORT_FADE; 0 when there is no slot.
        return s == null ? 0 : 1 - Weather.smooth((s.distance(x, z) - s.clearance()) / IMPORT_FADE);
    }

    public @Nullable Island spawnIsland() { return spawn; }

    public @Nullable Island cursedIsland() { return cursed; }

    public double cursedLandRadius() { return cursed == null ? 0 : cursed.radius(); }

    /** On the cursed island or its shallows. */
    public boolean nearCursedIsland(Sample s) {
        // Record equality matches the island by value.
        return cursed != null && cursed.equals(s.island()) && s.islandDistance() < SHALLOWS;
    }

    /** On the cursed island's land. */
    public boolean onCursedIsland(Sample s) {
        return cursed != null && cursed.equals(s.island()) && s.zone().isIslandLand();
    }

    /** The island whose centre is nearest within maxDist; storm, tepui and cursed islands only if special. */
    public @Nullable Island nearestIsland(double x, double z, double maxDist, boolean special) {
        Island best = null;
        double bd = maxDist;
        for (Isle is : isles) {
            IslandType t = is.island.type();
            if (!special && (t == IslandType.STORM || t == IslandType.TEPUI || t == IslandType.CURSED)) continue;
            double d = Math.hypot(is.x - x, is.z - z);
            if (d <= bd) {
                bd = d;
                best = is.island;
            }
        }
        return best;
    }

    /** Islands whose centres lie in the box. */
    public List<Island> islandsInArea(double minX, double minZ, double maxX, double maxZ) {
        List<Island> out = new ArrayList<>();
        for (Isle is : isles) {
            if (is.x >= minX && is.x <= maxX && is.z >= minZ && is.z <= maxZ) out.add(is.island);
        }
        return out;
    }

    public @Nullable StormIsland storm() { return storm; }

    /** Blocks beyond the storm island's land radius (negative on it); infinite without one. */
    public double stormDistance(double x, double z) {
        StormIsland s = storm;
        // Measured to a circle of the land radius, ignoring any outline.
        return s == null ? Double.POSITIVE_INFINITY : Math.hypot(x - s.x(), z - s.z()) - s.landRadius();
    }

    public @Nullable Tepui tepui() { return tepui; }

    public @Nullable ImportSlot importSlot() { return slot; }

    public double worldMinX() { return minX; }

    public double worldMaxX() { return maxX; }

    public double worldMinZ() { return minZ; }

    public double worldMaxZ() { return maxZ; }

    /** The largest continent distance a sample reports. */
    public double continentDistanceCap() { return CAP; }

    /** 2D value noise in [-1, 1) with a smooth fade, one lattice point per unit. */
    static double noise(long seed, long salt, double x, double z) {
        // The four lattice corners of the cell are hashed and blended with smoothstep weights, so
        // the same inputs always give the same value.
        double fx = Math.floor(x), fz = Math.floor(z);
        long ix = (long) fx, iz = (long) fz;
        double tx = x - fx, tz = z - fz;
        // 3t² - 2t³ makes the slope zero at the lattice lines, so cells join without creases.
        tx = tx * tx * (3 - 2 * tx);
        tz = tz * tz * (3 - 2 * tz);
        double a = Hash.unit(Hash.hash(seed, salt, ix, iz), 0), b = Hash.unit(Hash.hash(seed, salt, ix + 1, iz), 0);
        double c = Hash.unit(Hash.hash(seed, salt, ix, iz + 1), 0), d = Hash.unit(Hash.hash(seed, salt, ix + 1, iz + 1), 0);
        double top = a + (b - a) * tx, bottom = c + (d - c) * tx;
        return 2 * (top + (bottom - top) * tz) - 1;
    }
}
