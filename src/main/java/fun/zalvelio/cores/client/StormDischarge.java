package fun.zalvelio.cores.client;

/**
 * Firing cadence of the storm's ambient arcs. Each lane's flashes are a pure function of the clock
 * and an integer lane index, so they need no per-tick state.
 */
public final class StormDischarge {
    private StormDischarge() {
    }

    /** Position inside the current five-unit cycle, in the {@code [0, 5)} range; lanes are staggered. */
    public static float phase(float ticks, int lane) {
        float lane_time = ticks + lane * 1.371F;
        // Floor-based wrap keeps the result in [0, 5) even when lane_time is negative, where %
        // would go negative: -1.0 gives -1 - (-1 * 5) = 4.
        return lane_time - (float) Math.floor(lane_time / 5.0F) * 5.0F;
    }

    /** Which five-unit cycle this is — the seed for everything that lasts one cycle. */
    public static long epoch(float ticks, int lane) {
        // Uses the same 1.371 lane offset and period as phase(), so the epoch steps exactly when
        // the phase wraps to 0.
        return (long) Math.floor((ticks + lane * 1.371F) / 5.0F);
    }

    /** Lightning brightness: a sharp first stroke, a fainter echo, dark everywhere in between. */
    public static float pulse(float ticks, int lane) {
        float q = phase(ticks, lane);
        // A flash rises almost instantly...
        if (q < 0.12F) {
            return q / 0.12F;
        }
        // ...and falls off more slowly.
        if (q < 0.85F) {
            return 1.0F - (q - 0.12F) / 0.73F;
        }
        // The faint secondary flicker that follows the first.
        if (q > 1.5F && q < 2.05F) {
            // Rises over 0.08 units to a 0.42 peak, then falls linearly to zero at q = 2.05;
            // between 0.85 and 1.5 the lane is dark.
            return 0.42F * Math.min(1.0F, (q - 1.5F) / 0.08F) * (1.0F - (q - 1.5F) / 0.55F);
        }
        return 0.0F;
    }

    /** How far the stepped leader has reached toward the ground. */
    public static float leader(float ticks, int lane) {
        return Math.min(1.0F, phase(ticks, lane) / 0.24F);
    }
}
