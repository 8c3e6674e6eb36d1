package fun.zalvelio.continents.mc;

import com.mojang.logging.LogUtils;

import fun.zalvelio.continents.core.ContinentGenerator;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.RandomSupport;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.XoroshiroRandomSource;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.slf4j.Logger;

/**
 * Runtime state of the cursed island: rewrites the biome of cells near the island,
 * places the island biome's features, and reports the air share of water columns
 * around it.
 */
public final class CursedIsland {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** The cursed island's biome. */
    public static final ResourceKey<Biome> BIOME = ResourceKey.create(Registries.BIOME,
            ModRegistries.id("cursed_island"));

    /** Distance (blocks) beyond the land radius that still counts as near the island. */
    static final double SHALLOWS = 96.0;
    /** Distance (blocks) beyond the land radius at which the water column is fully air. */
    static final double AIR_MARGIN = 400.0;
    /** Width (blocks) of the ramp inside the air margin where the air share goes from 0 to 1. */
    static final double AIR_RAMP = 150.0;

    /** Snapshot of the loaded cursed island's runtime data, null when absent. */
    public record State(ServerLevel level, RandomState randomState, ContinentGenerator generator,
                        ContinentGenerator.Island island, double landRadius, Holder<Biome> biome) {}

    /**
     * Written on overworld load and server stop and read from generation code, so each method
     * copies it into a local once and uses that single snapshot throughout.
     */
    private static volatile State state;

    /** Feature index offset used when seeding the island's placed features. */
    private static final int FEATURE_INDEX = 4096;

    private CursedIsland() {}

    @Nullable
    public static State state() {
        return state;
    }

