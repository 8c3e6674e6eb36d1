// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    public static final Item AIR = BuiltInRegistries.ITEM.register(ResourceLocation.withDefaultNamespace("air"), new Item(new Item.Properties()));

    private Items() {}

    public static final Item COMPASS = register("compass");
    public static final Item EMERALD = register("emerald");
    public static final Item ENDER_PEARL = register("ender_pearl");
    public static final Item FILLED_MAP = register("filled_map");
    public static final Item WIND_CHARGE = register("wind_charge");
    public static final Item NETHERITE_HELMET = register("netherite_helmet");
    public static final Item NETHERITE_CHESTPLATE = register("netherite_chestplate");
    public static final Item NETHERITE_LEGGINGS = register("netherite_leggings");
    public static final Item NETHERITE_BOOTS = register("netherite_boots");

    private static Item register(String name) {
        // Every item here is a plain Item with default properties, so checks such as instanceof
        // ArmorItem or MapItem fail for them, unlike Minecraft.
        return BuiltInRegistries.ITEM.register(ResourceLocation.withDefaultNamespace(name), new Item(new Item.Properties()));
    }
    public static final Item BARRIER = register("barrier");
    public static final Item DRAGON_HEAD = register("dragon_head");
    public static final Item POTION = register("potion");
    public static final Item MUSHROOM_STEW = register("mushroom_stew");
    public static final Item LEATHER_HELMET = register("leather_helmet");
    public static final Item LEATHER_CHESTPLATE = register("leather_chestplate");
    public static final Item LEATHER_LEGGINGS = register("leather_leggings");
    public static final Item LEATHER_BOOTS = register("leather_boots");
    public static final Item BREAD = register("bread");
    public static final Item COBBLESTONE = register("cobblestone");
    public static final Item DIAMOND_CHESTPLATE = register("diamond_chestplate");
    public static final Item FLINT_AND_STEEL = register("flint_and_steel");
    public static final Item IRON_BOOTS = register("iron_boots");
    public static final Item IRON_HELMET = register("iron_helmet");
    public static final Item IRON_SWORD = register("iron_sword");
    public static final Item WHITE_WOOL = register("white_wool");
}
