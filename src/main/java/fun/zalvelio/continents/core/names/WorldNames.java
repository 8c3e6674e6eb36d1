/*
 * Names a world once, all in the constructor. It clusters the generator's islands into groups and
 * gives each group and each continent a fresh seed-derived name. It then lays out the central sea,
 * one sea per angular gap between continents, and four edge oceans, putting each label where the
 * open water is widest. All names share one used set, and fresh() hashes on that set's size, so
 * the order groups, continents, seas decides every name. Reordering those steps renames everything
 * for the same seed. After construction the lists are only read, through the getters and seaAt.
 */
package fun.zalvelio.continents.core.names;

import fun.zalvelio.continents.core.ContinentGenerator;
import fun.zalvelio.continents.core.ContinentGenerator.Island;
import fun.zalvelio.continents.core.ContinentGenerator.IslandType;
import fun.zalvelio.continents.core.noise.Hash;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

/**
 * The names of a world: island groups (islands clustered around the largest one), continents and
 * seas. The seas are the central sea around the spawn, one sea per gap between neighbouring
 * continents (by angle around the world centre) and four oceans along the world's edges. Names are
 * drawn from the seed, all distinct; group, continent and sea keys live in separate namespaces.
 */
public final class WorldNames {

    /** An island group; the first island is the main (largest) one, at the group's centre. */
    public record Group(long key, String name, String label, double x, double z, double radius, List<Island> islands) {}

    /** A sea or, with {@code ocean}, an ocean at the world's edge; x, z and radius place its label. */
    public record Sea(int id, String name, String label, double x, double z, double radius, boolean ocean) {}

    /**
     * Keys carry their namespace in the top four bits: 1, 2 or 3 shifted to bit 60, for groups,
     * continents and seas. Keys of different kinds therefore differ as long as the low part stays
     * below bit 60.
     */
    private static final long GROUPS = 1L << 60, CONTINENTS = 2L << 60, SEAS = 3L << 60, SALT = 0x4A3E;
    /** Sea between two islands' coasts that still joins them into one group. */
    private static final double JOIN = 420;
    private static final String[] ONSETS = {"Ал", "Бер", "Вар", "Гел", "Дор", "Ел", "Жар", "Зар", "Ир", "Кар", "Лан",
            "Мир", "Нор", "Ол", "Пер", "Рав", "Сел", "Тар", "Ур", "Фер", "Хол", "Яр", "Вес", "Дан", "Кор", "Лис"};
    private static final String[] VOWELS = {"а", "е", "и", "о", "у"};
    private static final String[] CODAS = {"н", "р", "л", "в", "с", "д", "м", "т"};
    private static final String[] ISLE_ENDS = {"а", "ея", "ор", "ин", "ис", ""};
    private static final String[] OCEANS = {"Северный океан", "Южный океан", "Западный океан", "Восточный океан"};

    private final long seed;
    private final ContinentGenerator gen;
    /**
     * Every name handed out so far. It starts with the spawn island's name so that no generated
     * name can repeat it.
     */
    private final Set<String> used = new HashSet<>();
    private final List<Group> groups = new ArrayList<>();
    private final Map<Island, Group> byIsland = new HashMap<>();
    private final List<String> continents = new ArrayList<>();
    private final List<Sea> seas = new ArrayList<>();
    /**
     * World bounds and centre (ox, oz). band is the width of the edge oceans and central the
     * radius of the central sea; both are fixed in the constructor and reused by seaAt.
     */
    private final double ox, oz, minX, minZ, maxX, maxZ, band, central;
    /** Continent angles around the centre, ascending; sector k runs from angles[k] to angles[k + 1]. */
    private final double[] angles;

