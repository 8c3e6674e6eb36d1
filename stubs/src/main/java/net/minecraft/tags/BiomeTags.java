// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

/**
 * This stub has nine biome tags; Minecraft's BiomeTags has many more, such as IS_NETHER.
 */
public final class BiomeTags {
    public static final TagKey<Biome> IS_OCEAN = tag("is_ocean");
    public static final TagKey<Biome> IS_BEACH = tag("is_beach");
    public static final TagKey<Biome> IS_RIVER = tag("is_river");
    public static final TagKey<Biome> IS_FOREST = tag("is_forest");
    public static final TagKey<Biome> IS_JUNGLE = tag("is_jungle");
    public static final TagKey<Biome> IS_TAIGA = tag("is_taiga");
    public static final TagKey<Biome> IS_SAVANNA = tag("is_savanna");
    public static final TagKey<Biome> IS_MOUNTAIN = tag("is_mountain");
    public static final TagKey<Biome> IS_BADLANDS = tag("is_badlands");
    private static TagKey<Biome> tag(String name) { return TagKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(name)); }
}
