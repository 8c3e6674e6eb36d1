package fun.zalvelio.cores.client;

/**
 * Timing curves and layout of the prism activation. Every curve is a pure function of the
 * activation progress p.
 */
public final class PrismSequence {

    /** Progress at which the burst happens. */
    public static final float BURST = 0.55f;

    /** The number of pillars. */
    public static final int PILLARS = 6;

    /** Pillar colours from red to violet. */
    public static final int[] SPECTRUM = {0xFF4D4D, 0xFFA040, 0xFFE85C, 0x62F27E, 0x4CA7FF, 0xB468FF};

    // Pillar i starts rising at RISE + i * RISE_STEP and takes RISE_LEN.
    public static final float RISE = 0.16f, RISE_STEP = 0.022f, RISE_LEN = 0.07f;

    /** Pillar i chimes at CHIME + i * CHIME_STEP. */
    public static final float CHIME = 0.30f, CHIME_STEP = 0.025f;

    /** Start of the ray. */
    public static final float RAY = 0.44f;
    /**
     * Entry k of SHATTER_ORDER breaks at SHATTER + k * SHATTER_STEP, so pillar 5 breaks at 0.70
     * and pillar 0 at 0.80.
     */
    public static final float SHATTER = 0.70f, SHATTER_STEP = 0.02f;
    /** Pillar indices in the order they shatter. */
    public static final int[] SHATTER_ORDER = {5, 2, 4, 1, 3, 0};
    /** The moment the streams unite. */
    public static final float UNITE = 0.86f;
    /** How long a stream takes to run from its pillar to the beam. */
    public static final float STREAM_RUN = 0.03f;

    /** The geode's size and the radius of the pillar ring. */
    public static final float GEODE = 7.5f, RING = 5.8f;
    /** The height of the taller pillars. */
    public static final float HEIGHT = 4.4f;
    public static final float PRISM_Y = 3.2f;

    private PrismSequence() {}

    /**
     * Every curve below relies on this clamp to hold steady before and after its window.
     */
    private static float clamp(float x) { return Math.max(0, Math.min(1, x)); }

    /**
     * Smoothstep, 3t² − 2t³, is 0.5 at x = 0.5 and flat at both ends.
     */
    private static float ease(float x) { float t = clamp(x); return t * t * (3 - 2 * t); }

    /**
     * Smootherstep, 6t⁵ − 15t⁴ + 10t³, has zero first and second derivatives at both ends.
     */
    private static float ssmooth(float x) { float t = clamp(x); return t * t * t * (t * (t * 6 - 15) + 10); }

    /**
     * This is 0 at x = 0 and 1 at x = 1, but it peaks near 1.10 around x ≈ 0.58, so rising pillars
     * overshoot.
     */
    private static float backOut(float x) {
        float t = clamp(x) - 1;
        return 1 + t * t * (2.7f * t + 1.7f);
    }

    /**
     * The result is 0 up to from and 1 from from + length. length must be positive.
     */
    private static float in(float p, float from, float length) { return ease((p - from) / length); }

    private static float out(float p, float from, float length) { return 1 - ease((p - from) / length); }

    public static float cracks(float p) { return in(p, 0.02f, 0.12f) * out(p, 0.88f, 0.06f); }

    /** Floor tile visibility at normalised distance d from the centre. */
    public static float tile(float d, float p) {
        // Tiles appear from the centre outward and vanish from the edge inward. The edge (d = 1)
        // fades from 0.84 and the centre from 0.92.
        return in(p, 0.04f + 0.14f * d, 0.03f) * out(p, 0.84f + 0.08f * (1 - d), 0.03f);
    }

    /** Bud size at normalised distance d from the centre. */
    public static float bud(float d, float p) {
        // Both terms run from 0 to 4, so a bud holds size 4 between growing and shrinking.
        float grow = 4 * ssmooth((p - (0.07f + 0.13f * d)) / 0.14f);
        float shrink = 4 * ssmooth((p - (0.8f + 0.08f * (1 - d))) / 0.06f);
        return Math.max(0, grow - shrink);
    }

    public static float rise(int i, float p) {
        return p < RISE + i * RISE_STEP ? 0 : backOut((p - RISE - i * RISE_STEP) / RISE_LEN);
    }

    public static float chime(int i) { return CHIME + i * CHIME_STEP; }

    /** A flash at the pillar's chime settling into a steady glow until it shatters. */
    public static float glow(int i, float p) {
        float since = p - chime(i);
        if (since < 0) return 0;
        // The flash falls to about 0.37 at 0.012 after the chime.
        float flash = (float) Math.exp(-since / 0.012f);
        float steady = 0.45f + 0.55f * in(p, 0.55f, 0.01f);
        // The steady glow is 0.45 until 0.55, then rises to 1. It fades in over 0.01 after the
        // chime, and the whole glow fades out over 0.02 from the shatter time.
        return Math.min(1, Math.max(flash, steady * in(since, 0, 0.01f))) * out(p, shatter(i), 0.02f);
    }

