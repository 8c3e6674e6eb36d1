package fun.zalvelio.cores;

/**
 * Gli stadi del Drago di Ossidiana e i parametri che dipendono dal tier.
 */
public final class DragonTier {

    private DragonTier() {
    }

    /**
     * Tier values double as indices into every per-tier array below.
     */
    public static final int NONE = 0, AWAKENED = 1, SHATTERED = 2, SOVEREIGN = 3;

    /** Chiave del tier del drago. */
    public static final String TAG = "trcores_dragon_tier";

    /**
     * NONE is not a valid dragon tier.
     */
    public static boolean valid(int tier) {
        return tier >= AWAKENED && tier <= SOVEREIGN;
    }

    /**
     * Unlike valid, this keeps NONE.
     */
    public static int clamp(int tier) {
        return Math.max(NONE, Math.min(SOVEREIGN, tier));
    }

    // ── salute effettiva al tier ────────────────────────────────────────────────

    public static final double[] HEALTH = {200, 300, 500, 800};

    /** Moltiplicatore del danno per tier. */
    public static final float[] DAMAGE = {1f, 1f, 1.3f, 1.7f};

    /** Cadenza per tier; in ira si moltiplica per {@link #RAGE_PACE}. */
    public static final int[] PACE = {0, 220, 170, 130};
    public static final float RAGE_PACE = 0.7f;
    public static final float RAGE_AT = 0.4f;

    // ── quantità per tier ───────────────────────────────────────────────────────

    public static final int[] FAN = {0, 3, 4, 5};

    public static final int[] METEORS = {0, 1, 2, 3};

    public static final int[] RINGS = {0, 0, 1, 2};

    /** Soglie a cui avviene la ricrescita, per tier. */
    public static final float[][] REGROW_AT = {{}, {}, {0.5f}, {0.66f, 0.33f}};

    /**
     * Indexed by tier, like REGROW_AT.
     */
    public static final int[] REGROW = {0, 0, 3, 4};

    // ── colori ──────────────────────────────────────────────────────────────────

    public static final int[] DEEP = {0x4A0E6E, 0x4A0E6E, 0x0E4A52, 0x5A0620};

    public static final int[] MAIN = {0xD23EF2, 0xB347FF, 0x3FE6D8, 0xFF2E6E};
    public static final int[] LIGHT = {0xF39CFF, 0xF0C8FF, 0xC8FFF6, 0xFFE2EC};
    public static final int RAGE = 0xFFF0F4;

    public static final int ATTACK = 0xA21CE0;
    public static final int ATTACK_LIGHT = 0xD98CFF;
    public static final int ATTACK_DEEP = 0x34064A;

    /** Cadenza al tier, accorciata in ira. */
    public static int pace(int tier, boolean rage) {
        // Only this lookup clamps the tier. The other arrays are read with the raw index.
        int p = PACE[clamp(tier)];
        // Examples: tier 3 in rage gives round(130 × 0.7) = 91, and tier 1 in rage gives 154. NONE
        // stays at 0.
        return rage ? Math.round(p * RAGE_PACE) : p;
    }

    /** Se la disposizione {@code kind} è disponibile al tier. */
    public static boolean has(int tier, int kind) {
        return switch (kind) {
            // The tier is not clamped, so values above SOVEREIGN pass every check.
            case DragonHazards.METEOR, DragonHazards.FAN -> tier >= AWAKENED;
            case DragonHazards.GROW, DragonHazards.WAVE, DragonHazards.DIVE -> tier >= SHATTERED;
            case DragonHazards.BEAM, DragonHazards.LANE, DragonHazards.CALL -> tier >= SOVEREIGN;
            default -> false;
        };
    }

}