    /** Snapshots the overworld's generator and island biome when the overworld loads. */
    public static void onLevelLoad(LevelEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level) || level.dimension() != Level.OVERWORLD) return;
        // Cleared first so that any early return below leaves no state from an earlier load.
        state = null;
        ContinentGenerator gen = ContinentsAccess.overworld(level);
        ContinentGenerator.Island island = gen == null ? null : gen.cursedIsland();
        if (island == null) return;
        Holder<Biome> biome = level.registryAccess().registryOrThrow(Registries.BIOME)
                .getHolder(BIOME).orElse(null);
        if (biome == null) {
            LOGGER.error("Taken Realm Continents: the cursed island's biome {} is missing (built-in pack off?)",
                    BIOME.location());
            return;
        }
        state = new State(level, level.getChunkSource().randomState(), gen, island, gen.cursedLandRadius(), biome);
        LOGGER.info("Taken Realm Continents: the cursed island lies at x {} z {}, land radius {}",
                Math.round(island.x()), Math.round(island.z()), Math.round(gen.cursedLandRadius()));
    }

    public static void onServerStopped(ServerStoppedEvent event) {
        state = null;
    }

    /**
     * Rewrites the biome of every 4x4 column of biome cells whose center reads near the
     * island, over all sections of the chunk.
     */
    public static void createBiomes(RandomState random, ChunkAccess chunk) {
        State st = state;
        // Comparing the RandomState by identity limits this to the chunk source snapshotted at
        // load, so other dimensions are left alone.
        if (st == null || st.randomState != random) return;
        ChunkPos pos = chunk.getPos();
        // One cheap distance test skips chunks far from the island.
        if (distance(st, pos.getMinBlockX(), pos.getMinBlockZ(), pos.getMaxBlockX(), pos.getMaxBlockZ())
                > st.landRadius + SHALLOWS) return;
        LevelChunkSection[] sections = chunk.getSections();
        for (int qx = 0; qx < 4; qx++) {
            for (int qz = 0; qz < 4; qz++) {
                // Biome cells are 4 blocks wide, so qx and qz (0..3) pick a cell and +2 reads its
                // center; for chunk min X 32 and qx 1 that is x 38.
                double x = pos.getMinBlockX() + qx * 4 + 2;
                double z = pos.getMinBlockZ() + qz * 4 + 2;
                if (Math.hypot(x - st.island.x(), z - st.island.z()) > st.landRadius + SHALLOWS) continue;
                if (!st.generator.nearCursedIsland(st.generator.sample(x, z))) continue;
                // The biome container is rewritten in place.
                for (LevelChunkSection section : sections) {
                    if (section.getBiomes() instanceof PalettedContainer<Holder<Biome>> biomes) {
                        for (int qy = 0; qy < 4; qy++) {
                            // qx, qy and qz stay in 0..3, the cell range of one section, so the
                            // unchecked setter stays in bounds; qy 0..3 fills every height cell of
                            // the section.
                            biomes.getAndSetUnchecked(qx, qy, qz, st.biome);
                        }
                    }
                }
            }
        }
    }

    /**
     * Places the island biome's placed features at the chunk origin when the chunk or
     * one of its neighbours contains the island biome.
     */
    public static void decorate(WorldGenLevel level, ChunkAccess chunk, ChunkGenerator generator) {
        State st = state;
        if (st == null || level.getLevel() != st.level) return;
        ChunkPos pos = chunk.getPos();
        // The bounds grow by 16 blocks to take in the eight neighbouring chunks that are scanned
        // below.
        if (distance(st, pos.getMinBlockX() - 16, pos.getMinBlockZ() - 16,
                pos.getMaxBlockX() + 16, pos.getMaxBlockZ() + 16) > st.landRadius + SHALLOWS) return;
        // Look for the island biome in this chunk and its eight neighbours.
        boolean[] has = {false};
        ChunkPos.rangeClosed(pos, 1).forEach(p -> {
            for (LevelChunkSection section : level.getChunk(p.x, p.z).getSections()) {
                section.getBiomes().getAll(holder -> has[0] |= holder.is(BIOME));
            }
        });
        if (!has[0]) return;
        // The origin is the chunk's minimum X and Z at the level's lowest section.
        BlockPos origin = SectionPos.of(pos, level.getMinSection()).origin();
        WorldgenRandom random = new WorldgenRandom(new XoroshiroRandomSource(RandomSupport.generateUniqueSeed()));
        // This replaces the random seed just set, so placement depends only on the world seed and
        // the origin.
        long seed = random.setDecorationSeed(level.getSeed(), origin.getX(), origin.getZ());
        List<HolderSet<PlacedFeature>> steps = st.biome.value().getGenerationSettings().features();
        for (int step = 0; step < steps.size(); step++) {
            int index = 0;
            for (Holder<PlacedFeature> feature : steps.get(step)) {
                // The index is offset by FEATURE_INDEX so these feature seeds differ from those of
                // indices counting up from 0 in the same step.
                random.setFeatureSeed(seed, FEATURE_INDEX + index++, step);
                try {
                    feature.value().placeWithBiomeCheck(level, generator, random, origin);
                } catch (RuntimeException e) {
                    // A failing feature is logged and skipped, and the rest still run.
                    LOGGER.warn("Taken Realm Continents: cursed island feature {} failed in chunk {}",
                            feature.unwrapKey().map(Object::toString).orElse("?"), pos, e);
                }
            }
        }
    }

    /** Share (0..1) of a position's water column that is air; 1 without a cursed island. */
    public static double airShare(Level level, double x, double z) {
        State st = state;
        if (st == null || st.level != level) return 1;
        double excess = Math.hypot(x - st.island.x(), z - st.island.z())
                - st.landRadius - AIR_MARGIN;
        if (excess >= 0) return 1;
        // Smoothstep over the last AIR_RAMP blocks before the margin: 0 up to landRadius + 250,
        // then 1 from landRadius + 400; excess -75 gives t 0.5 and share 0.5.
        double t = Math.max(0, (excess + AIR_RAMP) / AIR_RAMP);
        return t * t * (3 - 2 * t);
    }

    /**
     * Region-file generation progress for the chunks over the cursed island, checker sampled
     * (every other chunk) from the region headers. Returns {done, total}.
     */
    static int[] generatedChunks(ServerLevel level) {
        State st = state;
        if (st == null) return new int[]{0, 0};
        java.nio.file.Path regions = level.getServer().getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT)
                .resolve("region");
        // Radius in chunks, rounded up plus one, so landRadius 300 gives 20.
        int radius = (int) Math.ceil(st.landRadius / 16) + 1;
        // The position is floored before the shift so that negative coordinates map to the right
        // chunk.
        int centerX = (int) Math.floor(st.island.x()) >> 4;
        int centerZ = (int) Math.floor(st.island.z()) >> 4;
        int done = 0;
        int total = 0;
        // The stride is 2 on both axes, so only chunks with even offsets from the center are
        // counted.
        for (int x = centerX - radius; x <= centerX + radius; x += 2) {
            for (int z = centerZ - radius; z <= centerZ + radius; z += 2) {
                if (Math.hypot(x - centerX, z - centerZ) > radius) continue;
                total++;
                if (onDisk(regions, x, z)) done++;
            }
        }
        return new int[]{done, total};
    }

    private static boolean onDisk(java.nio.file.Path regions, int chunkX, int chunkZ) {
        // The shift floors negative chunks to the right region, so chunk -1 is in r.-1.
        java.nio.file.Path file = regions.resolve("r." + (chunkX >> 5) + "." + (chunkZ >> 5) + ".mca");
        if (!java.nio.file.Files.isRegularFile(file)) return false;
        // The region header's location table is offset, sectorCount per chunk — offset 0
        // means never written.
        try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(file.toFile(), "r")) {
            // A file shorter than the 4096-byte header, 1024 four-byte entries, counts as not
            // generated.
            if (raf.length() < 4096) return false;
            // The & 31 keeps the local index in 0..31 for negative chunks too; chunk (-1, 33)
            // reads entry 31 + 1*32 = 63 at byte 252.
            raf.seek(4L * ((chunkX & 31) + (chunkZ & 31) * 32));
            return raf.readInt() != 0;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    private static double distance(State st, double minX, double minZ, double maxX, double maxZ) {
        // Clamping the island center into the rectangle gives its nearest point, so the distance
        // is 0 when the center lies inside.
        double dx = Math.max(minX, Math.min(maxX, st.island.x()));
        double dz = Math.max(minZ, Math.min(maxZ, st.island.z()));
        return Math.hypot(dx - st.island.x(), dz - st.island.z());
    }
}
