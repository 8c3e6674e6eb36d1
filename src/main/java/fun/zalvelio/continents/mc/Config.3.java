package fun.zalvelio.continents.mc;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

// Config spec and its values, the enums used as setting choices, and the migration of saved settings to the current defaults version.
public final class Config {

    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.DoubleValue STORM_LIGHTNING_DAMAGE;
    public static final ModConfigSpec.DoubleValue STORM_AIMED_SECONDS;
    public static final ModConfigSpec.DoubleValue STORM_NEAR_SECONDS;
    public static final ModConfigSpec.DoubleValue STORM_FAR_SECONDS;
    public static final ModConfigSpec.DoubleValue STORM_REEF_FOG;
    public static final ModConfigSpec.DoubleValue STORM_RING_FOG;

    public static final ModConfigSpec.IntValue DEFAULTS_VERSION;
    public static final ModConfigSpec.ConfigValue<String> COLD_MSG_ENTER;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> HEAT_DRINKS;
    public static final ModConfigSpec.ConfigValue<String> HEAT_MSG_ENTER;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> COLD_DRINKS;
    public static final ModConfigSpec.DoubleValue QUAKE_EVERY_MINUTES;
    public static final ModConfigSpec.DoubleValue QUAKE_JITTER_MINUTES;

    private Config() {
    }

    private static List<String> heatSources() {
        return List.of(
                "torch=2:3:0.5", "lantern=2:3:0.4", "lamp=2:4:0.4", "candle=3:2:0.3",
                "furnace=1:4:0.7", "fire=1:4:0.8", "magma=1:2:0.5", "lava=0:4:0.8");
    }

    public enum SpawnMode { ISLAND, CONTINENT, VANILLA }

    public enum MessageMode { ACTIONBAR, CHAT, NONE }

    public enum TitleFallback { TITLE, ACTIONBAR, NONE }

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
        if (version >= 6) {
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
        DEFAULTS_VERSION.set(6);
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
