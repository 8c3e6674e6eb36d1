/*
 * Computes weather schedules from the seed and the game tick through Hash, with no stored state,
 * so every caller gets the same answer for the same tick. cycle gives a blended on/off value per
 * slot, and sandstorm finds the storm that is current or comes next. smooth, a clamped smoothstep,
 * eases all these transitions and is also used by StormIsland and Tepui.
 */
package fun.zalvelio.continents.core;

import fun.zalvelio.continents.core.noise.Hash;

import javax.annotation.Nullable;

/** Weather schedules as pure functions of the seed and the game time, the same for every player. */
public final class Weather {

    private static final long SALT_SAND = 0x5A4D;

    private Weather() {}

    /** A timed event: a warning from {@code warn}, active from {@code start} to {@code end}, fading in and out over {@code fade} ticks. */
    public record Sandstorm(long warn, long start, long end, int fade, double strength) {

        public boolean warning(long t) { return t >= warn && t < start; }

        public boolean active(long t) { return t >= start && t < end; }

        /** 0 outside, up to a quarter during the warning, full strength in the middle of the event. */
        public double intensity(long t) {
            if (t < warn || t >= end) return 0;
            // During the warning, intensity ramps linearly from 0 to 0.25. Math.max(1, …) avoids
            // dividing by zero when warn equals start, and the fade divisions below use the same
            // guard.
            if (t < start) return 0.25 * (t - warn) / Math.max(1, start - warn);
            double in = smooth((t - start) / (double) Math.max(1, fade));
            double out = smooth((end - t) / (double) Math.max(1, fade));
            // Intensity rises from a quarter of strength to full strength over fade ticks after
            // start, and the out factor brings it to 0 at end. Strength 0.8, fade 100 and t =
            // start + 50, far from end, give 0.5.
            return strength * (0.25 + 0.75 * in) * out;
        }
    }

    /**
     * An on/off cycle in slots of {@code slot} ticks, each on with probability {@code share};
     * changes blend over the first {@code fade} ticks of a slot. Above 0.5 counts as on.
     */
    public static double cycle(long seed, long salt, long tick, long slot, double share, int fade) {
        // floorDiv keeps negative ticks in the right slot, so pos is always 0..slot-1.
        long i = Math.floorDiv(tick, slot);
        long pos = tick - i * slot;
        double now = on(seed, salt, i, share);
        // The fade is capped at the slot length, so a blend always ends within its slot.
        long f = Math.min(fade, slot);
        if (pos >= f) return now;
        double prev = on(seed, salt, i - 1, share);
        // Blends from the previous slot's value. Going from off to on, pos = f/2 gives 0.5, which
        // does not yet count as on.
        return prev + (now - prev) * smooth((double) pos / f);
    }

    private static double on(long seed, long salt, long slot, double share) {
        return Hash.unit(Hash.hash(seed, salt, slot, 0), 0) < share ? 1 : 0;
    }

    /**
     * The sandstorm going on at {@code tick} or the next one. Period p holds at most one storm
     * (with probability {@code chance}), starting mid-period within ±jitter/2, so starts are
     * period ± jitter apart; it lasts min..max ticks and is announced {@code warn} ticks ahead.
     * A storm is returned until its period is over (or through its last tick, if it runs past it),
     * so callers see {@code tick >= end}. Its strength is 0.7..1; weaker storms let one see farther.
     */
    public static @Nullable Sandstorm sandstorm(long seed, long tick, long period, long jitter, double chance,
                                                long min, long max, long warn, int fade) {
        // The search starts one period back, because a storm begun in the previous period may
        // still be running.
        long p0 = Math.floorDiv(tick, period) - 1;
        // The search covers at most 64 periods and returns null if none holds a storm, for example
        // when chance is 0.
        for (long p = p0; p < p0 + 64; p++) {
            long h = Hash.hash(seed, SALT_SAND, p, 0);
            if (Hash.unit(h, 0) >= chance) continue;
            // Start is the period's midpoint shifted by up to jitter/2 either way.
            long start = p * period + period / 2 + Math.round((Hash.unit(h, 1) - 0.5) * jitter);
            long end = start + min + Math.round(Hash.unit(h, 2) * (max - min));
            // Periods are scanned oldest first. The first storm that has not yet ended, or whose
            // period is not over, is returned, so storms that ended in earlier periods are
            // skipped.
            if (end >= tick || tick < (p + 1) * period)
                return new Sandstorm(start - warn, start, end, fade, 0.7 + 0.3 * Hash.unit(h, 3));
        }
        return null;
    }

    static double smooth(double t) {
        t = t < 0 ? 0 : t > 1 ? 1 : t;
        // Smoothstep 3t² - 2t³, with zero slope at both ends: 0 maps to 0, 0.5 to 0.5 and 1 to 1.
        return t * t * (3 - 2 * t);
    }
}
