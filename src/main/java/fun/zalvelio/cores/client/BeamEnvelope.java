package fun.zalvelio.cores.client;

/** Opacity that falls from 1 to 0 between {@code fadeIn} and {@code fadeOut} along a smootherstep. */
public final class BeamEnvelope {
    private BeamEnvelope() {}

    public static float opacity(float p, float fadeIn, float fadeOut) {
        float out = Math.max(0F, Math.min(1F, (p - fadeIn) / (fadeOut - fadeIn)));
        // Smootherstep 6t^5 - 15t^4 + 10t^3; e.g. fadeIn 0.2, fadeOut 0.6, p 0.4 gives out 0.5 and
        // opacity 0.5.
        float eased = out * out * out * (out * (out * 6F - 15F) + 10F);
        return 1F - eased;
    }
}
