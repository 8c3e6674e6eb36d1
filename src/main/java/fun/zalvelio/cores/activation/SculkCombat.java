package fun.zalvelio.cores.activation;

/**
 * The arithmetic of striking an active core.
 */
public final class SculkCombat {

    private SculkCombat() {}

    /**
     * The damage of one hit.
     *
     * <p>A netherite hit deals the health above 3 plus any absorption, or nothing
     * when the health is 3 or less. Any other hit deals a fixed amount, more when
     * {@code large}.
     */
    public static float damage(float health, float absorption, boolean netherite, boolean large) {
        // Example: health 10 with absorption 4 gives 7 + 4 = 11. Netherite never takes health
        // below 3.
        if (netherite) {
            if (health <= 3.0f) return 0.0f;
            return Math.max(0.0f, health - 3.0f) + Math.max(0.0f, absorption);
        }
        return large ? 60.0f : 40.0f;
    }
}
