package fun.zalvelio.cores;

/**
 * Disposizioni del Drago di Ossidiana: tipi, costanti e tempi in tick dall’avvio.
 */
public final class DragonHazards {

    private DragonHazards() {
    }

    /** Quale disposizione. */
    public static final int METEOR = 0, WAVE = 1, DIVE = 2, GROW = 3,
            BEAM = 4, LANE = 5, FAN = 6, CALL = 7;

    /** Tick totali della disposizione {@code kind} (0 se non ha una durata propria). */
    public static int length(int kind, int extra) {
        // Durations in ticks. WAVE with one ring is 6 + 0 + ceil(69 / 0.55) = 126, plus 6, giving
        // 138, and each extra ring adds 34. An extra of 0 or less counts as one ring. LANE is 4 +
        // ceil(92 / 2.4) = 39, plus 14, giving 57. FAN falls to the default and returns 0.
        return switch (kind) {
            // For METEOR, extra is added as ticks ahead of the METEOR_AFTER pause.
            case METEOR -> extra + METEOR_AFTER;
            case WAVE -> WAVE_WARN + (Math.max(1, extra) - 1) * RING_GAP
                    + (int) Math.ceil((WAVE_TO - WAVE_FROM) / WAVE_SPEED) + 6;
            case DIVE -> DIVE_END;
            case GROW -> GROW_END;
            case BEAM -> BEAM_END;
            case LANE -> LANE_WARN + (int) Math.ceil(2 * LANE_HALF / LANE_SPEED) + LANE_AFTER;
            case CALL -> CALL_END;
            default -> 0;
        };
    }

    /** METEOR — tick di avviso per tier, raggio, altezza di caduta, pausa dopo lo scoppio e danno. */
    public static final int[] METEOR_WARN = {40, 40, 32, 26};
    public static final float METEOR_RADIUS = 3.2f;
    public static final float METEOR_HEIGHT = 42f;
    public static final int METEOR_AFTER = 24;
    public static final float METEOR_DAMAGE = 7f;

    /** WAVE — anelli concentrici: avviso, distanza in tick tra due anelli successivi, raggio
     * iniziale e finale, velocità, spessore del fronte e danno. */
    public static final int WAVE_WARN = 6;
    public static final int RING_GAP = 34;
    public static final float WAVE_FROM = 5f, WAVE_TO = 74f;
    public static final float WAVE_SPEED = 0.55f, WAVE_BAND = 0.95f;
    public static final float WAVE_DAMAGE = 4f;
    /** Galleggiamento dato dall’onda, per tier: durata in tick… */
    public static final int[] WAVE_FLOAT = {0, 0, 40, 60};
    /** …e livello. */
    public static final int[] WAVE_FLOAT_LEVEL = {0, 0, 1, 2};

    /** DIVE — tempi della picchiata (vedi diveScale/diveExit/diveRift) e spostamenti. */
    public static final int DIVE_OPEN = 12, DIVE_ENTER = 20, DIVE_CLOSE_FROM = 30, DIVE_END = 48;
    public static final float DIVE_BEHIND = 30f, DIVE_UP = 16f, DIVE_JUMP = 60f;

    /** GROW — tick dello spawn e fine della disposizione. */
    public static final int GROW_SPAWN = 40, GROW_END = 52;

    /** BEAM — mira, fine, intervallo tra i colpi, velocità, larghezza e danno. */
    public static final int BEAM_AIM = 8;
    public static final int BEAM_END = 90;
    public static final int BEAM_EVERY = 10;
    public static final float BEAM_SPEED = 0.32f;
    public static final float BEAM_WIDTH = 1.1f;
    public static final float BEAM_DAMAGE = 3f;
    /** Portata del raggio. */
    public static final float BEAM_RANGE = 70f;

    /** LANE — corsia: avviso, coda dopo il passaggio, mezza lunghezza, velocità, larghezza,
     * danno e durata dell’oscurità. */
    public static final int LANE_WARN = 4;
    public static final int LANE_AFTER = 14;
    public static final float LANE_HALF = 46f, LANE_SPEED = 2.4f, LANE_WIDTH = 2.3f, LANE_DAMAGE = 8f;
    public static final int LANE_DARKNESS = 80;

