package fun.zalvelio.cores;

/** Profilo temporale e spaziale condiviso dalla preparazione, dal picco e dalla quiete di uno stadio. */
public final class StormProfile {
    private StormProfile() {
    }

    public static final float RADIUS = 40f, FULL_RADIUS = 28f, NOTIFY_RADIUS = 64f;

    private static float smooth(float x) {
        x = Math.max(0f, Math.min(1f, x));
        return x * x * (3f - 2f * x);
    }

    /** 0–28% preparazione, 28–78% picco, 78–100% stabilizzazione. */
    public static float envelope(float progress) {
        if (progress <= 0f || progress >= 1f) return 0f;
        // Rises over progress 0–0.28, where 0.14 gives 0.5, and falls over 0.78–1.0. It is exactly
        // 0 at both ends.
        return smooth(progress / .28f) * (1f - smooth((progress - .78f) / .22f));
    }

    /** Piena entro 28 blocchi, poi sfuma fino a RADIUS. */
    public static float falloff(float distance) {
        // Distance 34 gives 0.5, and 40 or more gives 0.
        return 1f - smooth((distance - FULL_RADIUS) / (RADIUS - FULL_RADIUS));
    }

    public static float strength(float progress, float distance) {
        return envelope(progress) * falloff(distance);
    }
}
