package fun.zalvelio.cores.client;

/**
 * Timing of the enchanting table activation: {@code p} runs {@code 0 -> 0.55} while the rings
 * are drawn, written and charged, then {@code 0.55 -> 1} after the burst.
 */
public final class EnchantSequence {
    /** Progress at which the burst happens. */
    public static final float BURST = 0.55F;

    /** Glyphs of the outer ring, one letter per glyph. */
    public static final String OUTER_TEXT = "THEARCHIVEAWAKENSTHEWORDSOFTHETABLES";

    /** Glyphs of the middle ring. */
    public static final String MIDDLE_TEXT = "KLAATUBERATANIKTUSCRIPTS";

    /** Glyphs of the nodes. */
    public static final String NODE_TEXT = "ENCHANTS";

    /** The letter at an index, 0 = A through 25 = Z. */
    public static int letter(String text, int index) {
        // floorMod keeps the result in 0..25 for any character. Letters outside A–Z wrap instead
        // of going negative.
        return Math.floorMod(text.charAt(index) - 'A', 26);
    }

    /**
     * These counts must match the texts: 36, 24 and 8 letters.
     */
    public static final int OUTER = 36;
    public static final int MIDDLE = 24;
    public static final int NODES = 8;
    public static final int ORBITS = 3;
    /**
     * ORBITS * PER_ORBIT = 36 = OUTER, so every outer glyph gets one orbit slot.
     */
    public static final int PER_ORBIT = 12;
    public static final int EXTRA_SNOW = 40;

    /** How long drawing a ring line takes. */
    public static final float DRAW_LEN = 0.050F;
    public static final float OUTER_DRAW = 0.030F;
    /** When the outer ring starts writing its glyphs. */
    public static final float OUTER_WRITE = 0.060F;
    public static final float WRITE_STEP = 0.003F;
    public static final float MIDDLE_DRAW = 0.120F;
    /** When the middle ring starts writing its glyphs. */
    public static final float MIDDLE_WRITE = 0.150F;
    public static final float STAR = 0.200F;
    public static final float INNER_DRAW = 0.230F;
    public static final float NODE = 0.260F;
    /**
     * The last node lights at 0.260 + 7 * 0.008 = 0.316, just before LIFT.
     */
    public static final float NODE_STEP = 0.008F;
    /** When the glyphs start lifting, one by one. */
    public static final float LIFT = 0.320F;
    /**
     * The last glyph starts lifting at 0.425 and finishes at 0.475, just before CHARGE at 0.48.
     */
    public static final float LIFT_STEP = 0.003F;
    public static final float LIFT_LEN = 0.050F;
    public static final float CHARGE = 0.480F;
    public static final float FOLD_LEN = 0.012F;
    /** Snowfall and melt. */
    public static final float SNOW = 0.740F;
    /**
     * The last flake starts at 0.852, lands at 0.922 and has melted by 0.937.
     */
    public static final float SNOW_STEP = 0.0032F;
    public static final float FALL = 0.070F;
    public static final float MELT = 0.015F;
    public static final float SEAL_OUT = 0.860F;

    public static final float R_OUTER = 7.600F;
    public static final float R_MIDDLE = 5.200F;
    public static final float R_INNER = 2.600F;
    public static final float R_STAR = 4.200F;
    public static final float BAND = 1.000F;

    /** Radii of the three orbits. */
    public static final float[] ORBIT_R = {2.500F, 3.100F, 3.700F};
    public static final float FOLD_GROW = 1.35F;
    public static final float ORBIT_TILT = 0.38F;

    private EnchantSequence() {
    }

    private static float clamp(float x) {
        return Math.max(0.0F, Math.min(1.0F, x));
    }

    private static float ease(float x) {
        float t = clamp(x);
        return t * t * (3.0F - 2.0F * t);
    }

    static float ssmooth(float x) {
        float t = clamp(x);
        return t * t * t * (t * (t * 6.0F - 15.0F) + 10.0F);
    }

    private static float in(float p, float from, float length) {
        return ease((p - from) / length);
    }

    private static float out(float p, float from, float length) {
        return 1.0F - ease((p - from) / length);
    }

    /**
     * Progress of a line being drawn, easing 0 -> 1 over {@code (from, from + DRAW_LEN]} and
     * clamped at both ends.
     */
    public static float draw(float from, float p) {
        // This is the quintic smootherstep, with zero slope and zero curvature at both ends.
        return ssmooth((p - from) / DRAW_LEN);
    }

    /** When the {@code i}-th outer glyph is written. */
    public static float outerWritten(int i) {
        return OUTER_WRITE + i * WRITE_STEP;
    }

    /** When the {@code i}-th middle glyph is written. */
    public static float middleWritten(int i) {
        return MIDDLE_WRITE + i * WRITE_STEP;
    }

    /** A glyph fading in, 0 -> 1 just after it is written. */
    public static float written(float at, float p) {
        return in(p, at, 0.006F);
    }

