package fun.zalvelio.cores;

/** Timeline in tick delle sequenze dell’Ender Keeper. */
public final class EnderKeeperSequence {
    private EnderKeeperSequence() {
    }

    public static final int NONE = 0, ARRIVE = 1, DESCEND = 2, STATION = 3, SUMMON = 4, EMERGE = 5;
    /**
     * The arrival timeline runs from 0 to ARRIVE_END = 268 ticks.
     */
    public static final int RIFT_OPEN = 28;
    public static final int DESCEND_FROM = 12, DESCEND_TO = 62;
    public static final int INSPECT_TO = 158, PULL_FROM = 158, DEATH = 200;
    public static final int RIFT_CLOSE_FROM = 214, RIFT_CLOSE_TO = 250, SETTLE_TO = 262, ARRIVE_END = 268;

    /** Altezza dello squarcio all’arrivo. */
    public static final float RIFT_ABOVE = 34f;

    public static final int SCAN_FROM = 70, SCAN_TO = 140;
    public static final float ORBIT_RADIUS = 13f, ORBIT_UP = 4f, ORBIT_TURNS = 1.25f;
    public static final int SOLO_OPEN = 30, SOLO_FROM = 18, SOLO_TO = 120;
    public static final int SOLO_CLOSE_FROM = 112, SOLO_CLOSE_TO = 150, DESCEND_END = 150;
    /** Altezza dello squarcio nella discesa da solo. */
    public static final float SOLO_RIFT_ABOVE = 30f;

    /** Evocazione: preparazione, pilastri (uno spike ogni SPIKE tick), drago e spawn. */
    public static final int PREPARE = 1, PILLARS = 102, SPIKE = 40, SPIKES = 10, DRAGON = 503, SPAWN = DRAGON + 100;
    /**
     * SPAWN is 603 and RIFT_READY is 548.
     */
    public static final int RIFT_READY = DRAGON + 45;

    /** Indice dello spike in costruzione a {@code t}, -1 fuori dalla fase dei pilastri. */
    public static int spike(int t) { return (t < PILLARS || t >= PILLARS + SPIKES * SPIKE) ? -1 : (t - PILLARS) / SPIKE; }
    /**
     * True only on the last tick of spike k's 40-tick window. For k = 0 that is t = 141.
     */
    public static boolean rebuilt(int t, int k) { return t == PILLARS + k * SPIKE + SPIKE - 1; }
    /**
     * Turns a stage-relative time into a point on the single summon timeline. Stages above 2 or
     * below 0 use the DRAGON offset.
     */
    public static int summonTick(int stage, int time) {
        return switch (stage) { case 0 -> 0; case 1 -> PREPARE + time; case 2 -> PILLARS + time; default -> DRAGON + time; };
    }

    public static final int VANISH_FROM = 18, VANISH_TO = 64;
    public static final int EMERGE_CLOSE_FROM = 50, EMERGE_CLOSE_TO = 92, EMERGE_END = 100;
    public static final int STATION_ABOVE = 6;

    public static final int DRAGON_SPAWN_Y = 128;

    /** Apertura dello squarcio: sale tra open0 e open1, cala tra close0 e close1. */
    public static float rift(float t, float open0, float open1, float close0, float close1) {
        // Requires open1 > open0 and close1 > close0, or the divisions break. Taking the smaller
        // of in and out lets the closing phase begin before the opening is complete.
        if (t < open0 || t >= close1) return 0f;
        float in = smooth((t - open0) / (open1 - open0));
        float out = t < close0 ? 1f : 1f - smooth((t - close0) / (close1 - close0));
        return Math.min(in, out);
    }

    /** Trazione da PULL_FROM a DEATH: lenta all’inizio, piena alla fine. */
    public static float pull(float t) {
        float k = Math.max(0f, Math.min(1f, (t - PULL_FROM) / (DEATH - PULL_FROM)));
        // Smoothstep times k, so it grows even slower at the start. Halfway through the 42 ticks
        // it is 0.5 × 0.5 = 0.25.
        return k * k * (3f - 2f * k) * k;
    }

    /** Avanzamento della scansione, leggermente oltre 0 e 1 ai bordi. */
    public static float scan(float t) {
        // Goes from -0.08 at t = 70 to 1.08 at t = 140, and is 0.5 at t = 105.
        return -0.08f + 1.16f * Math.max(0f, Math.min(1f, (t - SCAN_FROM) / (SCAN_TO - SCAN_FROM)));
    }

    public static float smooth(float k) { k = Math.max(0f, Math.min(1f, k)); return k * k * (3f - 2f * k); }
}