    /** CALL — richiamo: invio, fine, intervallo, ricarica, portata, distanza, minimo e tetto. */
    public static final int CALL_SEND = 10, CALL_END = 30;
    public static final int CALL_GAP = 3, CALL_COOLDOWN = 600;
    public static final float CALL_REACH = 96f, CALL_FAR = 16f;
    public static final int CALL_BASE = 3, CALL_MAX = 8;

    /** Avanzamento quadratico della caduta, da 0 a 1 lungo i tick di avviso. */
    public static float meteorFall(float t, int warn) {
        // warn must be above 0. With 0 the division gives NaN or Infinity instead of a clamped
        // value.
        float k = Math.max(0f, Math.min(1f, t / warn));
        return k * k;
    }

    /** Raggio dell’anello {@code ring} a {@code t}, -1 se non c’è ancora o non c’è più. */
    public static float waveRadius(float t, int ring) {
        // Rings are numbered from 0, and ring n starts RING_GAP ticks after ring n-1. Ring 1
        // starts at t = 6 + 34 = 40.
        float run = t - WAVE_WARN - ring * RING_GAP;
        if (run < 0f) return -1f;
        float r = WAVE_FROM + WAVE_SPEED * run;
        // At 0.55 per tick, the radius passes 74 after about 125.5 ticks of running. Past that the
        // ring is reported as gone.
        return r > WAVE_TO ? -1f : r;
    }

    /** Confine davanti della corsia a {@code t}, NaN finché non scorre o dopo che è uscita. */
    public static float laneFront(float t) {
        if (t < LANE_WARN) return Float.NaN;
        // The front starts at -LANE_HALF when t = LANE_WARN and moves 2.4 per tick.
        float f = -LANE_HALF + LANE_SPEED * (t - LANE_WARN);
        // The front reaches 50 at t = 4 + 96 / 2.4 = 44. It is NaN from then on.
        return f > 50f ? Float.NaN : f;
    }

    /** Scala del drago durante la picchiata: si rimpicciolisce e poi torna intero. */
    public static float diveScale(float t) {
        // Shrinks from t = 11 to t = 20 down to 0.04 of full size. It then regrows over 12 ticks,
        // reaching full size at t = 32, where the early-return bound begins.
        if (t < DIVE_OPEN - 1 || t > DIVE_CLOSE_FROM + 2) return 1f;
        if (t < DIVE_ENTER) return 1f - smooth((t - (DIVE_OPEN - 1)) / 9f) * 0.96f;
        return 0.04f + 0.96f * smooth((t - DIVE_ENTER) / 12f);
    }

    /** Apertura dello squarcio di uscita. */
    public static float diveExit(float t) {
        // Opens over t = 17–22, stays full until 30, then closes over the 18 ticks up to DIVE_END.
        if (t < DIVE_ENTER - 3 || t >= DIVE_END) return 0f;
        if (t < DIVE_ENTER + 2) return smooth((t - (DIVE_ENTER - 3)) / 5f);
        if (t < DIVE_CLOSE_FROM) return 1f;
        return 1f - smooth((t - DIVE_CLOSE_FROM) / 18f);
    }

    /** Apertura dello squarcio di ingresso. */
    public static float diveRift(float t) {
        if (t < 0 || t >= DIVE_END) return 0f;
        // Opens over the first 12 ticks and closes on the same 30–48 window as diveExit.
        if (t < DIVE_OPEN) return smooth(t / DIVE_OPEN);
        if (t < DIVE_CLOSE_FROM) return 1f;
        return 1f - smooth((t - DIVE_CLOSE_FROM) / 18f);
    }

    /**
     * Clamped smoothstep 3k² − 2k³. It maps 0 to 0, 0.5 to 0.5 and 1 to 1.
     */
    public static float smooth(float k) {
        k = Math.max(0f, Math.min(1f, k));
        return k * k * (3f - 2f * k);
    }
}
