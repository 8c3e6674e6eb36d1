package fun.zalvelio.continents.core;

import fun.zalvelio.continents.core.noise.Hash;

/**
 * Storm turbulence: a pressure pocket mask and per-axis gusts, built from
 * value noise over blocks and time. Everything is pure, in-memory
 * {@code double}, deterministic in {@code (seed, x, z, t)}.
 *
 * <p>The pocket mask drifts at {@value #POCKET_DRIFT_X}/{@value #POCKET_DRIFT_Z}
 * cells per unit of time, so a calm patch travels rather than blinking.</p>
 */
public final class Turbulence {

    private Turbulence() {}

    /** Per-axis weights of the six gust outputs. */
    private static final double[] AXES = {
            1, 0.7, 1, 1, 0.5, 1
    };

    // ── the turbulence pocket ──────────────────────────────────────────────
    static final double POCKET_CELL = 56;           // blocks per pocket cell
    private static final double POCKET_DRIFT_X = 0.06;
    private static final double POCKET_DRIFT_Z = 0.035;
    private static final double POCKET_CHANGE = 3.5;
    private static final double POCKET_FROM = 0.1;
    private static final double POCKET_FULL = 0.45;

    // ── the gusts ──────────────────────────────────────────────────────────
    private static final double GUST_CELL = 90;
    private static final double GUST_TIME = 1.2;
    private static final double JITTER_CELL = 36;
    private static final double JITTER_TIME = 0.45;
    private static final double JITTER = 0.45;
    private static final double SWAY_STEP = 0.04;
    private static final double PEAKY = 0.4;
    private static final double WAVE_TIME = 7;
    private static final double WAVE_CELL = 320;

    private static final long SALT_POCKET = 0x7B01;
    private static final long SALT_WAVE = 0x7B02;
    private static final long SALT_GUST = 0x7B10;
    private static final long SALT_JITTER = 0x7B20;

    /** Pressure factor: 1 without storm or depth, lowered by the pocket mask otherwise. */
    public static double pressure(long seed, double storm, double x, double z, double t, double depth) {
        // Skips all noise work, and the pressure is exactly 1.
        if (storm <= 0 || depth <= 0) return 1.0;
        // With pocket in [0,1], the pressure lies in [1 - depth × storm, 1]. Example: depth 0.5,
        // storm 0.8, full pocket gives 0.6.
        return 1.0 - depth * storm * pocket(seed, x, z, t);
    }

    /** The drifting pocket mask in [0,1]. */
    static double pocket(long seed, double x, double z, double t) {
        // Shifting the sample point by +drift × t moves features toward -x and -z: 0.06 × 56 ≈ 3.4
        // and 0.035 × 56 ≈ 2 blocks per unit of t. The third axis, t / 3.5, slowly reshapes them.
        double n = noise(seed, SALT_POCKET,
                x / POCKET_CELL + POCKET_DRIFT_X * t, z / POCKET_CELL + POCKET_DRIFT_Z * t, t / POCKET_CHANGE);
        // Noise at or below 0.1 gives no pocket. Only noise above 0.45 gives a full one.
        return smoothstep(POCKET_FROM, POCKET_FULL, n);
    }

    /**
     * Fills {@code out[0..5]}: the first three are gust pushes scaled by
     * {@code speed}, the last three the rate of change of the sway scaled by
     * {@code rock}. All zero without storm.
     */
    public static void gust(long seed, double storm, double x, double z, double t, double speed, double rock,
            double[] out) {
        if (storm <= 0) {
            // Clears every slot so that no values from an earlier call remain. out must hold at
            // least 6 entries.
            for (int i = 0; i < 6; i++) out[i] = 0;
            return;
        }
        for (int i = 0; i < 3; i++) {
            out[i] = storm * wave(seed, x, z, t) * speed * AXES[i] * gustNoise(seed, i, x, z, t);
        }
        // central difference of the sway over time
        for (int i = 3; i < 6; i++) {
            // The step is ±0.04 in t. The sway uses the same formula as the gusts but with rock
            // and axes 3..5, so its noise salts differ from the pushes.
            out[i] = (sway(seed, storm, x, z, t + SWAY_STEP, rock, i)
                    - sway(seed, storm, x, z, t - SWAY_STEP, rock, i)) / (2 * SWAY_STEP);
        }
    }

