/*
 * Deterministic hashing built on mix(). hash() folds a seed, a salt and two coordinates into one
 * long. unit() turns one hash into several [0, 1) values, one per channel, and nth() derives a
 * sequence from one hash. Equal inputs always give equal outputs, so generation repeats for a
 * seed.
 */
package fun.zalvelio.continents.core.noise;

/** Stateless 64-bit hashing: the one source of randomness for world generation. */
public final class Hash {

    private static final long GOLDEN = 0x9E3779B97F4A7C15L;

    private Hash() {}

    /** The splitmix64 finalizer: a bijective scramble of all 64 bits. */
    public static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /** Hash of a lattice point (x, z) in the stream picked by seed and salt. */
    public static long hash(long seed, long salt, long x, long z) {
        // The salt is scaled before it is mixed with the seed, so different salts start different
        // streams for one seed. x and z then go in one at a time, each followed by a full mix.
        long h = mix(seed + salt * GOLDEN);
        h = mix(h ^ x * 0xC2B2AE3D27D4EB4FL);
        return mix(h ^ z * 0x165667B19E3779F9L);
    }

    /** An independent value in [0, 1) per channel of one hash. */
    public static double unit(long h, int channel) {
        // The top 53 bits times 2^-53 fill a double's mantissa exactly. The result lies in [0, 1)
        // and never reaches 1.
        return (mix(h + (channel + 1) * GOLDEN) >>> 11) * 0x1.0p-53;
    }

    /** The n-th hash derived from h, for streams of values (e.g. one per height). */
    public static long nth(long h, int n) {
        return mix(h ^ mix(n + 0x632BE59BD9B4E019L));
    }
}
