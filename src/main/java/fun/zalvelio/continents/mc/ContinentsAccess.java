package fun.zalvelio.continents.mc;

import fun.zalvelio.continents.core.ContinentGenerator;
import fun.zalvelio.continents.core.ContinentParams;
import fun.zalvelio.continents.core.ImportSlot;
import fun.zalvelio.continents.core.OilFields;
import fun.zalvelio.continents.core.SeaStorms;
import fun.zalvelio.continents.core.names.WorldNames;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/**
 * Everything content code needs from the density this mod registered: find the
 * level's registered instance, derive its seed, and share one generator plus
 * the caches derived from it.
 */
public final class ContinentsAccess {

    /** A located instance: the registered template, its seed and the generator built from it. */
    public record Found(ContinentDensity template, long seed, ContinentGenerator generator,
                        ImportSlot.Request request) {}

    /**
     * This one-entry memo is shared by every level; the next miss replaces it.
     */
    private static volatile Found last;
    // World names for the current generator and spawn name, compared by reference.
    private record NamesCache(ContinentGenerator generator, String spawnName, WorldNames names) {}
    private static volatile NamesCache namesCache;
    // Oil fields derive from the names, so their cache follows them.
    private record OilCache(WorldNames names, OilFields fields) {}
    private static volatile OilCache oilCache;
    // The overworld generator memoized by level identity.
    private record LevelGenerator(ServerLevel level, @Nullable ContinentGenerator generator) {}
    private static volatile LevelGenerator levelGenerator;
    // Storm placement, recomputed only when the generator, count or radius band changes.
    private record SeaCache(ContinentGenerator generator, int count, double min, double max,
                            SeaStorms storms) {}
    private static volatile SeaCache seaCache;

    private ContinentsAccess() {}

    /** The instance behind a density reference, looking through markers and holders; null when it is not one of ours. */
    public static @Nullable ContinentDensity unwrap(@Nullable DensityFunction f) {
        DensityFunction current = f;
        // The cap of 16 bounds the walk, so a cycle of markers or holders cannot loop forever. A
        // deeper chain answers null.
        for (int i = 0; i < 16 && current != null; i++) {
            if (current instanceof ContinentDensity cd) {
                return cd;
            }
            if (current instanceof DensityFunctions.MarkerOrMarked marked) {
                current = marked.wrapped();
                continue;
            }
            if (current instanceof DensityFunctions.HolderHolder holder) {
                current = holder.function().value();
                continue;
            }
            return null;
        }
        return null;
    }

    /** A registered instance from the level's density function registry; an un-seeded definition. */
    public static @Nullable ContinentDensity template(ServerLevel level, ResourceKey<DensityFunction> key) {
        Registry<DensityFunction> registry = level.registryAccess().registryOrThrow(Registries.DENSITY_FUNCTION);
        return unwrap(registry.get(key));
    }

    /** The generator's world names: one shared object, rebuilt when the generator or the spawn name changes. */
    public static WorldNames names(Found found) {
        String spawnName = Config.SPAWN_ISLAND_NAME.get();
        NamesCache cached = namesCache;
        // The generator is compared by reference and the spawn name by equals, so a new but equal
        // generator still rebuilds the names.
        if (cached != null
                && cached.generator == found.generator()
                && cached.spawnName.equals(spawnName)) {
            return cached.names;
        }
        WorldNames names = new WorldNames(found.generator(), spawnName);
        namesCache = new NamesCache(found.generator(), spawnName, names);
        return names;
    }

