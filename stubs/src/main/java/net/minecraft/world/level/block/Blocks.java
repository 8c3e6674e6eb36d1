// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

public final class Blocks {
    public static final Block AIR = register("air", new AirBlock(BlockBehaviour.Properties.of()));
    public static final Block NETHERITE_BLOCK =
        register("netherite_block", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK).strength(50, 1200)));

    private Blocks() {}

    private static Block register(String name, Block b) {
        return BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace(name), b);
    }

    public static final Block BARRIER = register("barrier", new Block(BlockBehaviour.Properties.of().strength(-1, 3_600_000)));
    public static final Block BEDROCK = register("bedrock", new Block(BlockBehaviour.Properties.of().strength(-1, 3_600_000)));
    /**
     * From here on most blocks are plain Block objects with default properties, whereas Minecraft
     * builds furnace, candle, fire, torches, wheat and the sculk blocks from their own classes
     * with their own strengths, so instanceof checks against those classes fail for them here.
     */
    public static final Block AMETHYST_BLOCK = register("amethyst_block", new Block(BlockBehaviour.Properties.of()));
    public static final Block AMETHYST_CLUSTER = register("amethyst_cluster", new Block(BlockBehaviour.Properties.of()));
    public static final Block BLUE_ICE = register("blue_ice", new Block(BlockBehaviour.Properties.of()));
    public static final Block PACKED_ICE = register("packed_ice", new Block(BlockBehaviour.Properties.of()));
    public static final Block RED_SAND = register("red_sand", new Block(BlockBehaviour.Properties.of()));
    public static final Block STONE = register("stone", new Block(BlockBehaviour.Properties.of()));
    public static final Block WATER = register("water", new Block(BlockBehaviour.Properties.of()));
    public static final Block MOSS_BLOCK = register("moss_block", new Block(BlockBehaviour.Properties.of()));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(BlockBehaviour.Properties.of()));
    public static final Block GRAVEL = register("gravel", new Block(BlockBehaviour.Properties.of()));
    public static final Block FURNACE = register("furnace", new Block(BlockBehaviour.Properties.of()));
    public static final Block CANDLE = register("candle", new Block(BlockBehaviour.Properties.of()));
    public static final Block MOSSY_COBBLESTONE = register("mossy_cobblestone", new Block(BlockBehaviour.Properties.of()));
    public static final Block DEEPSLATE = register("deepslate", new Block(BlockBehaviour.Properties.of()));
    public static final Block TORCH = register("torch", new Block(BlockBehaviour.Properties.of()));
    public static final Block REDSTONE_LAMP = register("redstone_lamp", new Block(BlockBehaviour.Properties.of()));
    public static final Block FIRE = register("fire", new Block(BlockBehaviour.Properties.of()));
    public static final Block LAVA = register("lava", new Block(BlockBehaviour.Properties.of()));
    public static final Block LAVA_CAULDRON = register("lava_cauldron", new Block(BlockBehaviour.Properties.of()));
    public static final Block ANDESITE = register("andesite", new Block(BlockBehaviour.Properties.of()));
    public static final Block TUFF = register("tuff", new Block(BlockBehaviour.Properties.of()));
    public static final Block COBBLESTONE = register("cobblestone", new Block(BlockBehaviour.Properties.of()));
    public static final Block POINTED_DRIPSTONE = register("pointed_dripstone", new Block(BlockBehaviour.Properties.of()));
    public static final Block SCULK_VEIN = register("sculk_vein", new Block(BlockBehaviour.Properties.of()));
    public static final Block SCULK = register("sculk", new Block(BlockBehaviour.Properties.of()));
    public static final Block END_STONE = register("end_stone", new Block(BlockBehaviour.Properties.of()));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(BlockBehaviour.Properties.of()));
    public static final Block SOUL_WALL_TORCH = register("soul_wall_torch", new Block(BlockBehaviour.Properties.of()));
    public static final Block REDSTONE_TORCH = register("redstone_torch", new Block(BlockBehaviour.Properties.of()));
    public static final Block SOUL_LANTERN = register("soul_lantern", new Block(BlockBehaviour.Properties.of()));
    public static final Block SMOKER = register("smoker", new Block(BlockBehaviour.Properties.of()));
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(BlockBehaviour.Properties.of()));
    public static final Block NETHERRACK = register("netherrack", new Block(BlockBehaviour.Properties.of()));
    public static final Block WALL_TORCH = register("wall_torch", new Block(BlockBehaviour.Properties.of()));
    public static final Block SCULK_CATALYST = register("sculk_catalyst", new Block(BlockBehaviour.Properties.of()));
    public static final Block SCULK_SHRIEKER = register("sculk_shrieker", new Block(BlockBehaviour.Properties.of()));
    public static final Block SCULK_SENSOR = register("sculk_sensor", new Block(BlockBehaviour.Properties.of()));
    public static final Block CALIBRATED_SCULK_SENSOR = register("calibrated_sculk_sensor", new Block(BlockBehaviour.Properties.of()));
    public static final Block CLAY = register("clay", new Block(BlockBehaviour.Properties.of()));
    public static final Block CALCITE = register("calcite", new Block(BlockBehaviour.Properties.of()));
    public static final Block SNOW_BLOCK = register("snow_block", new Block(BlockBehaviour.Properties.of()));
    public static final Block VINE = register("vine", new VineBlock(BlockBehaviour.Properties.of()));
    public static final Block CAMPFIRE = register("campfire", new CampfireBlock(BlockBehaviour.Properties.of()));
    public static final Block CHEST = register("chest", new Block(BlockBehaviour.Properties.of()));
    public static final Block FARMLAND = register("farmland", new Block(BlockBehaviour.Properties.of()));
    public static final Block GLASS = register("glass", new Block(BlockBehaviour.Properties.of()));
    public static final Block MUD = register("mud", new Block(BlockBehaviour.Properties.of()));
    public static final Block TNT = register("tnt", new Block(BlockBehaviour.Properties.of()));
    public static final Block WHEAT = register("wheat", new Block(BlockBehaviour.Properties.of()));
}
