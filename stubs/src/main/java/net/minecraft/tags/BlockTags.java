// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/**
 * This stub has nine block tags; Minecraft's BlockTags has many more, such as STAIRS and SLABS.
 */
public final class BlockTags {
    public static final TagKey<Block> WOOL = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("wool"));
    public static final TagKey<Block> WOOL_CARPETS = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("wool_carpets"));

    private BlockTags() {}
    public static final TagKey<Block> LEAVES = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("leaves"));
    public static final TagKey<Block> LOGS = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("logs"));
    public static final TagKey<Block> PLANKS = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("planks"));
    public static final TagKey<Block> DIRT = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("dirt"));
    public static final TagKey<Block> SAND = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("sand"));
    public static final TagKey<Block> BASE_STONE_OVERWORLD = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("base_stone_overworld"));
    public static final TagKey<Block> FIRE = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("fire"));
}