    /** The storm placement for a generator: null when sea storms are disabled, rebuilt only on a parameter change. */
    public static @Nullable SeaStorms seaStorms(ContinentGenerator gen) {
        if (!Config.SEA_ENABLED.get()) {
            return null;
        }
        int count = Config.SEA_COUNT.get();
        double min = Config.SEA_RADIUS_MIN.get();
        // The maximum is clamped up to the minimum: a minimum of 40 with a maximum of 20 gives the
        // band 40..40.
        double max = Math.max(min, Config.SEA_RADIUS_MAX.get());
        SeaCache cached = seaCache;
        // The doubles are compared exactly, so any config change rebuilds the placement.
        if (cached != null
                && cached.generator == gen
                && cached.count == count
                && cached.min == min
                && cached.max == max) {
            return cached.storms;
        }
        SeaStorms storms = SeaStorms.place(gen, count, min, max);
        seaCache = new SeaCache(gen, count, min, max, storms);
        return storms;
    }

    /** The oil fields, built once per set of world names. */
    public static OilFields oil(Found found) {
        WorldNames names = names(found);
        OilCache cached = oilCache;
        // names() returns a new object whenever it rebuilds, so the oil fields are rebuilt exactly
        // when the names are.
        if (cached != null && cached.names == names) {
            return cached.fields;
        }
        OilFields fields = new OilFields(found.generator(), names);
        oilCache = new OilCache(names, fields);
        return fields;
    }

    /**
     * The overworld generator, memoized by level identity. Null off the
     * overworld or when the level generates no continents.
     */
    public static @Nullable ContinentGenerator overworld(ServerLevel level) {
        LevelGenerator cache = levelGenerator;
        // The key is level identity. A non-overworld level caches null, and alternating between
        // levels recomputes on each switch.
        if (cache != null && cache.level == level) {
            return cache.generator;
        }
        // Off the overworld this returns null without calling find.
        Found found = level.dimension() == Level.OVERWORLD ? find(level) : null;
        ContinentGenerator gen = found == null ? null : found.generator();
        levelGenerator = new LevelGenerator(level, gen);
        return gen;
    }

    /**
     * True when the overworld uses a noise-based chunk generator, and always on
     * a game test server.
     */
    public static boolean continentalWorld(ServerLevel level) {
        // A game test server always counts as continental, whatever its chunk generator.
        if (level.getServer() instanceof GameTestServer) {
            return true;
        }

        // A non-overworld level judges by the server's overworld; if that is null, the answer is
        // false.
        ServerLevel overworld = level.dimension() == Level.OVERWORLD
                ? level : level.getServer().overworld();
        return overworld != null
                && overworld.getChunkSource().getGenerator() instanceof NoiseBasedChunkGenerator;
    }

    /** True when the overworld uses the flat level source. */
    public static boolean flatWorld(ServerLevel level) {
        ServerLevel overworld = level.dimension() == Level.OVERWORLD
                ? level : level.getServer().overworld();
        return overworld != null
                && overworld.getChunkSource().getGenerator() instanceof FlatLevelSource;
    }

    /** Find this level's instance and its seed; null when the level generates no continents. */
    public static @Nullable Found find(ServerLevel level) {
        if (!continentalWorld(level)) {
            return null;
        }

        ContinentDensity template = template(level, ModRegistries.RAW_CONTINENTS);
        // getOrCreateNoise needs a registry key, so an inline noise with no key counts as no
        // continents.
        if (template == null || template.seedNoise().noiseData().unwrapKey().isEmpty()) {
            return null;
        }

        // The noise comes from the level's random state, so the seed follows the world seed.
        NormalNoise noise = level.getChunkSource().randomState().getOrCreateNoise(
                template.seedNoise().noiseData().unwrapKey().get());
        long seed = ContinentDensity.seedOf(noise);

        // Reuse the last result only while seed, params and import request all match.
        ContinentParams params = template.settings().value();
        Found last = ContinentsAccess.last;
        ImportSlot.Request request = ImportedIsland.request();
        if (last != null && last.seed == seed
                && last.generator.params() == params
                && Objects.equals(last.request, request)) {
            return last;
        }

        // This generator is built here, not through ContinentDensity's memo, so it is a separate
        // instance from the one mapAll builds for the same seed.
        Found found = new Found(template, seed,
                new ContinentGenerator(seed, params, request), request);
        ContinentsAccess.last = found;
        return found;
    }
}
