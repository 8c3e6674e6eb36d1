/*
 * Holds one double per enum constant in an array indexed by the constant's ordinal. A static block
 * fills DEFAULTS from each constant's default, and of() builds any other instance from a map,
 * rejecting missing or out-of-range entries. Nothing writes the array after construction, so
 * instances never change after they are built. Equality and hashing compare the whole array.
 */
package fun.zalvelio.continents.core;

import java.util.Arrays;
import java.util.Map;

import javax.annotation.Nullable;

/** The generator's settings (a continent_settings preset): one value per {@link P}, each within its range. */
public final class ContinentParams {

    /** A parameter: its JSON key, default and inclusive range. Flags are 0 or 1. */
    public enum P {
        WORLD_SIZE("world_size", 24000, 4000, 200000),
        WORLD_CENTER_X("world_center_x", 0, -10_000_000, 10_000_000),
        WORLD_CENTER_Z("world_center_z", 0, -10_000_000, 10_000_000),
        /** How many continents are placed (fewer when they do not fit). */
        CONTINENTS("continents", 5, 0, 16),
        /** Typical continent radius, blocks. */
        CONTINENT_RADIUS("continent_radius", 2800, 500, 20000),
        /** Least sea between two continents' outlines, blocks. */
        CONTINENT_GAP("continent_gap", 1500, 200, 20000),
        /** Sea kept free of continents around the world centre, blocks. */
        SPAWN_CLEARANCE("spawn_clearance", 3000, 0, 50000),
        /** Continentalness reached inland, and the noise added on top of it. */
        INLAND_LEVEL("inland_level", 0.5, 0, 1.5),
        INLAND_VARIATION("inland_variation", 0.25, 0, 1),
        ISLAND_GROUPS("island_groups", 18, 0, 200),
        /** Highest island continentalness. */
        ISLAND_PEAK_MAX("island_peak_max", 0.6, 0, 1.5),
        /** 0 = no spawn island. */
        SPAWN_ISLAND_RADIUS("spawn_island_radius", 160, 0, 600),
        WINTER_CONTINENT("winter_continent", 1, 0, 1),
        DESERT_CONTINENT("desert_continent", 1, 0, 1),
        TEPUI("tepui", 1, 0, 1),
        /** 0 = no storm island. */
        STORM_ISLAND_RADIUS("storm_island_radius", 200, 0, 1000),
        STORM_SPAWN_DISTANCE("storm_spawn_distance", 6000, 0, 100000),
        STORM_REEF_WIDTH("storm_reef_width", 260, 50, 2000),
        STORM_RING_WIDTH("storm_ring_width", 300, 50, 2000);

        public final String key;
        /**
         * min and max are inclusive bounds enforced by of(); def only feeds DEFAULTS and is never
         * range-checked.
         */
        final double def, min, max;

        P(String key, double def, double min, double max) {
            this.key = key;
            this.def = def;
            this.min = min;
            this.max = max;
        }

        public static @Nullable P byKey(String key) {
            // Linear search over the constants; an unknown key yields null, so callers must check
            // before passing it to get or of.
            for (P p : values()) if (p.key.equals(key)) return p;
            return null;
        }
    }

    public static final ContinentParams DEFAULTS;

    static {
        // Index by ordinal, the same scheme get and of use, so the order of the constants only
        // matters for storage.
        double[] v = new double[P.values().length];
        for (P p : P.values()) v[p.ordinal()] = p.def;
        DEFAULTS = new ContinentParams(v);
    }

    private final double[] values;

    /**
     * The array is kept as given; both callers pass a freshly built array and no method hands it
     * out.
     */
    private ContinentParams(double[] values) { this.values = values; }

    /** Every parameter must be given and within its range (NaN is out of range). */
    public static ContinentParams of(Map<P, Double> map) {
        double[] v = new double[P.values().length];
        for (P p : P.values()) {
            Double d = map.get(p);
            if (d == null) throw new IllegalArgumentException("missing continent parameter " + p.key);
            // Written as a negated range test so NaN is rejected: every comparison with NaN is
            // false, so the condition becomes true and the call throws.
            if (!(d >= p.min && d <= p.max)) {
                throw new IllegalArgumentException(
                        "continent parameter " + p.key + " = " + d + " is outside " + p.min + ".." + p.max);
            }
            v[p.ordinal()] = d;
        }
        return new ContinentParams(v);
    }

    public double get(P p) { return values[p.ordinal()]; }

    /**
     * Math.round rounds half up, so 2.5 gives 3 and -2.5 gives -2.
     */
    public int getInt(P p) { return (int) Math.round(values[p.ordinal()]); }

    @Override
    public boolean equals(Object o) {
        // Arrays.equals on doubles compares bit patterns, so NaN equals NaN but 0.0 and -0.0
        // differ.
        return o instanceof ContinentParams c && Arrays.equals(values, c.values);
    }

    @Override
    public int hashCode() { return Arrays.hashCode(values); }
}
