package fun.zalvelio.cores.client;

import net.minecraft.util.Mth;

/** Timing for the collapse clock, as pure functions of activation progress
 * and of ticks since the burst. */
public final class CollapseClock {

    /** Number of bell strikes after the burst, and the ticks between them. */
    public static final int CHIMES = 3;
    public static final float CHIME_TICKS = 18.0f;

    private CollapseClock() {}

    /** Hand angle in radians, 0 = twelve, clockwise — z = -cos, x = sin. The
     * hands spin up until the burst at 0.55p, stand still until 0.82p, then
     * turn slowly backwards. */
    public static float hand(float p, boolean minute) {
        // build rises from 0 to 1 over p = 0–0.55. The angle grows with its square up to 12 turns
        // for the minute hand and 3 for the hour hand. Both are whole turns, so the hands reach
        // twelve exactly at the burst.
        float build = Math.max(0.0f, Math.min(1.0f, p / 0.55f));
        if (p >= 0.55f && p <= 0.82f) return 0.0f; // frozen at zero
        // Turns back at 8 rad per unit of p; at p = 1 that is −1.44 rad.
        if (p > 0.82f) return -(p - 0.82f) * 8f;   // turning back
        float top = Mth.TWO_PI * (minute ? 12 : 3);
        return top * build * build;
    }

    /** Orbit time: follows the elapsed ticks, holds at the burst while the
     * bell strikes, then eases back up to full speed. */
    public static float orbitTime(float elapsed, float burstTick) {
        float settle = burstTick + CHIMES * CHIME_TICKS;
        if (elapsed < burstTick) return elapsed;
        if (elapsed <= settle) return burstTick;
        float rest = elapsed - settle;
        // The first 12 ticks ease in with rest²/24. At rest = 12 this gives 6, the same as rest −
        // 6, so both position and speed join up smoothly.
        return burstTick + (rest < 12f ? rest * rest / 24f : rest - 6f);
    }

    /** Bell crossing index at tick age since the burst, or -1 when silent. */
    public static int strike(float sinceBurst) {
        // There are three strikes across 54 ticks; for example, 40 ticks gives strike 2.
        if (sinceBurst < 0.0f || sinceBurst >= CHIMES * CHIME_TICKS) return -1;
        return (int) (sinceBurst / CHIME_TICKS);
    }
}
