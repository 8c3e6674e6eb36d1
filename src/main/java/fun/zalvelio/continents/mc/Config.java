package fun.zalvelio.continents.mc;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

// Config spec and its values, the enums used as setting choices, and the migration of saved settings to the current defaults version.
/**
 * Holds only handles into SPEC. Each value is read through get() when used, and a ModConfigSpec
 * value cannot be read before its config file has loaded, so these fields must not be read during
 * class setup.
 *
 * Holds the mod's single config spec. All values are declared as static finals and defined once,
 * in order, by the static block below.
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

    static {
        var b = new ModConfigSpec.Builder();

        // Every push must be closed by a pop before the next top-level push and before build().
        // The TOML path of each value is its section plus its key. That is why keys such as
        // enabled, messages, drinks, fog_distance, deadly_seconds and ender_pearls can repeat
        // across sections without clashing. Moving a define into another push/pop block changes
        // its path, and any value saved under the old path stops being read.
        b.comment("Точка спавна при создании нового мира (на существующие миры не влияет).").push("spawn");

        SPAWN_MODE = b.comment(
                        "island - на острове спавна у 0,0; continent - на ближайшем к 0,0 материке; vanilla - как в ванилле.")
                .defineEnum("mode", SpawnMode.ISLAND);

        // The default 0 differs from the vanilla value of 10, so new worlds spawn players exactly
        // at the chosen point. The range is 0..128.
        SPAWN_RADIUS = b.comment("Геймрул spawnRadius, который ставится при создании мира (ванилла: 10).")
                .defineInRange("radius", 0, 0, 128);

        SPAWN_ISLAND_NAME = b.comment("Название острова спавна (показывается при входе на него).")
                .define("island_name", "Остров Первого Причала");

        b.pop();

        b.comment("Названия островов и материков при входе в их зону.").push("titles");

        TITLES_ENABLED = b.comment("Показывать названия.").define("enabled", true);
        TITLES_CONTINENTS = b.comment("Показывать и названия материков (не только островов).").define("continents", true);
        TITLES_SEAS = b.comment("Показывать названия морей и океана, когда выходишь в открытую воду.")
                .define("seas", true);
        TITLES_HIDE_BIOMES = b.comment(
                        "Клиент с этим модом и Traveler's Titles: не показывать названия биомов на сервере с этим модом (остаются только острова, материки и моря).")
                .define("hide_biome_titles", true);
        TITLES_FALLBACK = b.comment("Игрокам без этого мода на клиенте: TITLE - ванильный заголовок по центру, ACTIONBAR - строка над хотбаром, NONE - ничего. С модом (и Traveler's Titles) - как у биомов.")
                .defineEnum("vanilla_fallback", TitleFallback.TITLE);

        b.pop();

        // The section text states oil changes take effect without a new world. CDG keeps its own
        // remaining amount for chunks already pumped.
        b.comment(new String[]{
                "Нефть Create: Diesel Generators (если мод установлен). На материках и острове спавна нефти нет совсем;",
                "в океане, морях и на островах она лежит полями радиусом 2-5 чанков. Действует сразу, без нового мира",
                "(в уже выкачанных чанках CDG помнит свой остаток)."})
                .push("oil");

        OIL_ENABLED = b.comment("Управлять нефтью CDG. false - правила самого CDG (нефть по биомам).")
                .define("enabled", true);

        // The chance is a share in 0..1. The text ties 0.5 to roughly one oil chunk in twelve in
        // the ocean. The sea and island chances below use the same scale.
        OIL_OCEAN_CHANCE = b.comment(
                        "Доля нефтяных полей в океане (у края мира), 0..1. 0.5 - нефть примерно в каждом 12-м чанке океана.")
                .defineInRange("ocean_chance", 0.5, 0.0, 1.0);

        OIL_SEA_CHANCE = b.comment("Доля нефтяных полей в морях.")
                .defineInRange("sea_chance", 0.3, 0.0, 1.0);

        OIL_ISLAND_CHANCE = b.comment("Доля нефтяных полей на островах.")
                .defineInRange("island_chance", 0.15, 0.0, 1.0);

        // These amounts are IntValue, so the upper bound is Integer.MAX_VALUE mB. With edges at
        // about 40%, a default ocean field runs from 9,000,000 mB at its richest chunk down to
        // about 3,600,000 mB at its rim. Seas run from 6,000,000 to about 2,400,000, and islands
        // from 4,000,000 to about 1,600,000.
        OIL_OCEAN_AMOUNT = b.comment(new String[]{
                        "Нефть в самом богатом чанке поля в океане, mB (края поля - около 40 %).",
                        "Больше порога бесконечности CDG (Infinite oil chunk threshold) - бесконечный чанк."})
                .defineInRange("ocean_amount", 9000000, 0, Integer.MAX_VALUE);

        OIL_SEA_AMOUNT = b.comment(
                        "То же в морях, mB.")
                .defineInRange("sea_amount", 6000000, 0, Integer.MAX_VALUE);

        OIL_ISLAND_AMOUNT = b.comment(
                        "То же на островах, mB.")
                .defineInRange("island_amount", 4000000, 0, Integer.MAX_VALUE);

        b.pop();

        b.comment(new String[]{
                "Штормовой предел вокруг штормового острова (сам остров, рифы и ширина кольца - в continent_settings).",
                "Действует сразу, без нового мира."})
                .push("storm");

        STORM_ENABLED = b.comment(
                        "Дождь, туман, молнии и достижение у штормового острова. false - остров и рифы есть, шторма нет.")
                .define("enabled", true);

        STORM_LIGHTNING_DAMAGE = b.comment(
                        "Урон молнии шторма (ванильная молния - 5). Ломает лодки, поджигает только игроков, блоки не поджигает.")
                .defineInRange("lightning_damage", 14.0, 0.0, 100.0);

        // These floors bound strike frequency per player in the ring. An aimed strike comes no
        // more often than every 2 s, a near strike every 0.25 s, and a far flash every 0.1 s.
        STORM_AIMED_SECONDS = b.comment(
                        "Раз в сколько секунд (в среднем) молния бьёт прицельно в игрока в кольце, с разбросом до 4 блоков.")
                .defineInRange("aimed_strike_seconds", 12.0, 2.0, 3600.0);

        STORM_NEAR_SECONDS = b.comment(
                        "Раз в сколько секунд (в среднем) молния бьёт по воде в 10-64 блоках от игрока в кольце.")
                .defineInRange("near_strike_seconds", 1.0, 0.25, 600.0);

        STORM_FAR_SECONDS = b.comment(
                        "Раз в сколько секунд игрок видит далёкую молнию в кольце (только вспышка и гром, без урона и нагрузки).")
                .defineInRange("far_strike_seconds", 0.6, 0.1, 600.0);

        STORM_REEF_FOG = b.comment(new String[]{
                        "Видимость в тумане над рифами, блоков. Туман шторма включается у игрока принудительно,",
                        "даже если туман выключен в настройках (Sodium Extra и т. п.)."})
                .defineInRange("reef_fog_distance", 10.0, 4.0, 256.0);

        STORM_RING_FOG = b.comment(
                        "Видимость в тумане штормового кольца, блоков.")
                .defineInRange("ring_fog_distance", 40.0, 8.0, 512.0);

        ISLAND_WEATHER = b.comment(new String[]{
                        "Своя погода внутри штормового предела (на острове и рифах): грозы и ясные периоды сменяются",
                        "чаще, чем в остальном мире, и не зависят от /weather. Молнии там ничего не поджигают (ни блоки, ни игроков).",
                        "false - на острове обычная погода мира."})
                .define("island_weather", true);

        // The floor of 0.5 minutes caps how often the island weather can flip. The default 4
        // minutes is well below the vanilla 10-150 quoted in the text.
        ISLAND_WEATHER_MINUTES = b.comment(new String[]{
                        "Погода на острове может смениться раз в столько минут (гроза или ясно длятся один или несколько",
                        "таких отрезков подряд; в ванилле погода держится 10-150 минут)."})
                .defineInRange("island_weather_minutes", 4.0, 0.5, 600.0);

        // The share is a fraction of time in 0..1. At 0.45, storms fill about 27 of every 60
        // minutes on average, whatever the segment length.
        ISLAND_STORM_SHARE = b.comment(
                        "Доля времени, когда на острове гроза, 0..1.")
                .defineInRange("island_storm_share", 0.45, 0.0, 1.0);

        ISLAND_LIGHTNING_DAMAGE = b.comment(
                        "Урон молнии грозы на острове (ванильная - 5). Ничего не поджигает.")
                .defineInRange("island_lightning_damage", 5.0, 0.0, 100.0);

        ISLAND_NEAR_SECONDS = b.comment(
                        "В грозу на острове: раз в сколько секунд (в среднем) молния бьёт в 16-96 блоках от игрока.")
                .defineInRange("island_near_strike_seconds", 1.5, 0.25, 600.0);

        // The aimed-strike ceiling here is 36000 seconds, ten times the storm ring's 3600. That
        // allows near-zero aimed strikes on the island.
        ISLAND_AIMED_SECONDS = b.comment(
                        "В грозу на острове: раз в сколько секунд (в среднем) молния бьёт прицельно в игрока (редко).")
                .defineInRange("island_aimed_strike_seconds", 180.0, 2.0, 36000.0);

        ISLAND_FAR_SECONDS = b.comment(
                        "В грозу на острове: раз в сколько секунд видна далёкая молния (только вспышка и гром).")
                .defineInRange("island_far_strike_seconds", 0.8, 0.1, 600.0);

        STORM_PEARLS = b.comment(new String[]{
                        "Эндер-жемчуг за штормовым пределом: false - не переносит ни туда (в кольцо, на рифы и остров), ни",
                        "оттуда, жемчуг просто пропадает; добраться можно только своим ходом через бурю. true - как обычно."})
                .define("ender_pearls", false);

        STORM_MSG_PEARL = b.comment(
                        "Сообщение над хотбаром, когда буря не пустила жемчуг (пустая строка - без сообщения).")
                .define("message_pearl",
                        "Буря сбивает эндер-жемчуг - за предел только своим ходом");

        // This key sits inside the storm section, so its path is storm.defaults_version. It stays
        // bound to that path even though it concerns defaults in general. Its range is 1..1000.
        DEFAULTS_VERSION = b.comment(new String[]{
                        "Служебное, не менять: версия значений по умолчанию. Значения, оставшиеся от старых",
                        "умолчаний, при обновлении мода заменяются новыми (изменённые вручную остаются)."})
                .defineInRange("defaults_version", 1, 1, 1000);

        b.pop();

        // Blizzard shares key names such as enabled, ender_pearls and message_pearl with the storm
        // section. They stay separate only through this push.
        b.comment(new String[]{
                        "Буря у зимнего материка: в ледяном море всегда густой снегопад, туман и ветер, к берегу слабее; на самом",
                        "материке своя погода: затишье (лёгкий снег и дымка) сменяется метелями (густой снег, туман, порывы ветра).",
                        "Снег и туман показываются принудительно, даже если погода или туман выключены в настройках (Sodium Extra",
                        "и т. п.). Действует сразу."})
                .push("blizzard");

        BLIZZARD_ENABLED = b.comment("Буря и туман у зимнего материка.")
                .define("enabled", true);

        BLIZZARD_SEA_FOG = b.comment(
                        "Видимость в буре над ледяным морем, блоков.")
                .defineInRange("sea_fog_distance", 24.0, 4.0, 512.0);

        BLIZZARD_COAST_FOG = b.comment(
                        "Видимость у самого берега зимнего материка, блоков (буря к берегу слабеет).")
                .defineInRange("coast_fog_distance", 40.0, 4.0, 512.0);

        BLIZZARD_LAND_FOG = b.comment(
                        "Видимость в лёгкой дымке на самом зимнем материке, блоков.")
                .defineInRange("land_fog_distance", 110.0, 8.0, 1024.0);

        WINTER_WEATHER = b.comment(new String[]{
                        "Своя погода на зимнем материке: метели и затишья по расписанию, одинаково для всех, /weather",
                        "на неё не влияет. false - на материке всегда затишье (лёгкий снег, ветра нет)."})
                .define("continent_weather", true);

        // This has the same 0.5-minute floor as island_weather_minutes. Blizzard share below works
        // on the same fraction-of-time scale.
        WINTER_WEATHER_MINUTES = b.comment(new String[]{
                        "Погода на материке может смениться раз в столько минут (метель или затишье длятся один",
                        "или несколько таких отрезков подряд)."})
                .defineInRange("continent_weather_minutes", 5.0, 0.5, 600.0);

        WINTER_STORM_SHARE = b.comment(
                        "Доля времени, когда на материке метель, 0..1.")
                .defineInRange("continent_blizzard_share", 0.4, 0.0, 1.0);

        BLIZZARD_LAND_STORM_FOG = b.comment(
                        "Видимость в метель на самом материке, блоков.")
                .defineInRange("continent_blizzard_fog_distance", 30.0, 4.0, 512.0);

        BLIZZARD_MESSAGES = b.comment(
                        "Где показывать сообщения о метели на материке: ACTIONBAR - над хотбаром, CHAT - в чате, NONE - нигде.")
                .defineEnum("messages", MessageMode.ACTIONBAR);

        BLIZZARD_MSG_START = b.comment(
                        "Тексты (пустая строка - не показывать). Когда на материке начинается метель:")
                .define("message_start",
                        "Поднимается метель! Ветер валит с ног - держись укрытий");

        BLIZZARD_MSG_END = b.comment(
                        "Когда метель стихает:")
                .define("message_end", "Метель стихает");

        BLIZZARD_PEARLS = b.comment(new String[]{
                        "Эндер-жемчуг в холоде (ледяное море и сам зимний материк): false - не переносит ни туда, ни оттуда,",
                        "ни внутри, жемчуг просто пропадает. true - как обычно."})
                .define("ender_pearls", false);

        BLIZZARD_MSG_PEARL = b.comment(
                        "Сообщение над хотбаром, когда вьюга не пустила жемчуг (пустая строка - без сообщения).")
                .define("message_pearl",
                        "Вьюга сбивает эндер-жемчуг - здесь только своим ходом");

        b.pop();

        b.comment(new String[]{
                        "Песчаные бури на пустынном материке: примерно раз в every_minutes минут (плюс-минус jitter_minutes), с",
                        "предупреждением - на горизонте поднимается песчаная мгла и крепчает ветер. В буре почти ничего не видно,",
                        "летит песок, порывы ветра сносят игрока. Одинаково для всех, по времени мира. Действует сразу."})
                .push("sandstorm");

        SAND_ENABLED = b.comment("Песчаные бури.")
                .define("enabled", true);

        // With the defaults of 35 minutes and a jitter of 5, storms start every 30 to 40 minutes.
        // Jitter may be as large as 720, which is more than the every_minutes floor of 5.
        SAND_EVERY_MINUTES = b.comment(
                        "Раз в сколько минут бывает буря (в среднем).")
                .defineInRange("every_minutes", 35.0, 5.0, 1440.0);

        SAND_JITTER_MINUTES = b.comment(
                        "Разброс времени начала, минут: с умолчаниями бури идут через 30-40 минут.")
                .defineInRange("jitter_minutes", 5.0, 0.0, 720.0);

        SAND_CHANCE = b.comment(
                        "Вероятность, что буря в свой срок вообще будет, 0..1 (меньше 1 - иногда пропускается).")
                .defineInRange("chance", 1.0, 0.0, 1.0);

        // min_minutes and max_minutes each have their own range, 0.5..600. Nothing here keeps min
        // at or below max.
        SAND_MIN_MINUTES = b.comment(
                        "Самая короткая буря, минут.")
                .defineInRange("min_minutes", 3.0, 0.5, 600.0);

        SAND_MAX_MINUTES = b.comment(
                        "Самая длинная буря, минут.")
                .defineInRange("max_minutes", 5.0, 0.5, 600.0);

        SAND_WARNING_SECONDS = b.comment(
                        "За сколько секунд до бури приходит предупреждение (мгла на горизонте, ветер крепчает).")
                .defineInRange("warning_seconds", 60.0, 0.0, 3600.0);

        SAND_FOG = b.comment(
                        "Видимость в самой сильной буре, блоков (в слабых бурях чуть дальше).")
                .defineInRange("fog_distance", 7.0, 3.0, 256.0);

        SAND_MESSAGES = b.comment(
                        "Где показывать сообщения о бурях: ACTIONBAR - над хотбаром, CHAT - в чате, NONE - нигде.")
                .defineEnum("messages", MessageMode.ACTIONBAR);

        SAND_MSG_WARNING = b.comment(
                        "Тексты (пустая строка - не показывать). Предупреждение:")
                .define("message_warning",
                        "С горизонта надвигается песчаная буря! Ищи укрытие");

        SAND_MSG_START = b.comment(
                        "Буря началась:")
                .define("message_start", "Песчаная буря!");

        SAND_MSG_END = b.comment(
                        "Буря стихла:")
                .define("message_end", "Песчаная буря стихла");

        b.pop();

        b.comment(new String[]{
                        "Порывы ветра в ледяном море, в метель на зимнем материке и в песчаную бурю: время от времени ветер сносит",
                        "игрока (или его лодку) на несколько блоков по ветру, в прыжке - прямо в воздухе. Против ветра не пройти, пока",
                        "дует порыв. В укрытии (стена, дом, скала с наветренной стороны) порывы не достают, в пещерах и закрытых",
                        "помещениях (куда не доходит свет неба) их нет совсем, в дверях и у входа в пещеру - реже. Действует сразу."})
                .push("wind");

        WIND_ENABLED = b.comment("Порывы ветра.")
                .define("enabled", true);

        WIND_WINTER_SECONDS = b.comment(
                        "Раз в сколько секунд (в среднем) порыв в ледяном море и в метель на материке.")
                .defineInRange("winter_gust_seconds", 20.0, 2.0, 3600.0);

        // Each bound of a gust-distance pair, here and in the sand pairs below, is checked only
        // against 0..20. An inverted min/max pair passes the spec.
        WIND_WINTER_MIN = b.comment(
                        "Порыв у зимнего материка сносит на столько блоков...")
                .defineInRange("winter_gust_min", 1.0, 0.0, 20.0);

        WIND_WINTER_MAX = b.comment(
                        "...до стольких.")
                .defineInRange("winter_gust_max", 3.0, 0.0, 20.0);

        WIND_SAND_SECONDS = b.comment(
                        "Раз в сколько секунд (в среднем) порыв в самой сильной песчаной буре (в слабой реже).")
                .defineInRange("sand_gust_seconds", 12.0, 2.0, 3600.0);

        WIND_SAND_MIN = b.comment(
                        "Обычный порыв в песчаную бурю сносит на столько блоков...")
                .defineInRange("sand_gust_min", 1.0, 0.0, 20.0);

        WIND_SAND_MAX = b.comment(
                        "...до стольких.")
                .defineInRange("sand_gust_max", 3.5, 0.0, 20.0);

        WIND_SAND_STRONG_CHANCE = b.comment(
                        "Доля сильных порывов в самой сильной буре, 0..1 (в слабой меньше).")
                .defineInRange("sand_strong_chance", 0.25, 0.0, 1.0);

        WIND_SAND_STRONG_MIN = b.comment(
                        "Сильный порыв сносит на столько блоков...")
                .defineInRange("sand_strong_min", 4.5, 0.0, 20.0);

        WIND_SAND_STRONG_MAX = b.comment(
                        "...до стольких.")
                .defineInRange("sand_strong_max", 6.0, 0.0, 20.0);

        WIND_SHELTER = b.comment(
                        "Укрытие: твёрдый блок с наветренной стороны не дальше стольких блоков (на уровне ног или глаз).")
                .defineInRange("shelter_distance", 6, 1, 32);

        b.pop();

        // Per the text, zone positions follow the world seed together with count and the radii.
        // Editing those values relocates existing zones.
        b.comment(new String[]{
                        "Штормовые зоны в открытом море: несколько постоянных мест вдали от суши (как в настоящих океанах), где",
                        "всегда дождь, гроза и молнии - реже, чем в штормовом кольце, и в игрока попадает гораздо реже. Места",
                        "задаёт сид мира и эти настройки (count, радиусы): после их смены зоны переедут."})
                .push("sea_storms");

        SEA_ENABLED = b.comment("Штормовые зоны.")
                .define("enabled", true);

        // 0 is within range and gives no zones. Fewer than count may be placed when the sea lacks
        // room.
        SEA_COUNT = b.comment(
                        "Сколько зон в мире (меньше, если в море не хватит места).")
                .defineInRange("count", 10, 0, 40);

        // radius_min and radius_max are both ranged 80..2000 on their own, so min may exceed max.
        // Changing either one moves the zones, as the text says.
        SEA_RADIUS_MIN = b.comment(
                        "Радиус зоны, блоков: от...")
                .defineInRange("radius_min", 250.0, 80.0, 2000.0);

        SEA_RADIUS_MAX = b.comment(
                        "...до.")
                .defineInRange("radius_max", 500.0, 80.0, 2000.0);

        SEA_FOG = b.comment(
                        "Видимость в тумане посреди зоны, блоков.")
                .defineInRange("fog_distance", 120.0, 8.0, 512.0);

        SEA_LIGHTNING_DAMAGE = b.comment(
                        "Урон молнии в зоне (ванильная - 5). Лодки не ломает, блоки не поджигает.")
                .defineInRange("lightning_damage", 6.0, 0.0, 100.0);

        SEA_AIMED_SECONDS = b.comment(
                        "Раз в сколько секунд (в среднем) молния бьёт прицельно в игрока (в кольце - 12).")
                .defineInRange("aimed_strike_seconds", 90.0, 2.0, 3600.0);

        SEA_NEAR_SECONDS = b.comment(
                        "Раз в сколько секунд (в среднем) молния бьёт по воде в 10-64 блоках от игрока.")
                .defineInRange("near_strike_seconds", 3.0, 0.25, 600.0);

        SEA_FAR_SECONDS = b.comment(
                        "Раз в сколько секунд игрок видит далёкую молнию в зоне (только вспышка и гром).")
                .defineInRange("far_strike_seconds", 1.5, 0.1, 600.0);

        SEA_MESSAGE = b.comment(
                        "Надпись над хотбаром при входе в зону (пустая строка - без надписи).")
                .define("message",
                        "⚠ ОПАСНО! ОПАСНО! ОПАСНО! ⚠ Ты вошёл в вечный шторм");

        b.pop();

        b.comment(new String[]{
                        "Турбулентность для летающих кораблей (Create: Aeronautics на Sable) над штормами: в штормовом пределе",
                        "и в морских штормовых зонах. Воздушные ямы: воздух на секунды разряжается, шары, баллоны, пропеллеры и",
                        "крылья теряют подъёмную силу и тягу (то же давление воздуха, что настраивает Fly Higher), корабль",
                        "проваливается. Порывы: толчки вбок и вверх-вниз, крен, тангаж и рыскание. На любой высоте; кораблей на",
                        "воде и на земле не трогает. Без Sable ничего не делает. Действует сразу."})
                .push("turbulence");

        TURBULENCE_ENABLED = b.comment("Турбулентность.")
                .define("enabled", true);

        // Strength goes up to 2 here and for sea_storms. The pocket depth and gust figures below
        // are stated for strength 1.
        TURBULENCE_WALL = b.comment(
                        "Сила в штормовом пределе (кольцо вечной грозы и подход к нему), 0..2.")
                .defineInRange("storm_wall", 1.0, 0.0, 2.0);

        TURBULENCE_SEA = b.comment(
                        "Сила над морскими штормовыми зонами, 0..2.")
                .defineInRange("sea_storms", 0.8, 0.0, 2.0);

        // The upper bound of 0.95 means the deepest pocket at strength 1 still leaves 5% of the
        // air pressure. The default 0.6 leaves 40%.
        TURBULENCE_POCKETS = b.comment(new String[]{
                        "Глубина воздушных ям при силе 1: какую долю давления воздуха забирает самая глубокая",
                        "(0 - без ям, 0.6 - остаётся 40%)."})
                .defineInRange("air_pockets", 0.6, 0.0, 0.95);

        // Vertical pushes are 0.7 of this value. The default of 10 blocks per second sideways
        // gives 7 blocks per second up or down.
        TURBULENCE_SPEED = b.comment(
                        "Самый сильный толчок порыва вбок при силе 1, блоков в секунду (вверх-вниз - 0.7 от него).")
                .defineInRange("gust_speed", 10.0, 0.0, 40.0);

        // Yaw is half of this value. The default 15 degrees of roll and pitch gives 7.5 degrees of
        // yaw.
        TURBULENCE_ROCK = b.comment(new String[]{
                        "Самая сильная качка (крен и тангаж) при силе 1, градусов: на сколько порывы наклоняют корабль",
                        "туда-обратно (рыскание - половина). Сами по себе не переворачивают."})
                .defineInRange("gust_rocking", 15.0, 0.0, 60.0);

        b.pop();

        b.comment(new String[]{
                        "Землетрясения на островах и архипелагах: у каждой группы островов свои, примерно раз в every_minutes",
                        "минут. Сначала гул из-под земли, потом толчки: трясёт камеру, уводит в сторону при ходьбе, сыплется пыль.",
                        "Блоки не ломаются. Чувствуют игроки на острове и у самого берега. Одинаково для всех, по времени мира."})
                .push("quakes");

        QUAKE_ENABLED = b.comment("Землетрясения.")
                .define("enabled", true);

        QUAKE_EVERY_MINUTES = b.comment(
                        "Раз в сколько минут трясёт один остров (в среднем).")
                .defineInRange("every_minutes", 120.0, 2.0, 1440.0);

        // With the defaults of 120 and a jitter of 30, one island shakes every 90 to 150 minutes.
        // That is the range quoted in the text.
        QUAKE_JITTER_MINUTES = b.comment(
                        "Разброс, минут: с умолчаниями толчки на одном острове идут через 90-150 минут.")
                .defineInRange("jitter_minutes", 30.0, 0.0, 720.0);

        QUAKE_CHANCE = b.comment(
                        "Вероятность, что землетрясение в свой срок вообще будет, 0..1.")
                .defineInRange("chance", 1.0, 0.0, 1.0);

        // min_seconds and max_seconds are checked separately against 2..600. Their order is not
        // enforced.
        QUAKE_MIN_SECONDS = b.comment(
                        "Самое короткое, секунд.")
                .defineInRange("min_seconds", 15.0, 2.0, 600.0);

        QUAKE_MAX_SECONDS = b.comment(
                        "Самое долгое, секунд.")
                .defineInRange("max_seconds", 30.0, 2.0, 600.0);

        QUAKE_WARNING_SECONDS = b.comment(
                        "Сколько секунд гудит перед толчками.")
                .defineInRange("warning_seconds", 4.0, 0.0, 120.0);

        QUAKE_SHAKE = b.comment(
                        "Сила тряски камеры (1 - обычная, 0 - без тряски).")
                .defineInRange("shake", 1.0, 0.0, 3.0);

        QUAKE_STAGGER = b.comment(
                        "Насколько уводит в сторону при ходьбе (1 - обычно, 0 - не уводит).")
                .defineInRange("stagger", 1.0, 0.0, 3.0);

        QUAKE_MESSAGES = b.comment(
                        "Где показывать сообщения: ACTIONBAR - над хотбаром, CHAT - в чате, NONE - нигде.")
                .defineEnum("messages", MessageMode.ACTIONBAR);

        QUAKE_MSG_WARNING = b.comment(
                        "Тексты (пустая строка - не показывать). Гул перед толчками:")
                .define("message_warning",
                        "Из-под земли доносится гул...");

        QUAKE_MSG_START = b.comment(
                        "Толчки:")
                .define("message_start",
                        "Землетрясение! Земля уходит из-под ног");

        QUAKE_MSG_END = b.comment(
                        "Затихло:")
                .define("message_end", "Толчки стихли");

        b.pop();

        b.comment(new String[]{
                        "Холод на зимнем материке и в ледяном море. Игрок замерзает по стадиям (кожаная броня - вещи из тега",
                        "minecraft:freeze_immune_wearables - замедляет, см. leather_slowdown): лёгкое обморожение (иней на экране,",
                        "дрожь), обморожение (замедление), тяжёлое (замедление II, урон), смертельное (замедление III, урон до смерти).",
                        "Совсем и быстрее всего греет зажжённый костёр (обычный или душ). Другие источники тепла (факел, фонарь,",
                        "лампа, свеча, печь, огонь, магма, лава - список heat_sources) греют медленнее и только до своей стадии,",
                        "дальше неё холод рядом с ними не заходит; крепкие напитки (виски, вино, пиво),",
                        "кофе, горячие чаи, супы и рагу согревают медленно (список drinks). Холод сам не проходит, после смерти сброс.",
                        "Действует сразу."}).push("cold");

        COLD_ENABLED = b.comment("Холод и обморожение.")
                .define("enabled", true);

        // The four stage times (20/60/110/160 s) are range-checked one by one against 1..3600.
        // Nothing here keeps them in rising order.
        COLD_STAGE_LIGHT = b.comment(
                        "Через сколько секунд на холоде без защиты начинается лёгкое обморожение.")
                .defineInRange("light_seconds", 20.0, 1.0, 3600.0);

        COLD_STAGE_FROSTBITE = b.comment(
                        "...обморожение (замедление).")
                .defineInRange("frostbite_seconds", 60.0, 1.0, 3600.0);

        COLD_STAGE_HEAVY = b.comment(
                        "...тяжёлое обморожение (замедление II, урон).")
                .defineInRange("heavy_seconds", 110.0, 1.0, 3600.0);

        COLD_STAGE_DEADLY = b.comment(
                        "...смертельный холод (замедление III, сильный урон).")
                .defineInRange("deadly_seconds", 160.0, 1.0, 3600.0);

        COLD_WARM_LIGHT = b.comment(
                        "Сколько секунд греться у костра при лёгком обморожении (при более тяжёлых стадиях дольше).")
                .defineInRange("warm_light_seconds", 10.0, 1.0, 600.0);

        COLD_WARM_DEADLY = b.comment(
                        "Сколько секунд греться у костра при смертельном холоде.")
                .defineInRange("warm_deadly_seconds", 30.0, 1.0, 600.0);

        // The multiplier is at least 1, so water never slows freezing. It applies only before
        // water_shock_seconds, which forces the second stage.
        COLD_WATER = b.comment(new String[]{
                        "Во сколько раз быстрее замерзаешь в ледяной воде (первые секунды, пока не наступило",
                        "обморожение от воды, см. water_shock_seconds)."})
                .defineInRange("water_multiplier", 2.0, 1.0, 20.0);

        // 0 is within range, meaning the shock stage can apply on entering the water.
        COLD_WATER_SHOCK = b.comment(new String[]{
                        "Ледяная вода в зоне холода (море вокруг зимнего материка и вода на самом материке) пробирает",
                        "сквозь любую одежду: через столько секунд в воде сразу обморожение (вторая стадия)..."})
                .defineInRange("water_shock_seconds", 5.0, 0.0, 600.0);

        COLD_WATER_DEADLY = b.comment(new String[]{
                        "...и дальше за столько секунд в воде до смертельной стадии (урон до смерти). Пока игрок в",
                        "воде, костёр не греет, а согревающие напитки ждут."})
                .defineInRange("water_deadly_seconds", 30.0, 1.0, 600.0);

        COLD_MSG_WATER = b.comment(
                        "Сообщение, когда ледяная вода пробрала (пустая строка - без сообщения).")
                .define("message_water",
                        "Ледяная вода сковывает тело! Скорее на берег");

        // The figure of 1.8 in the text matches a linear scaling of the freezing rate. Two of four
        // pieces give 1 − 0.5 × (1 − 1/7.5) ≈ 0.57 of the normal rate, about 1.76 times slower. A
        // power-style 7.5^0.5 would instead give about 2.7.
        COLD_LEATHER_SLOWDOWN = b.comment(new String[]{
                        "Во сколько раз медленнее замерзает игрок в полном комплекте кожаной брони (1 - как без",
                        "неё; не защищает совсем, только замедляет). Каждая вещь даёт четверть пути: при 7.5 две вещи из четырёх",
                        "замедляют примерно в 1.8 раза."})
                .defineInRange("leather_slowdown", 7.5, 1.0, 1000.0);

        // This is an IntValue in blocks, 1..16. Heat-source radii come from each heat_sources
        // entry instead.
        COLD_CAMPFIRE_RADIUS = b.comment(
                        "Костёр греет в этом радиусе, блоков.")
                .defineInRange("campfire_radius", 4, 1, 16);

        // The validator only checks that an entry is a String containing "=". The rest of the
        // shape "source=stage:radius:speed" is not checked here, so a malformed stage, radius or
        // speed passes this spec. An empty list is allowed. As an example, "magma=2:3:0.5" reads
        // as stage 2, radius 3 blocks and half the campfire speed.
        COLD_HEAT = b.comment(new String[]{
                        "Источники тепла, кроме костра: \"источник=стадия:радиус:скорость\". Источник греет до начала своей",
                        "стадии и держит там: холоднее рядом с ним не станет (0 - согревает совсем, как костёр; 1 - остаётся лёгкое",
                        "обморожение; 2 - обморожение, замедление без урона; 3 - тяжёлое, спасает только от смертельного холода).",
                        "Радиус - в блоках (по высоте от 2 ниже ног до 2 выше), скорость - доля скорости костра (1 - как костёр,",
                        "0 - не греет, только держит). Источник - вид: torch (факелы, и модовые), lantern (фонари), lamp (лампа",
                        "из красного камня), candle (свечи, торт со свечой), furnace (печь, коптильня, плавильня), fire (огонь, огонь",
                        "душ), magma (магмовый блок), lava (лава, котёл с лавой); или id блока (\"мод:блок\"), или тег (\"#мод:тег\").",
                        "Что зажигается (печь, свеча, лампа), греет только горящим. Считается самый тёплый источник рядом."})
                .defineListAllowEmpty("heat_sources", heatSources(),
                        () -> "источник=стадия:радиус:скорость",
                        o -> o instanceof String s && s.contains("="));

        COLD_FIRE_OUT = b.comment(new String[]{
                        "Огонь в зоне холода гаснет от мороза через секунду-другую, не успев ничего сжечь (поджог",
                        "блока, дерева, молния, лава). Кроме огня на незерраке и магме и огня душ на песке и почве душ. Костры",
                        "и факелы не гаснут."})
                .define("fire_goes_out", true);

        // Damage is in half-hearts, where 2 is one heart. The default 1.0 every 4 seconds is a
        // quarter heart per second.
        COLD_HEAVY_DAMAGE = b.comment(
                        "Урон тяжёлого обморожения раз в 4 секунды (2 = одно сердце).")
                .defineInRange("heavy_damage", 1.0, 0.0, 100.0);

        // The default 2.0 every 2 seconds is one heart per 2 seconds, so a full 20-point health
        // bar lasts about 20 seconds.
        COLD_DEADLY_DAMAGE = b.comment(
                        "Урон смертельного холода раз в 2 секунды.")
                .defineInRange("deadly_damage", 2.0, 0.0, 100.0);

        COLD_MESSAGES = b.comment(
                        "Где показывать сообщения о холоде: ACTIONBAR - над хотбаром, CHAT - в чате, NONE - нигде.")
                .defineEnum("messages", MessageMode.ACTIONBAR);

        COLD_MSG_ENTER = b.comment(new String[]{
                        "Тексты сообщений (пустая строка - это сообщение не показывать).",
                        "При входе в холод:"})
                .define("message_enter",
                        "Лютый холод! Кожаная броня замедлит замерзание. Согреет костёр, понемногу - крепкие напитки и горячая еда.");

        COLD_MSG_LIGHT = b.comment(
                        "Лёгкое обморожение:")
                .define("message_light",
                        "Лёгкое обморожение: ищи костёр");

        COLD_MSG_FROSTBITE = b.comment(
                        "Обморожение:")
                .define("message_frostbite",
                        "Обморожение: ты замедляешься");

        COLD_MSG_HEAVY = b.comment(
                        "Тяжёлое обморожение:")
                .define("message_heavy",
                        "Тяжёлое обморожение! Срочно к костру");

        COLD_MSG_DEADLY = b.comment(
                        "Смертельный холод:")
                .define("message_deadly",
                        "Смертельный холод! Ты замерзаешь насмерть");

        // The %s in this text is where the remaining seconds go. A replacement text should keep
        // exactly one %s.
        COLD_MSG_WARMING = b.comment(
                        "Каждую секунду у костра, %s - сколько секунд осталось:")
                .define("message_warming",
                        "Греешься у костра... ещё %s с");

        // Same %s rule as message_warming: here it holds the seconds left until the source's
        // limit.
        COLD_MSG_WARMING_HEAT = b.comment(new String[]{
                        "Каждую секунду у другого источника тепла (факел, печь, лава...), %s - сколько секунд",
                        "до его предела:"})
                .define("message_warming_heat",
                        "Греешься... ещё %s с");

        COLD_MSG_HEAT_LIMIT = b.comment(
                        "Когда источник согрел сколько мог (дальше только костёр):")
                .define("message_heat_limit",
                        "Теплее здесь не станет: нужен костёр");

        COLD_MSG_WARM = b.comment(
                        "Когда холод прошёл:")
                .define("message_warm",
                        "Холод отступил");

        // Same loose validation as heat_sources: only a String with "=" is required, and an empty
        // list is accepted. As an example, "mod:item=60:20" reads as 60 seconds of cold removed,
        // spread over 20 seconds.
        COLD_DRINKS = b.comment(new String[]{
                        "Согревающее: \"мод:предмет=секунды:за_сколько\" - напиток или еда снимает столько секунд холода,",
                        "не сразу, а понемногу за указанное время; пока тепло действует, холод не растёт. По умолчанию -",
                        "Kaleidoscope: спирт 96% лучше всего, потом виски, водка, ром, джин, байцзю и коктейли с \"пылающим",
                        "жаром\", потом ликёр, вино, саке, медовуха; горячие чаи, суп, рагу, каша и лапша в бульоне - немного."})
                .defineListAllowEmpty("drinks", coldDrinks(),
                        () -> "мод:предмет=секунды:за_сколько",
                        o -> o instanceof String s && s.contains("="));

        COLD_MSG_DRINK = b.comment(
                        "После согревающего напитка или еды:")
                .define("message_drink",
                        "Тепло разливается по телу");

        b.pop();

        b.comment(new String[]{
                        "Жара на пустынном материке (самый южный, desert_continent в continent_settings). Днём под открытым небом",
                        "игрок перегревается по стадиям (головной убор - хоть что-то в слоте головы - замедляет, см. hat_slowdown):",
                        "красные края экрана, головокружение и замедление, темнеет в глазах, смертельный перегрев (урон до смерти).",
                        "Остыть можно в тени (под крышей, деревьями; ночью везде), вне пустыни и прохладными напитками. После смерти",
                        "сброс. Действует сразу."}).push("heat");

        HEAT_ENABLED = b.comment("Жара и перегрев.")
                .define("enabled", true);

        HEAT_HAT_SLOWDOWN = b.comment(new String[]{
                        "Во сколько раз медленнее перегревается игрок в головном уборе (1 - как без него; не",
                        "защищает совсем, только замедляет)."})
                .defineInRange("hat_slowdown", 7.5, 1.0, 1000.0);

        // Heat stage times (30/70/120/170 s) are also checked only one at a time against 1..3600.
        // The spec does not enforce their order.
        HEAT_STAGE_LIGHT = b.comment(
                        "Через сколько секунд на солнце без головного убора начинается лёгкий перегрев (красные края экрана).")
                .defineInRange("light_seconds", 30.0, 1.0, 3600.0);

        HEAT_STAGE_DIZZY = b.comment(
                        "...головокружение и замедление.")
                .defineInRange("dizzy_seconds", 70.0, 1.0, 3600.0);

        HEAT_STAGE_BLACKOUT = b.comment(
                        "...темнеет в глазах (глаза то и дело закрываются).")
                .defineInRange("blackout_seconds", 120.0, 1.0, 3600.0);

        HEAT_STAGE_DEADLY = b.comment(
                        "...смертельный перегрев (урон, сильнее замедление и головокружение).")
                .defineInRange("deadly_seconds", 170.0, 1.0, 3600.0);

        HEAT_COOL_LIGHT = b.comment(
                        "Сколько секунд остывать в тени при лёгком перегреве (при более тяжёлых стадиях дольше).")
                .defineInRange("cool_light_seconds", 10.0, 1.0, 600.0);

        HEAT_COOL_DEADLY = b.comment(
                        "Сколько секунд остывать в тени при смертельном перегреве.")
                .defineInRange("cool_deadly_seconds", 30.0, 1.0, 600.0);

        // Same scale as cold: 2.0 every 2 seconds drains 20 health in about 20 seconds.
        HEAT_DEADLY_DAMAGE = b.comment(
                        "Урон смертельного перегрева раз в 2 секунды.")
                .defineInRange("deadly_damage", 2.0, 0.0, 100.0);

        // This list shares the key name drinks with the cold section and differs only by its heat
        // path. Its format has no second ":" part. The validator still checks only for "=".
        HEAT_DRINKS = b.comment(new String[]{
                        "Прохладные напитки: \"мод:предмет=секунды\" - на сколько секунд перегрева меньше после глотка.",
                        "По умолчанию - холодное из Kaleidoscope: ледяной чай, морс, сок, кола, тоник, квас, сидр, коктейли со",
                        "льдом, ледяные вина (те, что сами дают огнестойкость). Крепкое и горячее не охлаждает."})
                .defineListAllowEmpty("drinks", heatDrinks(),
                        () -> "мод:предмет=секунды",
                        o -> o instanceof String s && s.contains("="));

        HEAT_WATER_BOTTLE = b.comment(
                        "Бутылка воды: на сколько секунд перегрева меньше (слабо).")
                .defineInRange("water_bottle_seconds", 8.0, 0.0, 3600.0);

        HEAT_MESSAGES = b.comment(
                        "Где показывать сообщения о жаре: ACTIONBAR - над хотбаром, CHAT - в чате, NONE - нигде.")
                .defineEnum("messages", MessageMode.ACTIONBAR);

        HEAT_MSG_ENTER = b.comment(new String[]{
                        "Тексты сообщений (пустая строка - это сообщение не показывать).",
                        "При выходе на солнце в пустыне:"})
                .define("message_enter",
                        "Палящее солнце! Головной убор замедлит перегрев. Спасают тень и прохладные напитки.");

        HEAT_MSG_LIGHT = b.comment(
                        "Лёгкий перегрев:")
                .define("message_light",
                        "Перегрев: ищи тень");

        HEAT_MSG_DIZZY = b.comment(
                        "Головокружение:")
                .define("message_dizzy",
                        "Кружится голова, ноги тяжелеют");

        HEAT_MSG_BLACKOUT = b.comment(
                        "Темнеет в глазах:")
                .define("message_blackout",
                        "Темнеет в глазах! Срочно в тень");

        HEAT_MSG_DEADLY = b.comment(
                        "Смертельный перегрев:")
                .define("message_deadly",
                        "Тепловой удар! Ты умираешь от жары");

        // Same %s placeholder, holding the seconds of shade still needed.
        HEAT_MSG_COOLING = b.comment(
                        "Каждую секунду в тени, %s - сколько секунд осталось:")
                .define("message_cooling",
                        "Остываешь в тени... ещё %s с");

        HEAT_MSG_COOL = b.comment(
                        "Когда перегрев прошёл:")
                .define("message_cool",
                        "Жара отступила");

        HEAT_MSG_DRINK = b.comment(
                        "После прохладного напитка:")
                .define("message_drink",
                        "Прохладный напиток освежает");

        b.pop();

        b.comment("Карта мира (клавиша J).")
                .push("map");

        // 0 is allowed here and turns personal marks off. The team limit below starts at 1, so
        // team marks cannot be turned off through this value.
        MAP_MAX_MARKS = b.comment(
                        "Сколько меток (красных крестиков) игрок может поставить на свою карту. 0 - метки выключены.")
                .defineInRange("max_marks", 100, 0, 1000);

        MAP_TEAM_MAX_MARKS = b.comment(new String[]{
                        "Сколько общих меток у команды FTB (все участники видят и меняют одни и те же метки;",
                        "свои метки игрока вливаются в них при вступлении)."})
                .defineInRange("team_max_marks", 300, 1, 3000);

        b.pop();

        // The section is read at server start. Per its text, the folder must not change while
        // generated chunks exist, or new chunks will not match old ones.
        b.comment(new String[]{
                        "Готовая карта, вставленная в мир островом (например, Tideworn). Файлы карты лежат в папке folder рядом с",
                        "сервером: region/, entities/ (из сохранения карты) и island.json (имя, автор, какие чанки брать). Генератор",
                        "сам выбирает место вдали от материков, убирает острова рядом и копирует чанки карты, когда игроки туда",
                        "доходят. Читается при запуске сервера. Папку не убирать и не менять, пока в мире есть сгенерированное:",
                        "иначе новые чанки не сойдутся со старыми. Нет папки - нет острова, мир как обычно."})
                .push("imported_island");

        IMPORT_ENABLED = b.comment("Вставлять карту, если папка есть.")
                .define("enabled", true);

        // The path is relative to the server (or game) directory. The default is
        // zalvelio_island.
        IMPORT_FOLDER = b.comment("Папка с картой, от папки сервера (или игры).")
                .define("folder", "zalvelio_island");

        b.pop();

        b.comment("Граница мира при создании нового мира.")
                .push("world");

        // This applies when a new world is created. It uses the generator's world_size and
        // world_center values.
        WORLD_BORDER = b.comment("Поставить границу мира по параметрам генератора (world_size и world_center_x/z).")
                .define("set_world_border", true);

        b.pop();

        // build() must stay the last call. Only values defined on the builder before this point
        // belong to SPEC. Each static final field must be assigned exactly once in this block, or
        // the class does not compile.
        SPEC = b.build();
    }

    private Config() {
    }

    private static List<String> heatSources() {
        return List.of(
                "torch=2:3:0.5", "lantern=2:3:0.4", "lamp=2:4:0.4", "candle=3:2:0.3",
                "furnace=1:4:0.7", "fire=1:4:0.8", "magma=1:2:0.5", "lava=0:4:0.8");
    }

    /**
     * Each entry is an item id, then "=", then two numbers separated by a colon. The shared values
     * are added in loops. For example, the "kaleidoscope_tavern:rum" entry becomes
     * "kaleidoscope_tavern:rum=110:80".
     */
    private static List<String> coldDrinks() {
        List<String> r = new ArrayList<>();

        r.add("kaleidoscope_world_liquor:spiryt_vodka=130:90");

        for (String s : new String[]{
                "kaleidoscope_world_liquor:jack_daniel",
                "kaleidoscope_world_liquor:johnnie_walker",
                "kaleidoscope_world_liquor:absolut_vodka",
                "kaleidoscope_world_liquor:smirnoff_red_vodka",
                "kaleidoscope_world_liquor:skyy_vodka",
                "kaleidoscope_world_liquor:bombay_sapphire_gin",
                "kaleidoscope_world_liquor:bacardi_carta_blanca",
                "kaleidoscope_world_liquor:maotai",
                "kaleidoscope_world_liquor:bamboo_leaf_green_liquor",
                "kaleidoscope_tavern:whiskey",
                "kaleidoscope_tavern:vodka",
                "kaleidoscope_tavern:brandy",
                "kaleidoscope_tavern:rum"}) {
            r.add(s + "=110:80");
        }

        r.add("kaleidoscope_tavern:brass_heart=120:80");
        r.add("kaleidoscope_tavern:depth_charge=120:80");
        r.add("kaleidoscope_tavern:godfather=100:75");
        r.add("kaleidoscope_tavern:nether_special=100:75");
        r.add("kaleidoscope_tavern:bloody_mary=90:75");
        r.add("kaleidoscope_world_liquor:pina_colada=80:70");

        for (String s : new String[]{
                "kaleidoscope_world_liquor:lafite_1982",
                "kaleidoscope_tavern:wine",
                "kaleidoscope_tavern:carignan",
                "kaleidoscope_tavern:champagne",
                "kaleidoscope_tavern:sakura_wine",
                "kaleidoscope_tavern:plum_wine",
                "kaleidoscope_tavern:riesling_dry_white",
                "kaleidoscope_tavern:sauvignon_blanc_dry_white",
                "kaleidoscope_tavern:sweet_berry_wine",
                "kaleidoscope_tavern:red_queen",
                "kaleidoscope_tavern:miners_star",
                "kaleidoscope_tavern:sunset_glow",
                "kaleidoscope_tavern:madame_shexiang",
                "kaleidoscope_tavern:luminous_bride",
                "kaleidoscope_tavern:glowflower_brew"}) {
            r.add(s + "=60:60");
        }
        r.add("kaleidoscope_world_liquor:dassai=55:60");
        r.add("kaleidoscope_tavern:honey_wine=45:50");

        r.add("kaleidoscope_cookery:butter_tea=25:40");
        r.add("kaleidoscope_cookery:clay_pot_milk_tea=15:30");
        for (String s : new String[]{
                "tieguanyin", "biluochun", "oolong", "sakura_fubuki", "barley_tea", "flower_tea", "mystery_tea"}) {
            // Only the path is listed here, and the namespace is prepended. For example, "oolong"
            // becomes "kaleidoscope_cookery:oolong=12:30".
            r.add("kaleidoscope_cookery:" + s + "=12:30");
        }

        for (String s : new String[]{
                "pork_bone_soup", "lamb_and_radish_soup", "beef_meatball_soup",
                "chicken_and_mushroom_stew", "braised_beef_with_potatoes", "borscht",
                "spicy_blood_stew", "four_joy_meatball_soup", "fearsome_thick_soup"}) {
            r.add("kaleidoscope_cookery:" + s + "=25:40");
        }
        for (String s : new String[]{
                "seafood_miso_soup", "wild_mushroom_rabbit_soup", "pufferfish_soup",
                "dough_drop_soup", "brown_mushroom_pot_soup", "red_mushroom_pot_soup",
                "crimson_fungus_pot_soup", "warped_fungus_pot_soup", "laba_congee",
                "beef_noodle", "hui_noodle", "udon_noodle"}) {
            r.add("kaleidoscope_cookery:" + s + "=20:40");
        }
        r.add("minecraft:rabbit_stew=20:40");

        for (String s : new String[]{"minecraft:mushroom_stew", "minecraft:beetroot_soup", "minecraft:suspicious_stew"}) {
            r.add(s + "=15:40");
        }
        return r;
    }

    /**
     * Each entry is an item id, then "=", then a single number, unlike the two numbers in the cold
     * list.
     */
    private static List<String> heatDrinks() {
        List<String> r = new ArrayList<>();

        for (String s : new String[]{
                "kaleidoscope_world_liquor:cool_tea", "kaleidoscope_world_liquor:sour_plum",
                "kaleidoscope_tavern:watermelon_juice"}) {
            r.add(s + "=60");
        }
        r.add("kaleidoscope_tavern:mojito=50");

        for (String s : new String[]{
                "kaleidoscope_world_liquor:kwas_chlebowy", "kaleidoscope_world_liquor:gin_tonic",
                "kaleidoscope_world_liquor:highball", "kaleidoscope_world_liquor:long_island_iced_tea",
                "kaleidoscope_world_liquor:pine_colada", "kaleidoscope_tavern:ice_wine",
                "kaleidoscope_tavern:mother_snow"}) {
            r.add(s + "=45");
        }

        for (String s : new String[]{
                "kaleidoscope_world_liquor:cola", "kaleidoscope_world_liquor:strongbow",
                "kaleidoscope_world_liquor:around_the_world", "kaleidoscope_tavern:screwdriver",
                "kaleidoscope_tavern:grasshopper", "kaleidoscope_tavern:sculk_special",
                "kaleidoscope_tavern:polaris_sweet_white"}) {
            r.add(s + "=40");
        }

        for (String s : new String[]{
                "kaleidoscope_world_liquor:tonic_water", "kaleidoscope_tavern:white_lady",
                "kaleidoscope_tavern:emerald", "kaleidoscope_tavern:allium_garden",
                "kaleidoscope_tavern:sherry"}) {
            r.add(s + "=35");
        }
        return r;
    }

    /**
     * Brings saved settings up to defaults version 6 and does nothing once the stored version is 6
     * or higher. A setting is reset to its current default only if it still holds an earlier
     * default. Values the user changed are kept, except the drink lists below.
     */
    static void migrate() {
        int version = DEFAULTS_VERSION.get();
        if (version >= CURRENT_DEFAULTS) {
            return;
        }

        // These are the storm values used before version 2. A config already at version 2 or later
        // skips this block.
        if (version < 2) {
            replace(STORM_LIGHTNING_DAMAGE, 10.0);
            replace(STORM_AIMED_SECONDS, 25.0);
            replace(STORM_NEAR_SECONDS, 2.5);
            replace(STORM_FAR_SECONDS, 1.5);
            replace(STORM_REEF_FOG, 20.0);
            replace(STORM_RING_FOG, 110.0);
        }

        // Each call matches one earlier message text, so a saved message that still holds either
        // of the two is reset. These resets run for every stored version below 6, not just the
        // oldest ones.
        replace(COLD_MSG_ENTER, "Лютый холод! Без полного комплекта кожаной брони замёрзнешь. Согреться можно только у костра.");
        replace(COLD_MSG_ENTER, "Лютый холод! Без полного комплекта кожаной брони замёрзнешь. Согреет костёр, понемногу - крепкие напитки и горячая еда.");

        replace(HEAT_MSG_ENTER, "Палящее солнце! Без головного убора перегреешься. Спасают тень и прохладные напитки.");

        // Configs older than version 5 get both drink lists fully replaced with the built-in
        // lists, without comparing to earlier defaults. Any entries the user added or edited are
        // lost.
        if (version < 5) {
            COLD_DRINKS.set(coldDrinks());
            HEAT_DRINKS.set(heatDrinks());
        }

        if (version < 6) {
            replace(QUAKE_EVERY_MINUTES, 50.0);
            replace(QUAKE_JITTER_MINUTES, 10.0);
        }

        // The version is written and saved only after all resets, so the next load returns early
        // and no reset is applied twice.
        DEFAULTS_VERSION.set(CURRENT_DEFAULTS);
        SPEC.save();
    }

    /**
     * Resets the value to its default only if it exactly equals the given earlier default. Any
     * other value, even one that differs only slightly, is left alone.
     */
    private static void replace(ModConfigSpec.DoubleValue value, double old) {
        if (value.get().doubleValue() == old) {
            value.set(value.getDefault());
        }
    }

    private static void replace(ModConfigSpec.ConfigValue<String> value, String old) {
        if (value.get().equals(old)) {
            value.set(value.getDefault());
        }
    }
}
