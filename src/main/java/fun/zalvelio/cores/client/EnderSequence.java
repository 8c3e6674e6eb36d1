package fun.zalvelio.cores.client;

import net.minecraft.util.Mth;

/**
 * Timings and shape values of the ender activation: where the eye looks and
 * how open it is at each point of the activation progress.
 */
final class EnderSequence {
    private EnderSequence() {
    }

    /** Progress at which the burst happens. */
    static final float BURST = 0.550f;

    /** The eye's half-width in shape units. */
    static final float W = 24.5f;
    /** The eye's lid height in shape units. */
    static final float H = 13f;
    /** The iris radius in shape units. */
    static final float IRIS = 10f;

    /** Hover height in design pixels for small and large cores. */
    private static final float HOVER_SMALL = 18f;
    private static final float HOVER_LARGE = 30f;

    /** Fully dilated pupil width. */
    static final float DILATED = 6.8f;

    /** Duration of an eye snap, in progress. */
    static final float SACCADE = 0.008f;

    /**
     * Targets a gaze can point the eye at.
     */
    enum Look { CORE, GROUND, PLAYER }

    /**
     * angle and distance are non-zero only for GROUND gazes in GAZES.
     */
    record Gaze(float at, Look look, float angle, float distance) {
    }

    /** Where the eye is looking, from each progress point on. */
    static final Gaze[] GAZES = {
            new Gaze(0.000f, Look.CORE, 0f, 0f),
            // Glances at the ground around the core.
            new Gaze(0.290f, Look.GROUND, 1.1f, 7f),
            new Gaze(0.325f, Look.GROUND, 3.6f, 9f),
            new Gaze(0.360f, Look.GROUND, 5.3f, 5f),
            new Gaze(0.395f, Look.GROUND, 2.4f, 10f),
            new Gaze(0.425f, Look.GROUND, 0.2f, 8f),
            // Lock onto the player, back to the core, then the player again.
            new Gaze(0.445f, Look.PLAYER, 0f, 0f),
            new Gaze(0.520f, Look.CORE, 0f, 0f),
            new Gaze(0.660f, Look.PLAYER, 0f, 0f),
            // One glance down, then back to the player.
            new Gaze(0.760f, Look.GROUND, 4.4f, 6f),
            new Gaze(0.790f, Look.PLAYER, 0f, 0f),
    };

    /** The eye locks onto the player. */
    static final float LOCK = 0.445f;

    /** Blinks during the shutdown. */
    static final float BLINK_1 = 0.785f;
    static final float BLINK_2 = 0.815f;

    /** The lids start to shut. */
    static final float CLOSE = 0.850f;

    /** The eye is gone. */
    static final float GONE = 0.885f;

    /** The eye's height off the floor at a scale. */
    static float eyeHeight(float scale) {
        // Scale 1 gives 10 blocks.
        return 8.5f * scale + 1.5f;
    }

    /** One shape pixel at a scale. */
    static float pixel(float scale) {
        // Scale 1 gives about 0.204 blocks, so the half-width W spans 5 × scale blocks.
        return 5f * scale / W;
    }

    /** How high the system rides. */
    static float hover(float p) {
        // The rise starts at 0.04 and spans 0.30; the fall starts at 0.84 and spans 0.14.
        return Fx.ssmooth((p - 0.04f) / 0.30f) * (1f - Fx.ssmooth((p - 0.84f) / 0.14f));
    }

    /** The hover in blocks: design pixels over sixteen. */
    static float hoverBlocks(float p, boolean large) {
        // At full hover: 1.875 blocks for large cores, 1.125 for small ones.
        return hover(p) * (large ? HOVER_LARGE : HOVER_SMALL) / 16f;
    }

    /** How far the seam is open, 0..1. */
    static float seam(float p) {
        // Opens from 0.100 over 0.050 and closes from 0.905 over 0.025.
        return Fx.ease((p - 0.100f) / 0.050f) * (1f - Fx.ease((p - 0.905f) / 0.025f));
    }

    /** How far the almond is formed, 0..1. */
    static float almond(float p) {
        // Forms from 0.14 over 0.04 and is undone from 0.885 over 0.020.
        return Fx.ease((p - 0.14f) / 0.04f) * (1f - Fx.ease((p - 0.885f) / 0.020f));
    }

    /**
     * How open the lids are: a partial opening, fully open at the lock,
     * slightly narrowed later, blinks, and the final close.
     */
    static float lids(float p) {
        // The first opening reaches only 0.55.
        float open = 0.55f * Fx.ease((p - 0.200f) / 0.070f);
        // Snaps fully open within 0.015 after LOCK.
        open = Mth.lerp(Fx.ease((p - LOCK) / 0.015f), open, 1.0f);
        // Narrows to 0.80 from 0.620.
        open = Mth.lerp(Fx.ease((p - 0.620f) / 0.040f), open, 0.80f);
        // The 0.355 blink applies only before LOCK. It lines up with the close and open cues at
        // 0.348 and 0.362.
        open *= 1f - blink(p, 0.355f) * (p < LOCK ? 1 : 0);
        // BLINK_1 and BLINK_2 line up with the shulker close and open cue pairs around them.
        open *= 1f - blink(p, BLINK_1);
        open *= 1f - blink(p, BLINK_2);
        return open * (1f - Fx.ease((p - CLOSE) / 0.030f));
    }

    /** A soft blink at an instant, 0..1 depth. */
    static float blink(float p, float at) {
        // Non-zero only within ±0.010 of at. For example, 0.005 away gives a depth of 0.75, and a
        // depth of 1 at at shuts the lids fully.
        float x = Math.abs(p - at) / 0.010f;
        return x >= 1f ? 0f : 1f - x * x;
    }

    /**
     * The pupil's width: narrowed at the lock, widening before the burst,
     * fully dilated at the burst, and back to rest afterwards.
     */
    static float pupil(float p) {
        // Rest width 1.4. It narrows to 0.7 at the lock and releases from 0.505.
        float w = 1.4f;
        w = Mth.lerp(Fx.ease((p - LOCK) / 0.010f) * (1f - Fx.ease((p - 0.505f) / 0.015f)), w, 0.7f);
        w = Mth.lerp(Fx.ease((p - 0.520f) / 0.030f), w, 2.6f);
        // Dilates in 0.004 from 0.550, matching BURST.
        w = Mth.lerp(Fx.ease((p - BURST) / 0.004f), w, DILATED);
        return Mth.lerp(Fx.ease((p - 0.640f) / 0.040f), w, 1.4f);
    }

    /** The charge around the burst, 0..1. */
    static float charge(float p) {
        return Fx.in(p, 0.500f, 0.05f) * Fx.out(p, 0.640f, 0.06f);
    }

    /** Current gaze index. */
    static int gaze(float p) {
        int k = 0;
        while (k + 1 < GAZES.length && p >= GAZES[k + 1].at()) k++;
        return k;
    }

    /** Saccade eased 0..1 from the last snap. */
    static float saccade(float p, int gaze) {
        // Gaze 0 has no snap before it, so it counts as settled.
        return gaze == 0 ? 1f : Fx.ease((p - GAZES[gaze].at()) / SACCADE);
    }

    /** The sky effect strength, 0..1. */
    static float sky(float p) {
        return Fx.in(p, 0.05f, 0.10f) * Fx.out(p, 0.88f, 0.08f);
    }
}
