package fun.zalvelio.engines;

import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Server config: the stress units the Bagua Engine provides.
 */
public final class EnginesConfig {

    /** Default stress units provided by the Bagua Engine. */
    public static final double BAGUA_DEFAULT = 48_000;

    static final ModConfigSpec SPEC;
    /**
     * The spec corrects an out-of-range setting, so negative values never reach the cache.
     */
    private static final ModConfigSpec.DoubleValue BAGUA_STRESS_PROVIDE;

    /** The config value, cached at load and reload. */
    public static volatile double baguaCapacity = BAGUA_DEFAULT;

    private EnginesConfig() {}

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        b.push("engines");
        BAGUA_STRESS_PROVIDE = b
            .comment("Stress units provided by the Bagua Engine, the same at any speed (the Yin Yang Engine gives 32768)")
            .translation("zalvelio_engines.configuration.bagua_stress_provide")
            .defineInRange("bagua_stress_provide", BAGUA_DEFAULT, 0, Double.MAX_VALUE);
        b.pop();
        SPEC = b.build();
    }

    static void onLoad(ModConfigEvent.Loading e) {
        // Events for other specs are ignored, so only this spec's load sets the cache.
        if (ZalveLioEngines.ours(e)) baguaCapacity = BAGUA_STRESS_PROVIDE.get();
    }

    static void onReload(ModConfigEvent.Reloading e) {
        if (ZalveLioEngines.ours(e)) baguaCapacity = BAGUA_STRESS_PROVIDE.get();
    }
}
