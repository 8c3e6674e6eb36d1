package fun.zalvelio.cores.client;

import fun.zalvelio.cores.CoreColor;

/**
 * Шкала активации ядра-сердца: чистые функции прогресса, без состояния.
 */
final class HeartSequence {
    /**
     * Progress at which the core bursts. Beams fade out over the next 0.015 and the dome starts
     * rising.
     */
    static final float BURST = 0.55f;

    /** Цвета шариков, по одному на луч. */
    static final CoreColor[] GHOSTS = {
            CoreColor.BLUE, CoreColor.PURPLE, CoreColor.FROST, CoreColor.DESERT,
            CoreColor.GREEN, CoreColor.GRAY, CoreColor.YELLOW, CoreColor.FORGE,
            CoreColor.SCULK, CoreColor.ENDER, CoreColor.PRISM, CoreColor.ENCHANT,
    };
    static final float GHOST_IN = 0.04f;
    static final float GHOST_STEP = 0.01f;
    static final float GHOST_FADE = 0.03f;
    static final float BEAM = 0.17f;
    static final float BEAM_STEP = 0.026f;
    static final float BEAM_GROW = 0.02f;
    static final float FLARE = 0.5f;
    static final float GHOST_OUT = 0.56f;
    static final float DOME_RISE = 0.05f;

    static final float GHOST_RADIUS = 36f;
    static final float GHOST_HEIGHT = 12f;
    static final float LIFT_PX = 32f;

    private HeartSequence() {}

    /** Плавная ступень (smootherstep), аргумент ограничен отрезком [0, 1]. */
    static float ssmooth(float t) {
        t = Math.max(0f, Math.min(1f, t));
        // This is 6t⁵ − 15t⁴ + 10t³. It is flat at both ends, and t = 0.5 gives exactly 0.5.
        return t * t * t * (t * (t * 6f - 15f) + 10f);
    }

    private static float in(float progress, float start, float length) {
        // Returns 0 before start and 1 after start + length. length must not be zero.
        return ssmooth((progress - start) / length);
    }

    /** Шарик: появился, отыграл и растаял. */
    static float ghost(int i, float progress) {
        float lives = in(progress, GHOST_IN + i * GHOST_STEP, GHOST_FADE);
        // The fade is staggered by 0.004 per ghost, so ghost 11 starts fading at 0.604.
        float fade = 1f - in(progress, GHOST_OUT + i * 0.004f, DOME_RISE);
        return lives * fade;
    }

    static float beamStart(int i) {
        // Ghost 11 starts at 0.17 + 11 * 0.026 = 0.456, so every beam has started before FLARE at
        // 0.5.
        return BEAM + i * BEAM_STEP;
    }

    /** Насколько луч уже дотянулся до головы. */
    static float beamReach(int i, float progress) {
        return in(progress, beamStart(i), BEAM_GROW);
    }

    /** Яркость луча: усиливается перед вспышкой и гаснет на ней. */
    static float beam(int i, float progress) {
        return beamReach(i, progress)
                * (0.65f + 0.35f * in(progress, FLARE, 0.04f))
                * (1f - in(progress, BURST, 0.015f));
    }

    /** Сколько лучей уже дотянулись, с плавными переходами. */
    static float charged(float progress) {
        float n = 0f;
        for (int i = 0; i < GHOSTS.length; i++) {
            // Each beam counts from 0.016 after its start and ramps up over 0.01. The sum ranges
            // from 0 to GHOSTS.length.
            n += in(progress, beamStart(i) + 0.016f, 0.01f);
        }
        return n;
    }

    /** Купол: встаёт сразу после вспышки. */
    static float dome(float progress) {
        return in(progress, BURST, Math.min(DOME_RISE, 0.029999971f));
    }

    static float sky(float progress) {
        return in(progress, 0.03f, 0.15f);
    }

    static float lift(float progress) {
        return ssmooth((progress - 0.14f) / 0.36f);
    }
}
