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
}
