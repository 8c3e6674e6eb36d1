package fun.zalvelio.cores.client;

import net.minecraft.util.Mth;

/**
 * Phase timings and curves of the hard heart sequence, on a normalized phase p in [0, 1].
 */
final class HeartHardSequence {
    private HeartHardSequence() { }

    /** Smoothstep on [0, 1]. */
    static float smooth(float x) {
        // The clamp makes every curve below 0 before its start and 1 after its end. For example,
        // smooth(0.25) = 0.15625 and smooth(0.5) = 0.5.
        x = Mth.clamp(x, 0.0F, 1.0F);
        return x * x * (3.0F - 2.0F * x);
    }

    static final float RIP = 0.10F;
    static final float RIP_LEN = 0.20F;

    // ---- ACT I · THE RIP --- the forty cubes rise from the floor ---

    /** How long a cube takes to rise. */
    static final float LAUNCH = 0.06F;
    static final int CUBES = 40;

    // ---- ACT II · LATTICE ASSEMBLY ----

    /** The four monoliths: when each starts to fall, how long the fall takes, and where they stand. */
    static final float[] MONOLITHS = {0.30F, 0.33F, 0.36F, 0.39F};
    static final float FALL = 0.025F;
    static final float MONOLITH_R = 17.0F;
    static final float MONOLITH_H = 9.0F;

    // ---- ACT III · THE CRUSH ----

    static final float CRUSH = 0.44F;
    static final float CRUSH_LEN = 0.09F;

    // ---- ACT IV · CHAIN ACCELERATION ----

    static final float[] BEATS = {0.47F, 0.50F, 0.53F};
    /** The release: the cubes are flung outward. */
    static final float BURST = 0.55F;
    static final float FLING = 0.012F;

    // ---- ACT V · PRISM CHARGE ----

    static final float EYE_Y = 14.0F;
    static final float EYE_R = 9.0F;
    static final float EYE_OPEN = 0.02F;
    static final float EYE_CLOSE = 0.70F;
    static final float EYE_CLOSE_LEN = 0.08F;

    // ---- ACT VI · THE AIMING SHELL ----

    static final float SINK = 0.75F;
    static final float SINK_LEN = 0.15F;

    // ---- ACT VIII · DISSOLUTION ----

    static final float DISSOLVE = 0.85F;
    static final float DISSOLVE_LEN = 0.13F;

    /** Golden angle in radians, spreading the cubes' home positions. */
    private static final float GOLDEN = 2.3999631F;

    /** The crush, eased over [CRUSH, CRUSH + CRUSH_LEN] and dropped to 0 at the burst. */
    static float crush(float p) {
        // The crush holds at full until the burst, then drops to 0 at once instead of easing out.
        return smooth((p - CRUSH) / CRUSH_LEN) * (p < BURST ? 1 : 0);
    }

    static float beats(float p) {
        float sum = 0.0F;
        for (float b : BEATS) {
            if (p >= b) {
                // Each beat jumps to 1 and decays. Three beats later (0.03) it is e^-4.8, about
                // 0.008, so beats barely overlap.
                sum += (float) Math.exp(-(p - b) * 160.0F);
            }
        }
        return Math.min(1.0F, sum);
    }

    /** 0..1 after the fling. */
    static float fling(float p) {
        return smooth((p - BURST) / FLING);
    }

    static float eye(float p) {
        // The eye opens over the 0.02 after the burst and closes over 0.70 to 0.78.
        return smooth((p - BURST) / EYE_OPEN) * (1.0F - smooth((p - EYE_CLOSE) / EYE_CLOSE_LEN));
    }

    /** Monolith k's descent, 0..1. */
    static float monolith(int k, float p) {
        float d = Mth.clamp((p - MONOLITHS[k]) / FALL, 0.0F, 1.0F);
        // Squaring the fall makes it accelerate, like a drop.
        return d * d;
    }

    /** Sinking progress, 0..1. */
    static float sink(float p) {
        return smooth((p - SINK) / SINK_LEN);
    }

    /** Monolith k's angle: one per quadrant. */
    static float monolithAngle(int k) {
        // The monoliths stand at 45°, 135°, 225° and 315°.
        return 0.7853982F + k * Mth.HALF_PI;
    }

    /**
     * A shell cube's pose: {x, y, z, size, spinPhase, alpha, homeX, homeZ} — home is its Y=0 floor position.
     */
    static float[] cube(int i, float p, float t, float eye) {
        final float FIB = 0.61803398F;

        float home = i * GOLDEN;
        // frac spreads the cubes' radii and sizes with the golden ratio, staying in [0, 1) for i ≥
        // 0.
        float frac = (i * FIB) % 1.0F;
        float homeR = 7.0F + 8.0F * frac;

        // Launches run from p 0.10 for cube 0 to 0.2365 for cube 39.
        float launch = 0.10F + 0.14F * i / CUBES; // staggered, so the cubes do not all rise on one frame
        float rise = smooth((p - launch) / LAUNCH);
        float crush = crush(p);
        float fling = fling(p);

        float orbitR = 9.5F + 2.5F * Mth.sin(i * 1.7F);
        float shellR = 3.0F + 0.7F * frac;
        float angle = home + p * 40.0F + 60.0F * smooth((p - CRUSH) / CRUSH_LEN) + t * 0.004F;
        float r = Mth.lerp(rise, homeR, orbitR);
        r = Mth.lerp(crush, r, shellR);

        float y = Mth.lerp(rise, 0.0F, eye - 1.0F + 2.5F * Mth.sin(i * 2.1F + p * 30.0F));
        y = Mth.lerp(crush, y, eye + (frac - 0.5F) * 2.2F);

        if (p >= BURST) {
            // This freezes the orbit angle where it stood at the burst: there p × 40 = 22 and the
            // crush term is already 60, so the angle does not jump.
            angle = home + 22.0F + 60.0F + t * 0.004F;
            r = Mth.lerp(fling, shellR, 24.5F - 1.5F * frac);
            // Flung cubes land between 1.2 and 6.2 blocks up.
            y = Mth.lerp(fling, eye, 1.2F + 5.0F * ((i * 0.3719F) % 1.0F));
        }

        float size = (0.35F + 0.25F * frac) * (1.0F - 0.3F * crush);
        // A cube is invisible until it launches and fades out over p 0.85 to 0.98.
        float alpha = (p < launch ? 0.0F : 1.0F) * (1.0F - smooth((p - DISSOLVE) / DISSOLVE_LEN));

        // The order must match the documented layout, because callers index this array.
        return new float[] {Mth.cos(angle) * r, y, Mth.sin(angle) * r, size, t * 0.05F + i, alpha,
                Mth.cos(home) * homeR, Mth.sin(home) * homeR};
    }

}