    public WorldNames(ContinentGenerator gen, String spawnIslandName) {
        this.gen = gen;
        this.seed = gen.seed();
        used.add(spawnIslandName);
        minX = gen.worldMinX();
        minZ = gen.worldMinZ();
        maxX = gen.worldMaxX();
        maxZ = gen.worldMaxZ();
        ox = (minX + maxX) / 2;
        oz = (minZ + maxZ) / 2;

        // Groups: each island joins the nearest larger ordinary group within reach, or starts one.
        List<Island> all = new ArrayList<>(gen.islandsInArea(minX - 1e5, minZ - 1e5, maxX + 1e5, maxZ + 1e5));
        // Largest first, so the first island of every group is its largest, and an island only
        // ever joins a group led by one at least as large.
        all.sort(Comparator.comparingDouble(Island::radius).reversed());
        List<List<Island>> members = new ArrayList<>();
        for (Island is : all) {
            List<Island> best = null;
            // Only gaps below JOIN count. Starting at JOIN and lowering it on each hit keeps the
            // nearest qualifying group.
            double gap = JOIN;
            // Only ORDINARY and MUSHROOM islands join, and only groups whose main island is one of
            // those too. Any other island always starts a group of its own, and nothing ever joins
            // it.
            if (ordinary(is)) {
                for (List<Island> m : members) {
                    Island main = m.get(0);
                    // The gap is coast to coast and measured to the group's main island only, not
                    // to its other members. Example: a main island of radius 200 at (0, 0) and an
                    // island of radius 100 at (700, 0) leave 700 - 200 - 100 = 400. That is under
                    // 420, so the island joins.
                    double g = Math.hypot(main.x() - is.x(), main.z() - is.z()) - main.radius() - is.radius();
                    if (ordinary(main) && g < gap) {
                        gap = g;
                        best = m;
                    }
                }
            }
            // With no group in reach, the island starts a new group and becomes its main island.
            if (best == null) members.add(best = new ArrayList<>());
            best.add(is);
        }
        for (List<Island> m : members) {
            Island main = m.get(0);
            double radius = 0;
            // The group radius is measured from the main island's centre and reaches the far coast
            // of the farthest member. A lone island's group gets the island's own radius.
            for (Island is : m) radius = Math.max(radius, Math.hypot(is.x() - main.x(), is.z() - main.z()) + is.radius());
            // The spawn group keeps the given name. Every other group gets a fresh stem plus an
            // ending picked from that stem, so the same stem always gets the same ending.
            String name = main.type() == IslandType.SPAWN ? spawnIslandName : fresh(s -> s + ISLE_ENDS[pick(s, ISLE_ENDS.length)]);
            // >>> binds tighter than |, so the hash is shifted down four bits first and the
            // namespace fills the freed top bits. The hash uses seed 0 and the rounded main-island
            // position, so the key depends on where the group is, not on its name.
            long key = GROUPS | Hash.hash(0, SALT, Math.round(main.x()), Math.round(main.z())) >>> 4;
            Group g = new Group(key, name, groupLabel(main, m.size()), main.x(), main.z(), radius, List.copyOf(m));
            groups.add(g);
            for (Island is : m) byIsland.put(is, g);
        }

        // One fresh name per continent, stored at the continent's id; continent(id) reads it back.
        for (int i = 0; i < gen.continents().size(); i++) continents.add(fresh(s -> s + "ия"));

        // Seas: the central one, one per gap between continents, then the oceans.
        band = 0.12 * (maxX - minX);
        // This is the centre's distance to the nearest continent coast, clamped to 0 when the
        // centre lies on land. The central sea can therefore have radius zero.
        central = Math.max(0, gen.sample(ox, oz).continentDistance());
        // The central sea is always id 0. Its label sits toward lower z, 0.45 of the central
        // radius from the centre.
        seas.add(new Sea(0, "Срединное море", "море", ox, oz - 0.45 * central, 0.5 * central, false));
        // Bearings of the continents from the world centre, in radians, sorted ascending within -π
        // to π. Sector k lies between continent k and the next one round.
        angles = gen.continents().stream().mapToDouble(c -> Math.atan2(c.z() - oz, c.x() - ox)).sorted().toArray();
        // Even with no continents there is one sector sea, so seas.get(1) in seaAt always exists.
        int sectors = Math.max(1, angles.length);
        double outer = (maxX - minX) / 2 - band;
        for (int k = 0; k < sectors; k++) {
            // Each sea's label lies along the mid-angle of its sector. The last sector wraps
            // through ±π, so 2π is added to its far angle. With angles -2 and 1 the sectors aim at
            // -0.5 and (1 - 2 + 2π) / 2 ≈ 2.64. With fewer than two continents the single sea
            // faces angle 0, along +x.
            double a = angles.length < 2 ? 0 : k + 1 < angles.length ? (angles[k] + angles[k + 1]) / 2
                    : (angles[k] + angles[0] + 2 * Math.PI) / 2;
            // The search runs from the central sea's rim out to where the edge oceans begin. When
            // the rim already lies beyond that point, only the rim is sampled.
            double[] at = widest(ox, oz, Math.cos(a), Math.sin(a), central, Math.max(central, outer));
            seas.add(new Sea(seas.size(), fresh(s -> s + "ское море"), "море", at[0], at[1], at[2], false));
        }
        // Each row is a start point and a direction: a line down the middle of the band along the
        // low-z, high-z, low-x and high-x edges. This is the same order as seaAt's edge test and
        // as OCEANS.
        double[][] sides = {{minX, minZ + band / 2, 1, 0}, {minX, maxZ - band / 2, 1, 0},
                {minX + band / 2, minZ, 0, 1}, {maxX - band / 2, minZ, 0, 1}};
        for (int k = 0; k < 4; k++) {
            double[] s = sides[k];
            double[] at = widest(s[0], s[1], s[2], s[3], band, (maxX - minX) - band);
            // Oceans are added last and in side order, and seaAt finds them as the last four seas.
            // Nothing may be appended after them. Each ocean's label radius is fixed at half the
            // band, whatever widest measured.
            seas.add(new Sea(seas.size(), OCEANS[k], "океан", at[0], at[1], band / 2, true));
        }
    }

