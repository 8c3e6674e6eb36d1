package fun.zalvelio.cores;

/** Cinque ondate di sculk dopo lo scoppio, una ogni SPACING tick. */
public final class SculkWaveSequence {
    private SculkWaveSequence() {
    }

    public static final int COUNT = 5, SPACING = 18, LIFETIME = 96;

    public static int index(int elapsed, int total) {
        // Waves fire at burst ages 0, 18, 36, 54 and 72, and only on those exact ticks. Every
        // other tick returns -1.
        int age = elapsed - Math.round(ActivationClock.burstTick(total));
        return age >= 0 && age % SPACING == 0 && age / SPACING < COUNT ? age / SPACING : -1;
    }

    public static boolean charge(int elapsed, int total) {
        // True on exactly one tick, 30 ticks before the rounded burst tick.
        return elapsed == Math.round(ActivationClock.burstTick(total)) - 30;
    }

    /** Portata dell’ondata, maggiore per la versione grande. */
    public static float range(boolean large) { return large ? 36f : 28f; }
}
