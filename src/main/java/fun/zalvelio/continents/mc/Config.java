package fun.zalvelio.continents.mc;
import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Holds only handles into SPEC. Each value is read through get() when used, and a ModConfigSpec
 * value cannot be read before its config file has loaded, so these fields must not be read during
 * class setup.
 */
public final class Config {

    // --- Спавн ---
    public enum SpawnMode { ISLAND, CONTINENT, VANILLA }

    /**
     * The same name-based storage applies here, so any rename has to be matched in existing config
     * files.
     */
    public enum TitleFallback { TITLE, ACTIONBAR, NONE }

    /**
     * NONE is a valid saved choice, so code reading a MessageMode setting has to handle it and
     * show nothing, not fall back to another mode.
     */
    public enum MessageMode { ACTIONBAR, CHAT, NONE }

    /**
     * SPEC is the single spec object the value handles belong to. The values are only usable once
     * this spec is the one registered and loaded.
     */
    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.EnumValue<SpawnMode> SPAWN_MODE;
    public static final ModConfigSpec.IntValue SPAWN_RADIUS;
    public static final ModConfigSpec.BooleanValue WORLD_BORDER;

    public static final ModConfigSpec.IntValue MAP_MAX_MARKS;
    public static final ModConfigSpec.IntValue MAP_TEAM_MAX_MARKS;

    // --- Острова ---
    public static final ModConfigSpec.ConfigValue<String> SPAWN_ISLAND_NAME;

    // --- Экран "вы вошли в ..." ---
    public static final ModConfigSpec.BooleanValue TITLES_ENABLED;
    public static final ModConfigSpec.BooleanValue TITLES_CONTINENTS;
    public static final ModConfigSpec.EnumValue<TitleFallback> TITLES_FALLBACK;
    public static final ModConfigSpec.BooleanValue TITLES_SEAS;
    public static final ModConfigSpec.BooleanValue TITLES_HIDE_BIOMES;

    public static final ModConfigSpec.BooleanValue OIL_ENABLED;
    public static final ModConfigSpec.DoubleValue OIL_OCEAN_CHANCE;
    public static final ModConfigSpec.DoubleValue OIL_SEA_CHANCE;
    public static final ModConfigSpec.DoubleValue OIL_ISLAND_CHANCE;
    public static final ModConfigSpec.IntValue OIL_OCEAN_AMOUNT;
    public static final ModConfigSpec.IntValue OIL_SEA_AMOUNT;
    public static final ModConfigSpec.IntValue OIL_ISLAND_AMOUNT;

    public static final ModConfigSpec.BooleanValue STORM_ENABLED;
    public static final ModConfigSpec.DoubleValue STORM_LIGHTNING_DAMAGE;
    public static final ModConfigSpec.DoubleValue STORM_AIMED_SECONDS;
    public static final ModConfigSpec.DoubleValue STORM_NEAR_SECONDS;
    public static final ModConfigSpec.DoubleValue STORM_FAR_SECONDS;
    public static final ModConfigSpec.DoubleValue STORM_REEF_FOG;
    public static final ModConfigSpec.DoubleValue STORM_RING_FOG;

    /**
     * This value lives in the config file, so it persists across restarts and can be edited by
     * hand, unlike the compile-time constant CURRENT_DEFAULTS.
     */
    public static final ModConfigSpec.IntValue DEFAULTS_VERSION;
    public static final ModConfigSpec.BooleanValue ISLAND_WEATHER;
    public static final ModConfigSpec.DoubleValue ISLAND_WEATHER_MINUTES;
    public static final ModConfigSpec.DoubleValue ISLAND_STORM_SHARE;
    public static final ModConfigSpec.DoubleValue ISLAND_LIGHTNING_DAMAGE;
    public static final ModConfigSpec.DoubleValue ISLAND_NEAR_SECONDS;
    public static final ModConfigSpec.DoubleValue ISLAND_AIMED_SECONDS;
    public static final ModConfigSpec.DoubleValue ISLAND_FAR_SECONDS;