    public List<Group> groups() { return groups; }

    /** The group holding the island (the same instance as in {@link #groups()}), or null. */
    public @Nullable Group group(Island island) { return byIsland.get(island); }

    /**
     * Returns null for an id outside the continent list instead of throwing.
     */
    public @Nullable String continent(int id) {
        return id >= 0 && id < continents.size() ? continents.get(id) : null;
    }

    public List<Sea> seas() { return seas; }

    /** The sea or ocean a point lies in; null outside the world. */
    public @Nullable Sea seaAt(double x, double z) {
        // A point outside the world bounds has no sea.
        if (x < minX || x > maxX || z < minZ || z > maxZ) return null;
        // Distances to the low-z, high-z, low-x and high-x edges. The nearest edge wins, and on a
        // tie the earlier one does.
        double[] edge = {z - minZ, maxZ - z, x - minX, maxX - x};
        int side = 0;
        for (int k = 1; k < 4; k++) if (edge[k] < edge[side]) side = k;
        // Within band of its nearest edge, a point is in that edge's ocean. This test comes before
        // the central sea and the sectors.
        if (edge[side] < band) return seas.get(seas.size() - 4 + side);
        if (Math.hypot(x - ox, z - oz) < central) return seas.get(0);
        // With fewer than two continents there is only one sector sea.
        if (angles.length < 2) return seas.get(1);
        double a = Math.atan2(z - oz, x - ox);
        int k = Arrays.binarySearch(angles, a);
        // A miss returns -(insertion point) - 1, so -k - 2 is the index of the last angle below a.
        // An angle below every entry gives -1, which wraps to the last sector. With angles -2 and
        // 1: a = 0 gives sector 0, seas.get(1); a = 2 and a = -3 both give sector 1, seas.get(2).
        k = k >= 0 ? k : -k - 2;
        return seas.get(1 + (k < 0 ? angles.length - 1 : k));
    }

