/*
 * Builds the oil fields' settings from the current config on each call. It passes the enabled
 * flag, then the ocean, sea and island chances, then the three amounts, in constructor order.
 */
package fun.zalvelio.continents.mc;

import fun.zalvelio.continents.core.OilFields;

/** The oil fields' settings from the {@code oil} section of the config. */
public final class OilHook {
    private OilHook() {
    }

    public static OilFields.Settings settings() {
        return new OilFields.Settings(Config.OIL_ENABLED.get(), Config.OIL_OCEAN_CHANCE.get(), Config.OIL_SEA_CHANCE.get(),
                Config.OIL_ISLAND_CHANCE.get(), Config.OIL_OCEAN_AMOUNT.get(), Config.OIL_SEA_AMOUNT.get(),
                Config.OIL_ISLAND_AMOUNT.get());
    }
}