    public static float tint(int i, float p) { return in(p, 0.55f + 0.002f * i, 0.01f); }

    public static float shatter(int i) {
        for (int k = 0; k < PILLARS; k++) {
            // Each pillar must appear exactly once in SHATTER_ORDER. Any index outside 0 to
            // PILLARS − 1 throws.
            if (SHATTER_ORDER[k] == i) return SHATTER + k * SHATTER_STEP;
        }
        throw new IllegalArgumentException("pillar " + i);
    }

    public static float broken(int i, float p) { return clamp((p - shatter(i)) / 0.05f); }

    public static float hexagram(float p) { return in(p, 0.45000002f, 0.03f) * out(p, 0.55f, 0.015f); }

    public static float sky(float p) { return in(p, 0.26f, 0.14f) * out(p, 0.86f, 0.1f); }

    public static float ray(float p) { return ssmooth((p - RAY) / 0.06f); }

    public static float rayLight(float p) {
        return in(p, RAY, 0.02f) * (0.55f + 0.45f * in(p, 0.5f, 0.05f)) * out(p, 0.56f, 0.05f);
    }

    public static float prism(float p) { return in(p, 0.46f, 0.05f) * out(p, 0.74f, 0.05f); }

    public static float beams(float p) { return in(p, 0.55f, 0.006f) * out(p, 0.66f, 0.04f); }

    public static float reach(float p) { return ssmooth((p - 0.55f) / 0.012f); }

    public static float crown(int i, float p) {
        // Crowns light from pillar 0 upward, 0.003 apart, and fade in reverse: pillar 5 from 0.62
        // and pillar 0 from 0.68.
        return in(p, 0.554f + 0.003f * i, 0.01f) * out(p, 0.62f + 0.012f * (5 - i), 0.025f);
    }

    public static float fan(float p) { return in(p, 0.556f, 0.015f) * out(p, 0.68f, 0.04f); }

    public static float stream(int i, float p) {
        // A stream starts 0.015 after its pillar shatters, and all streams are gone by 0.864.
        return in(p, shatter(i) + 0.015f, 0.02f) * out(p, 0.856f, 0.008f);
    }

    /** How far along its path the front of pillar i's stream is, easing out. */
    public static float streamHead(int i, float p) {
        // The head leaves 0.012 after the shatter and arrives after STREAM_RUN. Because 1 − (1 −
        // t)² eases out, it is 0.75 of the way at the halfway point.
        float t = clamp((p - shatter(i) - 0.012f) / STREAM_RUN);
        return 1 - (1 - t) * (1 - t);
    }

    /**
     * The tail starts at UNITE − STREAM_RUN = 0.83 and reaches 1 at 0.856.
     */
    public static float streamTail(float p) { return ssmooth((p - UNITE + STREAM_RUN) / 0.026f); }

    public static float unite(float p) { return in(p, 0.85400003f, 0.006f) * out(p, 0.864f, 0.05f); }

    public static float halo(float p) { return clamp((p - UNITE) / 0.07f); }

    public static float lift(float p) {
        return ssmooth((p - 0.2f) / 0.22f) * (1 - ssmooth((p - 0.82f) / 0.12f));
    }

    public static float lookUp(float p) { return in(p, 0.32f, 0.1f) * out(p, 0.78f, 0.12f); }

    /** Angle of pillar i around the centre, offset by a twelfth of a turn. */
    public static float angle(int i) { return (float) (2 * Math.PI * i / PILLARS + Math.PI / 6); }

    /** Even pillars are full height, odd ones shorter. */
    public static float height(int i) { return HEIGHT * (i % 2 == 0 ? 1 : 0.86f); }

    public static float sweep(float t) { return t * 0.045f; }

    /** Colour at x in [0, 1] along the spectrum, interpolated between neighbouring pillar colours. */
    public static int spectrum(float x) {
        // Capping i at 4 makes x = 1 give exactly SPECTRUM[5]. For example, x = 0.5 gives f = 2.5,
        // halfway between SPECTRUM[2] and SPECTRUM[3].
        float f = clamp(x) * 5;
        int i = Math.min(4, (int) f);
        float k = f - i;
        int a = SPECTRUM[i], b = SPECTRUM[i + 1];
        int r = Math.round((a >> 16 & 0xff) * (1 - k) + (b >> 16 & 0xff) * k);
        int g = Math.round((a >> 8 & 0xff) * (1 - k) + (b >> 8 & 0xff) * k);
        int bl = Math.round((a & 0xff) * (1 - k) + (b & 0xff) * k);
        // Channels blend separately, and the result has no alpha byte.
        return r << 16 | g << 8 | bl;
    }
}