    public static final ModConfigSpec.EnumValue<MessageMode> COLD_MESSAGES;
    public static final ModConfigSpec.ConfigValue<String> COLD_MSG_ENTER;
    public static final ModConfigSpec.ConfigValue<String> COLD_MSG_LIGHT;
    public static final ModConfigSpec.ConfigValue<String> COLD_MSG_FROSTBITE;
    public static final ModConfigSpec.ConfigValue<String> COLD_MSG_HEAVY;
    public static final ModConfigSpec.ConfigValue<String> COLD_MSG_DEADLY;
    public static final ModConfigSpec.ConfigValue<String> COLD_MSG_WARMING;
    public static final ModConfigSpec.ConfigValue<String> COLD_MSG_WARM;

    public static final ModConfigSpec.BooleanValue HEAT_ENABLED;
    public static final ModConfigSpec.DoubleValue HEAT_STAGE_LIGHT;
    public static final ModConfigSpec.DoubleValue HEAT_STAGE_DIZZY;
    public static final ModConfigSpec.DoubleValue HEAT_STAGE_BLACKOUT;
    public static final ModConfigSpec.DoubleValue HEAT_STAGE_DEADLY;
    public static final ModConfigSpec.DoubleValue HEAT_COOL_LIGHT;
    public static final ModConfigSpec.DoubleValue HEAT_COOL_DEADLY;
    public static final ModConfigSpec.DoubleValue HEAT_DEADLY_DAMAGE;
    /**
     * The wildcard list type matches what ModConfigSpec list definitions return. Elements can be
     * read as String, but nothing can be added through this type.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> HEAT_DRINKS;
    public static final ModConfigSpec.DoubleValue HEAT_WATER_BOTTLE;
    public static final ModConfigSpec.EnumValue<MessageMode> HEAT_MESSAGES;
    public static final ModConfigSpec.ConfigValue<String> HEAT_MSG_ENTER;
    public static final ModConfigSpec.ConfigValue<String> HEAT_MSG_LIGHT;
    public static final ModConfigSpec.ConfigValue<String> HEAT_MSG_DIZZY;
    public static final ModConfigSpec.ConfigValue<String> HEAT_MSG_BLACKOUT;
    public static final ModConfigSpec.ConfigValue<String> HEAT_MSG_DEADLY;
    public static final ModConfigSpec.ConfigValue<String> HEAT_MSG_COOLING;
    public static final ModConfigSpec.ConfigValue<String> HEAT_MSG_COOL;
    public static final ModConfigSpec.ConfigValue<String> HEAT_MSG_DRINK;

    public static final ModConfigSpec.BooleanValue BLIZZARD_ENABLED;
    public static final ModConfigSpec.DoubleValue BLIZZARD_SEA_FOG;
    public static final ModConfigSpec.DoubleValue BLIZZARD_COAST_FOG;
    public static final ModConfigSpec.DoubleValue BLIZZARD_LAND_FOG;
    public static final ModConfigSpec.BooleanValue WINTER_WEATHER;
    public static final ModConfigSpec.DoubleValue WINTER_WEATHER_MINUTES;
    public static final ModConfigSpec.DoubleValue WINTER_STORM_SHARE;
    public static final ModConfigSpec.DoubleValue BLIZZARD_LAND_STORM_FOG;
    public static final ModConfigSpec.EnumValue<MessageMode> BLIZZARD_MESSAGES;
    public static final ModConfigSpec.ConfigValue<String> BLIZZARD_MSG_START;
    public static final ModConfigSpec.ConfigValue<String> BLIZZARD_MSG_END;

    public static final ModConfigSpec.BooleanValue SAND_ENABLED;
    public static final ModConfigSpec.DoubleValue SAND_EVERY_MINUTES;
    public static final ModConfigSpec.DoubleValue SAND_JITTER_MINUTES;
    public static final ModConfigSpec.DoubleValue SAND_CHANCE;
    public static final ModConfigSpec.DoubleValue SAND_MIN_MINUTES;
    public static final ModConfigSpec.DoubleValue SAND_MAX_MINUTES;
    public static final ModConfigSpec.DoubleValue SAND_WARNING_SECONDS;
    public static final ModConfigSpec.DoubleValue SAND_FOG;
    public static final ModConfigSpec.EnumValue<MessageMode> SAND_MESSAGES;
    public static final ModConfigSpec.ConfigValue<String> SAND_MSG_WARNING;
    public static final ModConfigSpec.ConfigValue<String> SAND_MSG_START;
    public static final ModConfigSpec.ConfigValue<String> SAND_MSG_END;

    public static final ModConfigSpec.BooleanValue WIND_ENABLED;
    public static final ModConfigSpec.DoubleValue WIND_WINTER_SECONDS;
    public static final ModConfigSpec.DoubleValue WIND_WINTER_MIN;
    public static final ModConfigSpec.DoubleValue WIND_WINTER_MAX;
    public static final ModConfigSpec.DoubleValue WIND_SAND_SECONDS;
    public static final ModConfigSpec.DoubleValue WIND_SAND_MIN;
    public static final ModConfigSpec.DoubleValue WIND_SAND_MAX;
    public static final ModConfigSpec.DoubleValue WIND_SAND_STRONG_CHANCE;
    public static final ModConfigSpec.DoubleValue WIND_SAND_STRONG_MIN;
    public static final ModConfigSpec.DoubleValue WIND_SAND_STRONG_MAX;
    public static final ModConfigSpec.IntValue WIND_SHELTER;

    public static final ModConfigSpec.BooleanValue COLD_ENABLED;
    public static final ModConfigSpec.DoubleValue COLD_STAGE_LIGHT;
    public static final ModConfigSpec.DoubleValue COLD_STAGE_FROSTBITE;
    public static final ModConfigSpec.DoubleValue COLD_STAGE_HEAVY;
    public static final ModConfigSpec.DoubleValue COLD_STAGE_DEADLY;
    public static final ModConfigSpec.DoubleValue COLD_WARM_LIGHT;
    public static final ModConfigSpec.DoubleValue COLD_WARM_DEADLY;
    public static final ModConfigSpec.DoubleValue COLD_WATER;
    public static final ModConfigSpec.IntValue COLD_CAMPFIRE_RADIUS;
    /**
     * Same wildcard list type as HEAT_DRINKS, so elements can only be read as String.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> COLD_HEAT;
    public static final ModConfigSpec.ConfigValue<String> COLD_MSG_WARMING_HEAT;
    public static final ModConfigSpec.ConfigValue<String> COLD_MSG_HEAT_LIMIT;
    public static final ModConfigSpec.BooleanValue COLD_FIRE_OUT;
    public static final ModConfigSpec.DoubleValue COLD_HEAVY_DAMAGE;
    public static final ModConfigSpec.DoubleValue COLD_DEADLY_DAMAGE;
    /**
     * Same wildcard list type as HEAT_DRINKS, so elements can only be read as String.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> COLD_DRINKS;
    public static final ModConfigSpec.ConfigValue<String> COLD_MSG_DRINK;
    public static final ModConfigSpec.DoubleValue COLD_LEATHER_SLOWDOWN;
    public static final ModConfigSpec.DoubleValue COLD_WATER_SHOCK;
    public static final ModConfigSpec.DoubleValue COLD_WATER_DEADLY;
    public static final ModConfigSpec.ConfigValue<String> COLD_MSG_WATER;
    public static final ModConfigSpec.DoubleValue HEAT_HAT_SLOWDOWN;
    public static final ModConfigSpec.BooleanValue STORM_PEARLS;

    public static final ModConfigSpec.BooleanValue SEA_ENABLED;
    public static final ModConfigSpec.IntValue SEA_COUNT;
    public static final ModConfigSpec.DoubleValue SEA_RADIUS_MIN;
    public static final ModConfigSpec.DoubleValue SEA_RADIUS_MAX;
    public static final ModConfigSpec.DoubleValue SEA_FOG;
    public static final ModConfigSpec.DoubleValue SEA_LIGHTNING_DAMAGE;
    public static final ModConfigSpec.DoubleValue SEA_AIMED_SECONDS;
    public static final ModConfigSpec.DoubleValue SEA_NEAR_SECONDS;
    public static final ModConfigSpec.DoubleValue SEA_FAR_SECONDS;
    public static final ModConfigSpec.ConfigValue<String> SEA_MESSAGE;

    public static final ModConfigSpec.BooleanValue TURBULENCE_ENABLED;
    public static final ModConfigSpec.DoubleValue TURBULENCE_WALL;
    public static final ModConfigSpec.DoubleValue TURBULENCE_SEA;
    public static final ModConfigSpec.DoubleValue TURBULENCE_POCKETS;
    public static final ModConfigSpec.DoubleValue TURBULENCE_SPEED;
    public static final ModConfigSpec.DoubleValue TURBULENCE_ROCK;

    public static final ModConfigSpec.BooleanValue IMPORT_ENABLED;
    public static final ModConfigSpec.ConfigValue<String> IMPORT_FOLDER;

    public static final ModConfigSpec.BooleanValue QUAKE_ENABLED;
    public static final ModConfigSpec.DoubleValue QUAKE_EVERY_MINUTES;
    public static final ModConfigSpec.DoubleValue QUAKE_JITTER_MINUTES;
    public static final ModConfigSpec.DoubleValue QUAKE_CHANCE;
    public static final ModConfigSpec.DoubleValue QUAKE_MIN_SECONDS;
    public static final ModConfigSpec.DoubleValue QUAKE_MAX_SECONDS;
    public static final ModConfigSpec.DoubleValue QUAKE_WARNING_SECONDS;
    public static final ModConfigSpec.DoubleValue QUAKE_SHAKE;
    public static final ModConfigSpec.DoubleValue QUAKE_STAGGER;
    public static final ModConfigSpec.EnumValue<MessageMode> QUAKE_MESSAGES;
    public static final ModConfigSpec.ConfigValue<String> QUAKE_MSG_WARNING;
    public static final ModConfigSpec.ConfigValue<String> QUAKE_MSG_START;
    public static final ModConfigSpec.ConfigValue<String> QUAKE_MSG_END;

    public static final ModConfigSpec.ConfigValue<String> STORM_MSG_PEARL;
    public static final ModConfigSpec.BooleanValue BLIZZARD_PEARLS;
    public static final ModConfigSpec.ConfigValue<String> BLIZZARD_MSG_PEARL;

    /**
     * Compile-time constant, so any use of it is inlined into classes that read it. Changing it
     * does not rewrite values already stored in existing config files.
     */
    private static final int CURRENT_DEFAULTS = 6;

    /**
     * Default text for a String setting. Once a config file exists, the saved string is used
     * instead, so editing this constant only affects newly generated files or reset values.
     */
    private static final String COLD_ENTER =
            "Лютый холод! Кожаная броня замедлит замерзание. Согреет костёр, понемногу - крепкие напитки "
                    + "и горячая еда.";
    /**
     * Same rule as COLD_ENTER: changing this default does not update text already saved in
     * existing config files.
     */
    private static final String HEAT_ENTER =
            "Палящее солнце! Головной убор замедлит перегрев. Спасают тень и прохладные напитки.";

    /**
     * Namespace prefix including the ':' separator, so a full id is the prefix plus an item path.
     * For example, LIQUOR + "x" gives "kaleidoscope_world_liquor:x". Adding another ':' would
     * produce an invalid id.
     */
    private static final String LIQUOR = "kaleidoscope_world_liquor:";
    /**
     * Same prefix rule as LIQUOR: the trailing ':' is already included.
     */
    private static final String TAVERN = "kaleidoscope_tavern:";
    /**
     * Same prefix rule as LIQUOR: the trailing ':' is already included.
     */
    private static final String COOKERY = "kaleidoscope_cookery:";
}
