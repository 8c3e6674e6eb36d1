package fun.zalvelio.cores.client;

/**
 * Дыхание костей модели во время активации: добавка к масштабу по имени кости и огибающая по
 * прогрессу.
 */
public final class SculkMotion {

    private SculkMotion() {
    }

    private static float smooth(float x) {
        x = Math.max(0F, Math.min(1F, x));
        // This is the 6x^5 - 15x^4 + 10x^3 curve on a clamped input. It has zero slope at 0 and 1,
        // and 0.5 maps to 0.5.
        return x * x * x * (x * (x * 6F - 15F) + 10F);
    }

    /** Добавка к масштабу кости; для неизвестных костей ноль. */
    public static float extraScale(String bone) {
        return switch (bone) {
            case "energy_act" -> 0.06F;
            case "energy_1_act" -> 0.04F;
            case "energy_2_act" -> 0.07F;
            case "shards_act" -> 0.10F;
            case "ring_1_act" -> 0.14F;
            default -> 0F;
        };
    }

    /** Плавно нарастает после начала, держится и спадает к концу; до начала ноль. */
    public static float envelope(float progress) {
        // The envelope rises over progress 0.06 to 0.40 and falls over 0.78 to 0.98. For example,
        // progress 0.23 gives 0.5. The result stays within 0 to 1.
        return progress < 0F ? 0F : smooth((progress - 0.06F) / 0.34F) * (1F - smooth((progress - 0.78F) / 0.20F));
    }
}