    /**
     * A non-negative id stays in the low bits, under the continent namespace.
     */
    public static long continentKey(int id) { return CONTINENTS | id; }

    public static long seaKey(int id) { return SEAS | id; }

    public static String continentLabel(ContinentGenerator.Continent c) {
        return c.winter() ? "зимний материк" : c.desert() ? "пустынный материк" : "материк";
    }

    private static boolean ordinary(Island is) {
        return is.type() == IslandType.ORDINARY || is.type() == IslandType.MUSHROOM;
    }

    private static String groupLabel(Island main, int count) {
        return switch (main.type()) {
            case SPAWN -> "остров спавна";
            case STORM -> "остров за штормовым пределом";
            case TEPUI -> "тепуи";
            case CURSED -> "проклятый остров";
            case MUSHROOM -> count == 1 ? "грибной остров" : "грибные острова";
            // An ordinary group's label follows its size: one island, two or three, or four and
            // more. A mushroom group's label only tells one island from several.
            case ORDINARY -> count == 1 ? "остров" : count < 4 ? "острова" : "архипелаг";
        };
    }

    /** A new name: a syllable stem from the seed, put in its form; never one given before. */
    private String fresh(UnaryOperator<String> form) {
        // Tries successive hashes k until a name is unused. The hash also takes used.size(), which
        // grows by one with each name given out, so every call draws from a new stream.
        for (int k = 0; ; k++) {
            long h = Hash.hash(seed, SALT, used.size(), k);
            // unit() stays below 1, so (int)(unit × length) always indexes inside the array.
            // Channels 0 to 2 pick the onset, vowel and coda.
            String stem = ONSETS[(int) (Hash.unit(h, 0) * ONSETS.length)] + VOWELS[(int) (Hash.unit(h, 1) * VOWELS.length)]
                    + CODAS[(int) (Hash.unit(h, 2) * CODAS.length)];
            // About three stems in ten get a second vowel-and-coda syllable, drawn from channels 4
            // and 5.
            if (Hash.unit(h, 3) < 0.3) stem += VOWELS[(int) (Hash.unit(h, 4) * VOWELS.length)] + CODAS[(int) (Hash.unit(h, 5) * CODAS.length)];
            String name = form.apply(stem);
            // Set.add both tests and records the name, so any name returned is already reserved.
            if (used.add(name)) return name;
        }
    }

    private int pick(String stem, int n) {
        // The result depends only on the seed and the stem's hashCode, so it repeats for the same
        // stem. It lies in [0, n).
        return (int) (Hash.unit(Hash.hash(seed, SALT + 1, stem.hashCode(), 0), 0) * n);
    }

    /**
     * The point on a ray between distances from and to that is farthest from any continent (up to
     * 3000 blocks, then nearer the middle wins): {x, z, that distance, at least 300}.
     */
    private double[] widest(double x, double z, double dx, double dz, double from, double to) {
        double[] best = null;
        double score = Double.NEGATIVE_INFINITY;
        // 25 evenly spaced samples, with both ends included.
        for (int k = 0; k <= 24; k++) {
            double d = from + (to - from) * k / 24, px = x + dx * d, pz = z + dz * d;
            // Distances beyond 3000 count as 3000. Past that every sample ties, and only the
            // centre penalty separates them.
            double c = Math.min(3000, gen.sample(px, pz).continentDistance());
            // The score is the capped distance minus 1% of the step for each sample away from the
            // middle sample 12. Over a span of 24000 the step is 1000, so an end sample loses 120
            // blocks. The strict > keeps the earlier sample on a tie.
            if (c - 0.01 * Math.abs(k - 12) * (to - from) / 24 > score) {
                score = c - 0.01 * Math.abs(k - 12) * (to - from) / 24;
                // The returned radius is the sample's capped coast distance, raised to at least
                // 300.
                best = new double[] {px, pz, Math.max(300, c)};
            }
        }
        return best;
    }
}
