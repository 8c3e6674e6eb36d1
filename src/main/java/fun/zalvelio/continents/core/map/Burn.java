/*
 * Holds the parchment palette and a seeded value noise. hash scrambles a lattice point, unit turns
 * that hash into [0, 1), noise blends the four corner values with a smoothstep, and fbm sums noise
 * at several scales. Every result depends only on its arguments, so the same seed and salt repaint
 * the same pattern on any thread.
 */
package fun.zalvelio.continents.core.map;

import fun.zalvelio.continents.core.noise.Hash;

/** The parchment's paper and burnt-edge colours, and the cheap lattice noise the map painters use. */
public final class Burn {

    /** RGB triples from the paper (entries 0..2) through scorched brown to the charred rim. */
    public static final int[] TABLE = {
        0xEA, 0xDC, 0xB8,
        0xDB, 0xC2, 0x92,
        0xC0, 0x98, 0x62,
        0x8E, 0x62, 0x36,
        0x52, 0x34, 0x1C,
        0x22, 0x17, 0x10,
    };

    private Burn() {}

    /** A well mixed 64-bit hash of lattice point (i, j) in the stream (seed, salt). */
    public static long hash(long seed, int salt, long i, long j) {
        // The salt shifts the seed term before the coordinates are added, so each salt gives its
        // own stream for the same point. Long multiplication simply wraps on overflow.
        return Hash.mix((seed * 0x9E3779B97F4A7C15L + salt) * 0xBF58476D1CE4E5B9L
                + i * 0xC2B2AE3D27D4EB4FL + j * 0x165667B19E3779F9L);
    }

    /** Smooth value noise in [-1, 1), one lattice point per unit. */
    public static double noise(long seed, int salt, double x, double z) {
        double fx = Math.floor(x), fz = Math.floor(z);
        long i = (long) fx, j = (long) fz;
        double tx = x - fx, tz = z - fz;
        // Smoothstep 3t² − 2t³ has zero slope at lattice points, so cell borders show no crease;
        // tx = 0.25 becomes 0.15625.
        tx = tx * tx * (3 - 2 * tx);
        tz = tz * tz * (3 - 2 * tz);
        double a = unit(hash(seed, salt, i, j)), b = unit(hash(seed, salt, i + 1, j));
        double c = unit(hash(seed, salt, i, j + 1)), d = unit(hash(seed, salt, i + 1, j + 1));
        double top = a + (b - a) * tx;
        // The bilinear blend of four [0, 1) values is mapped to [-1, 1) by 2v − 1.
        return 2 * (top + (c + (d - c) * tx - top) * tz) - 1;
    }

    /** Octaves of {@link #noise}: feature sizes in the units of x and z, and their weights. */
    public static double fbm(long seed, int salt, double x, double z, double[] sizes, double[] weights) {
        double v = 0;
        // Octave k uses salt + 101k, so the octaves are uncorrelated. weights must be at least as
        // long as sizes.
        for (int k = 0; k < sizes.length; k++) v += weights[k] * noise(seed, salt + 101 * k, x / sizes[k], z / sizes[k]);
        return v;
    }

    private static double unit(long h) {
        // The top 53 bits times 2^-53 give a double in [0, 1) with no rounding up to 1.
        return (h >>> 11) * 0x1.0p-53;
    }
}