    static double sway(long seed, double storm, double x, double z, double t, double rock, int i) {
        return storm * wave(seed, x, z, t) * rock * AXES[i] * gustNoise(seed, i, x, z, t);
    }

    /** Slow envelope in [0.35, 1]. */
    private static double wave(long seed, double x, double z, double t) {
        // Noise from -0.25 to 0.45 maps the envelope from 0.35 to 1.
        return 0.35 + 0.65 * smoothstep(-0.25, 0.45,
                noise(seed, SALT_WAVE, x / WAVE_CELL, z / WAVE_CELL, t / WAVE_TIME));
    }

    /** Gust plus jitter for one axis, shaped to be peaky. */
    private static double gustNoise(long seed, int i, double x, double z, double t) {
        // Dividing by 1.45 = 1 + JITTER keeps the sum within [-1, 1).
        double g = (noise(seed, SALT_GUST + i, x / GUST_CELL, z / GUST_CELL, t / GUST_TIME)
                + JITTER * noise(seed, SALT_JITTER + i, x / JITTER_CELL, z / JITTER_CELL, t / JITTER_TIME)) / 1.45;
        // Soft saturation keeps |g| ≤ 1 mapped to ≤ 1 while lifting small values. Example: g 0.2
        // gives 0.28 / 0.6 ≈ 0.47, and g 1 gives 1.
        return g * 1.4 / (PEAKY + Math.abs(g));
    }

    /** 3D value noise in [-1,1) with quintic interpolation. No state, no world access. */
    static double noise(long seed, long salt, double x, double y, double z) {
        double bx = Math.floor(x), by = Math.floor(y), bz = Math.floor(z);
        // Flooring before the cast sends negative coordinates to the lower lattice point (-0.3
        // becomes -1, not 0).
        long ix = (long) bx, iy = (long) by, iz = (long) bz;
        // The quintic fade makes the first and second derivatives vanish at cell borders, so the
        // central difference in gust stays smooth across cells.
        double fx = fade(x - bx), fy = fade(y - by), fz = fade(z - bz);
        double c000 = lattice(seed, salt, ix, iy, iz);
        double c100 = lattice(seed, salt, ix + 1, iy, iz);
        double c010 = lattice(seed, salt, ix, iy + 1, iz);
        double c110 = lattice(seed, salt, ix + 1, iy + 1, iz);
        double c001 = lattice(seed, salt, ix, iy, iz + 1);
        double c101 = lattice(seed, salt, ix + 1, iy, iz + 1);
        double c011 = lattice(seed, salt, ix, iy + 1, iz + 1);
        double c111 = lattice(seed, salt, ix + 1, iy + 1, iz + 1);
        return lerp(fz,
                lerp(fy, lerp(fx, c000, c100), lerp(fx, c010, c110)),
                lerp(fy, lerp(fx, c001, c101), lerp(fx, c011, c111)));
    }

    private static double lattice(long seed, long salt, long x, long y, long z) {
        // Folds y and z into one key before hashing with x.
        long h = Hash.hash(seed, salt, x, Hash.mix(y * 0x9E3779B97F4A7C15L ^ z));
        return 2 * Hash.unit(h, 0) - 1;             // [-1,1)
    }

    private static double fade(double t) {          // quintic, C2
        // This is 6t⁵ - 15t⁴ + 10t³. It maps 0 to 0 and 1 to 1, with flat slope and curvature at
        // both ends.
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    private static double lerp(double t, double a, double b) {
        return a + (b - a) * t;
    }

    /** Cubic Hermite between the edges. */
    static double smoothstep(double edge0, double edge1, double x) {
        // Clamped to [0, 1], so points outside the edges give exactly 0 or 1.
        double t = (x - edge0) / (edge1 - edge0);
        t = t < 0 ? 0 : t > 1 ? 1 : t;
        return t * t * (3 - 2 * t);
    }
}