    /** A flash decaying after {@code at}. */
    public static float flash(float at, float p) {
        float since = p - at;
        // After 0.008 of progress the flash has fallen to about 0.37.
        return since < 0.0F ? 0.0F : (float) Math.exp(-since / 0.008F);
    }

    /** The star fading in. */
    public static float star(float p) {
        return ssmooth((p - STAR) / 0.050F);
    }

    /** When the {@code k}-th node lights. */
    public static float node(int k) {
        return NODE + k * NODE_STEP;
    }

    /** Visibility of a ring's seal; inner rings fade out later. */
    public static float seal(int ring, float p) {
        // Ring 0 starts fading at 0.900 and ring 2 at 0.860, each over 0.050.
        return in(p, OUTER_DRAW, 0.010F) * out(p, SEAL_OUT + 0.020F * (2 - ring), 0.050F);
    }

    /** Brightness of the inner parts, raised through the charge. */
    public static float glow(float p) {
        // The glow rises from 0.55 to 1 over 0.48–0.55, holds until 0.66, and is back to 0.55 by
        // 0.74.
        return 0.55F + 0.45F * in(p, CHARGE, 0.070F) * out(p, 0.660F, 0.080F);
    }

    /** Extra rotation gained during the charge. */
    public static float spin(float p) {
        // The extra turn rises from 0 to 2.2 over progress 0.48 to about 0.58.
        return 2.2F * ssmooth((p - CHARGE) / 0.099999994F);
    }

    /** How far the {@code i}-th glyph has lifted. */
    public static float lift(int i, float p) {
        return ssmooth((p - LIFT - i * LIFT_STEP) / LIFT_LEN);
    }

    /** The orbit a glyph rides on. */
    public static int orbit(int i) {
        // Consecutive glyphs alternate orbits. For example, glyph 7 rides orbit 1 in slot 2.
        return i % ORBITS;
    }

    /** The glyph's place inside its orbit. */
    public static int slot(int i) {
        return i / ORBITS;
    }

    /** Folding out, starting just before the burst. */
    public static float fold(float p) {
        // Folding runs from 0.546 to 0.558.
        return ssmooth((p - BURST + 0.004F) / FOLD_LEN);
    }

    /** Threads from the nodes, between the charge and the burst. */
    public static float threads(float p) {
        // The threads rise over 0.48–0.51 and are gone by 0.56.
        return in(p, CHARGE, 0.030F) * out(p, BURST, 0.010F);
    }

    /** The beam's presence after the burst. */
    public static float beam(float p) {
        // The beam rises over 0.550–0.556 and fades over 0.66–0.72.
        return in(p, BURST, 0.006F) * out(p, BURST + 0.110F, 0.060F);
    }

    /** Progress of the expanding shockwave. */
    public static float shock(float p) {
        // The shock is linear here; callers apply any easing.
        return clamp((p - BURST) / 0.050F);
    }

    /** Scattered order of the snowflakes (stride 17). */
    public static int snowOrder(int i) {
        // 17 shares no factor with 36, so this is a permutation of 0..35 and every flake gets its
        // own start. For example, 0 → 5, 1 → 22, 2 → 3.
        return (i * 17 + 5) % OUTER;
    }

    /** When the {@code i}-th flake starts falling. */
    public static float snowStart(int i) {
        return SNOW + snowOrder(i) * SNOW_STEP;
    }

    /** One flake's fall: 0 -> 1. */
    public static float fall(int i, float p) {
        return clamp((p - snowStart(i)) / FALL);
    }

    /** One flake's melt after landing: 0 -> 1. */
    public static float melt(int i, float p) {
        return clamp((p - snowStart(i) - FALL) / MELT);
    }

    /** When the {@code k}-th extra flake starts falling. */
    public static float extraStart(int k) {
        // This reads as ((k * 29) % 40) * 0.0028. 29 shares no factor with 40, so the starts are
        // distinct and span 0.75 to 0.8592.
        return 0.75F + (k * 29) % EXTRA_SNOW * 0.0028F;
    }

    public static float extraFall(int k, float p) {
        return clamp((p - extraStart(k)) / 0.098F);
    }

    public static float extraMelt(int k, float p) {
        return clamp((p - extraStart(k) - 0.098F) / MELT);
    }

    public static float sky(float p) {
        return in(p, 0.04F, 0.14F) * out(p, 0.86F, 0.10F);
    }

    /**
     * This overloads lift(int, float). It rises over 0.10–0.36 and falls over 0.84–0.96.
     */
    public static float lift(float p) {
        return ssmooth((p - 0.10F) / 0.26F) * (1.0F - ssmooth((p - 0.84F) / 0.12F));
    }

    /** The top-down glance. */
    public static float lookDown(float p) {
        // The glance comes in over 0.05–0.13 and goes over 0.30–0.38.
        return in(p, 0.05F, 0.08F) * out(p, 0.30F, 0.08F);
    }

    public static float lookUp(float p) {
        return in(p, 0.42F, 0.08F) * out(p, 0.78F, 0.12F);
    }
}
