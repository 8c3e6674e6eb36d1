/*
 * Declares the mod's registry keys and codecs, and fills two deferred registers in a static block,
 * so features and density function types are queued as soon as the class loads. Settings presets
 * round-trip through a string-to-double map. decode maps keys to ContinentParams.P, rejects
 * unknown ones and turns ContinentParams.of failures into codec errors. encode writes every
 * parameter in enum order.
 */
package fun.zalvelio.continents.mc;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;

import fun.zalvelio.continents.core.ContinentParams;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.synth.NormalNoise;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The mod's registry keys, codecs and deferred registers. */
public final class ModRegistries {
    public static final String MOD_ID = "zalvelio_continents";

    /** Continent settings presets. */
    public static final ResourceKey<Registry<ContinentParams>> SETTINGS = ResourceKey.createRegistryKey(id("continent_settings"));

    /** Settings as a map from parameter key to value; unknown keys are rejected. */
    public static final Codec<ContinentParams> SETTINGS_CODEC = Codec.unboundedMap(Codec.STRING, Codec.DOUBLE)
            .comapFlatMap(ModRegistries::decode, ModRegistries::encode);

    /** The mod's seed noise parameters. */
    public static final ResourceKey<NormalNoise.NoiseParameters> SEED_NOISE = ResourceKey.create(Registries.NOISE, id("seed"));

    /** Tectonic's raw continent and island density functions. */
    public static final ResourceKey<DensityFunction> RAW_CONTINENTS = ResourceKey.create(Registries.DENSITY_FUNCTION, ResourceLocation.fromNamespaceAndPath("tectonic", "noise/raw_continents"));
    public static final ResourceKey<DensityFunction> RAW_ISLANDS = ResourceKey.create(Registries.DENSITY_FUNCTION, ResourceLocation.fromNamespaceAndPath("tectonic", "noise/raw_islands"));

    /**
     * Filled with the continent, island and winter climate codecs in the static block below.
     */
    public static final DeferredRegister<MapCodec<? extends DensityFunction>> DENSITY_FUNCTION_TYPES =
            DeferredRegister.create(Registries.DENSITY_FUNCTION_TYPE, MOD_ID);

    public static final DeferredRegister<Feature<?>> FEATURES = DeferredRegister.create(Registries.FEATURE, MOD_ID);

    /** The placed tepui feature. */
    public static final ResourceKey<PlacedFeature> TEPUI_PLACED = ResourceKey.create(Registries.PLACED_FEATURE, id("tepui"));

    /** The placed storm reefs feature. */
    public static final ResourceKey<PlacedFeature> STORM_REEFS_PLACED = ResourceKey.create(Registries.PLACED_FEATURE, id("storm_reefs"));

    static {
        // Registered when the class loads; names become paths under MOD_ID, e.g.
        // zalvelio_continents:tepui.
        FEATURES.register("tepui", TepuiFeature::new);
        FEATURES.register("storm_reefs", StormFeature::new);
        FEATURES.register("cursed_island", CursedFeature::new);
        // The method reference is the supplier handed to the register, so the codec is fetched
        // through it and not read at this point.
        DENSITY_FUNCTION_TYPES.register("continents", ContinentDensity.CONTINENTS_CODEC::codec);
        DENSITY_FUNCTION_TYPES.register("islands", ContinentDensity.ISLANDS_CODEC::codec);
        DENSITY_FUNCTION_TYPES.register("winter_temperature", WinterClimate.TEMPERATURE_CODEC::codec);
        DENSITY_FUNCTION_TYPES.register("winter_vegetation", WinterClimate.VEGETATION_CODEC::codec);
    }

    private ModRegistries() {
    }

    /**
     * Every mod id shares the MOD_ID namespace; for example, id("seed") is
     * zalvelio_continents:seed.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }

    /**
     * All unknown keys are collected before failing, so one error lists them all. For example, a
     * map with keys world_size and foo fails with "Unknown continent parameters: [foo]". Missing
     * keys are left for ContinentParams.of to handle.
     */
    private static DataResult<ContinentParams> decode(Map<String, Double> map) {
        Map<ContinentParams.P, Double> values = new EnumMap<>(ContinentParams.P.class);
        List<String> unknown = new ArrayList<>();
        for (Map.Entry<String, Double> e : map.entrySet()) {
            ContinentParams.P p = ContinentParams.P.byKey(e.getKey());
            if (p == null) unknown.add(e.getKey());
            else values.put(p, e.getValue());
        }
        if (!unknown.isEmpty()) return DataResult.error(() -> "Unknown continent parameters: " + unknown);
        // Only IllegalArgumentException from ContinentParams.of is turned into a codec error
        // carrying its message; other exceptions propagate.
        try {
            return DataResult.success(ContinentParams.of(values));
        } catch (IllegalArgumentException ex) {
            return DataResult.error(ex::getMessage);
        }
    }

    /**
     * Every enum parameter is written, not only the ones that were decoded. LinkedHashMap keeps
     * enum order in the output.
     */
    private static Map<String, Double> encode(ContinentParams params) {
        Map<String, Double> map = new LinkedHashMap<>();
        for (ContinentParams.P p : ContinentParams.P.values()) map.put(p.key, params.get(p));
        return map;
    }
}
