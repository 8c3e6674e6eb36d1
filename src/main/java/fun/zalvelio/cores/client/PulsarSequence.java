package fun.zalvelio.cores.client;

/**
 * Timing curves of the pulsar activation.
 */
public final class PulsarSequence {

    private PulsarSequence() {}

    /** Strength of the jets. */
    public static float jetPower(float p) {
        return smooth((p - 0.28f) / 0.12f) * (1f - smooth((p - 0.76f) / 0.10f));
    }

    public static float heat(float p) {
        return smooth((p - 0.035f) / 0.38f) * (1f - smooth((p - 0.79f) / 0.21f));
    }

    public static float smooth(float v) { float t = Math.max(0f, Math.min(1f, v)); return t * t * (3 - 2 * t); }

    /**
     * Turns made after elapsed of total ticks: speeding up smoothly, holding full speed, then
     * slowing down, scaled so the whole run ends on a whole number of sixths of a turn.
     */
    public static float turns(float elapsed, float total) {
        // Ticks are converted to seconds at 20 per second.
        double t = elapsed / 20.0, span = total / 20.0;
        double a = 0.04 * span, b = 0.34 * span, c = 0.82 * span, d = 0.97 * span;
        // area is the distance covered at unit top speed, since each smoothstep ramp averages half
        // speed.
        double area = (b - a) * 0.5 + (c - b) + (d - c) * 0.5;
        double u = Math.max(0, Math.min(1, (t - a) / (b - a))), v = Math.max(0, Math.min(1, (t - c) / (d - c)));
        double integral = (b - a) * (u * u * u - 0.5 * u * u * u * u) + Math.max(0, Math.min(t - b, c - b))
                + (d - c) * (v - v * v * v + 0.5 * v * v * v * v);
        // The result ends at exactly round(area * 6), a whole number of turns. For example, 100
        // ticks gives area 3.525 and 21 turns.
        return (float) (Math.round(area * 6.0) * integral / area);
    }

    /** {@link #turns} as an angle in radians. */
    public static float angle(float elapsed, float total) { return turns(elapsed, total) * (float) (2 * Math.PI); }

    public static float centre(boolean large, float p) {
        // The peak is 8 when large and 4 otherwise.
        return (large ? 128 : 64) / 16f * smooth5((p - 0.08f) / 0.3f) * (1f - smooth5((p - 0.83f) / 0.14f));
    }

    private static float smooth5(float v) {
        float t = Math.max(0f, Math.min(1f, v));
        return t * t * t * (t * (t * 6 - 15) + 10);
    }
}
