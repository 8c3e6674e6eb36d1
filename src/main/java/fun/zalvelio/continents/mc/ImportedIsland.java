package fun.zalvelio.continents.mc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;

import fun.zalvelio.continents.core.ContinentGenerator;
import fun.zalvelio.continents.core.ImportSlot;
import fun.zalvelio.continents.core.names.MapIcons;
import fun.zalvelio.continents.core.names.MapLabels;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerRO;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.storage.ChunkStorage;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.slf4j.Logger;

/**
 * A finished island, copied out of a map folder and pasted into a stretch of open sea in the
 * overworld.
 *
 * The map folder is an ordinary world folder - {@code region/}, {@code entities/} - with an
 * {@code island.json} that describes it.
 */
public final class ImportedIsland {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Distance from the paste, in blocks, over which the sea floor is eased towards the island's floor. */
    static final int SEAM_HEIGHT = 32;
    /** Distance from the paste, in blocks, over which the seam is covered with the floor's top block. */
    static final int SEAM_TOP = 40;
    /** Chunks nearer than this to the paste, in blocks, count as near the seam. */
    private static final int SEAM_CARVERS = 48;

    private static final int STRUCTURE_MARGIN = 8;

    /** The codec of a section's block states. */
    private static final Codec<PalettedContainer<BlockState>> STATES = PalettedContainer.codecRW(
            Block.BLOCK_STATE_REGISTRY, BlockState.CODEC, PalettedContainer.Strategy.SECTION_STATES, Blocks.AIR.defaultBlockState());

    /** The island we are pasting this run, if any. Touched from world generation threads. */
    private static volatile Source source;

    /** The paste we are generating this run, if we found a place for it. Same threads. */
    private static volatile Active active;

    /** Offshore, the map shows shallows nearer than this to the island's coast. */
    static final int MAP_SHALLOWS = 160;
    /** Land nearer than this to the coast shows as beach on the map. */
    static final int MAP_BEACH = 10;

    /**
     * One band of the floor laid under the island, from {@code floorMinY} upward, thickness in
     * blocks. Below the first one is deepslate, above the last one is air.
     */
    record Layer(BlockState state, int thickness) {
    }

    /** A box cut out of the copy. */
    record Box(int minX, int minY, int minZ, int maxX, int maxY, int maxZ, boolean keepWater) {
        /**
         * Box bounds are inclusive block coordinates. Comparing against max + 1 lets the whole max
         * block count for fractional entity positions: with maxX 10, x 10.9 is inside and x 11.0
         * is not.
         */
        boolean contains(double x, double y, double z) {
            return x >= minX && x < maxX + 1
                    && y >= minY && y < maxY + 1
                    && z >= minZ && z < maxZ + 1;
        }
    }

    /** What {@code island.json} says about the map. */
    record Descriptor(
            String name, String author, String url,
            int minChunkX, int maxChunkX, int minChunkZ, int maxChunkZ,
            double clearance,
            int floorMinY, List<Layer> floor,
            @Nullable BlockPos spawn,
            List<Box> remove, boolean keepTeleports, boolean removeCompasses,
            @Nullable String removeBlocks,
            // The place name: title and subtitle.
            String title, String subtitle,
            /** The outline file, read as an {@link Outline}. */
            @Nullable String outline,
            /** Moon zones ({@link IslandMoons}). */
            @Nullable IslandMoons.Moons moons,
            /** Protection ({@link IslandGuard}). */
            @Nullable IslandGuard.Protection protection,
            /** Acid rain ({@link AcidRain}). */
            @Nullable AcidRain.Settings acidRain,
            /** Poison gas ({@link IslandGas}). */
            @Nullable IslandGas.Settings gas) {
    }

    /**
     * Per chunk of the map: the coast value and the relief, read from a TRO1 file.
     */
    record Outline(int minChunkX, int minChunkZ, int width, int height, byte[] coast, byte[] relief) {

        /**
         * Layout: the four ASCII bytes "TRO1", four big-endian ints (min chunk x, min chunk z,
         * width, height), then width * height coast bytes and as many relief bytes. Both arrays
         * are row by row, x fastest, so cell (i, j) is at j * width + i.
         */
        static Outline read(Path file) throws IOException {
            try (var in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
                byte[] magic = new byte[4];
                in.readFully(magic);
                if (!new String(magic, StandardCharsets.US_ASCII).equals("TRO1")) {
                    throw new IOException(file.getFileName() + " is not an island outline (TRO1)");
                }
                int x = in.readInt();
                int z = in.readInt();
                int w = in.readInt();
                int h = in.readInt();
                // The product is taken as a long so that an int overflow cannot slip a huge size
                // past the check. The cap of 16 million cells bounds the two arrays at 32 MB
                // together.
                if (w <= 0 || h <= 0 || (long) w * h > 16_000_000) {
                    throw new IOException(file.getFileName() + ": bad size " + w + " x " + h);
                }
                byte[] coast = new byte[w * h];
                byte[] relief = new byte[w * h];
                // A short file ends in an EOFException here. Bytes after the relief are never
                // read.
                in.readFully(coast);
                in.readFully(relief);
                return new Outline(x, z, w, h, coast, relief);
            }
        }
    }

    /** A single block to replace; with the floor if no block is given. */
    record Cut(int x, int y, int z, @Nullable BlockState state) {
    }

    /**
     * Coordinates are the map's, not the world's. byChunk groups the cuts by map chunk for
     * pasting; all holds every cut position packed as a long, so entities and block entities can
     * be tested against it.
     */
    record Cuts(Map<Long, List<Cut>> byChunk, Set<Long> all) {
        static final Cuts NONE = new Cuts(Map.of(), Set.of());

        static Cuts read(Path file) throws IOException {
            Map<Long, List<Cut>> byChunk = new HashMap<>();
            Set<Long> all = new HashSet<>();
            int line = 0;
            for (String raw : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                line++;
                String s = raw.strip();
                if (s.isEmpty() || s.startsWith("#")) {
                    continue;
                }
                String[] t = s.split("\\s+");
                if (t.length < 3) {
                    throw new IOException(file.getFileName() + " line " + line + ": x y z [block]");
                }
                int x = Integer.parseInt(t[0]);
                int y = Integer.parseInt(t[1]);
                int z = Integer.parseInt(t[2]);
                BlockState state = null;
                if (t.length > 3) {
                    // A bare name gets the minecraft namespace. Only the block's default state is
                    // used, so properties cannot be given. A bad number throws
                    // NumberFormatException, which the caller catches like any other error,
                    // dropping the whole import.
                    ResourceLocation id = ResourceLocation.parse(t[3].contains(":") ? t[3] : "minecraft:" + t[3]);
                    state = BuiltInRegistries.BLOCK.getOptional(id)
                            .orElseThrow(() -> new IOException("unknown block " + id))
                            .defaultBlockState();
                }
                // x >> 4 rounds down, so negative coordinates land in the right chunk: x -1 is
                // chunk -1, not 0.
                byChunk.computeIfAbsent(ChunkPos.asLong(x >> 4, z >> 4), k -> new ArrayList<>())
                        .add(new Cut(x, y, z, state));
                // Duplicate lines stay in the chunk's list and are applied in file order, so the
                // last one wins. In the position set they count once.
                all.add(BlockPos.asLong(x, y, z));
            }
            return new Cuts(byChunk, all);
        }
    }

    /**
     * Everything there is to know about one map, read once per run rather than once per chunk.
     */
    record Source(
            Path folder,
            Descriptor descriptor,
            ImportSlot.Request request,
            MapRegion blocks, MapRegion entities,
            Cuts cuts,
            /** Absent if the map has no outline. */
            @Nullable Outline outline,
            /** Absent if the map has no moons. */
            @Nullable IslandMoons.ZoneMap moonMap,
            /** Absent if the map has no gas ({@link IslandGas}). */
            @Nullable IslandGas.GasMap gasMap) {
    }

    private ImportedIsland() {
    }

    /** The size of sea the imported island needs this run, if there is one. */
    @Nullable
    public static ImportSlot.Request request() {
        // The volatile is read once, so the null test and the use see the same Source.
        Source s = source;
        return s == null ? null : s.request;
    }

    /** The map read for this run, if there is one. */
    @Nullable
    public static Source source() {
        return source;
    }

    /** The paste, if a place was found for it this run. */
    @Nullable
    public static Active active() {
        return active;
    }

    // ---- reading ----------------------------------------------------------------

    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        // Both are cleared before anything else, so a disabled or broken import on a restart
        // cannot leave the previous run's paste in force.
        active = null;
        source = null;

        if (!Config.IMPORT_ENABLED.get()) {
            return;
        }
        Path folder = FMLPaths.GAMEDIR.get().resolve(Config.IMPORT_FOLDER.get()).normalize();
        Path json = folder.resolve("island.json");
        if (!Files.isRegularFile(json)) {
            return;
        }
        try {
            // Any failure here, in the JSON or in any file it names, leaves source null. The
            // import is skipped for this run and the server starts normally.
            Descriptor d = parse(JsonParser.parseString(Files.readString(json, StandardCharsets.UTF_8)).getAsJsonObject());
            if (!Files.isDirectory(folder.resolve("region"))) {
                throw new IOException("no region folder in " + folder);
            }
            // The chunk range is inclusive: min 0 and max 9 is 10 chunks, a request 160 blocks
            // wide.
            ImportSlot.Request request = new ImportSlot.Request(
                    (d.maxChunkX - d.minChunkX + 1) * 16, (d.maxChunkZ - d.minChunkZ + 1) * 16, d.clearance);
            Cuts cuts = d.removeBlocks == null ? Cuts.NONE : Cuts.read(folder.resolve(d.removeBlocks));
            Outline outline = d.outline == null ? null : Outline.read(folder.resolve(d.outline));
            IslandMoons.ZoneMap moonMap = d.moons == null ? null
                    : IslandMoons.ZoneMap.read(folder.resolve(d.moons.file()));
            IslandGas.GasMap gasMap = d.gas == null ? null : IslandGas.GasMap.read(folder.resolve(d.gas.file()));
            // The source is published only after every file has been read, so generation threads
            // never see a half-read map.
            source = new Source(folder, d, request, new MapRegion(folder.resolve("region")),
                    new MapRegion(folder.resolve("entities")), cuts, outline, moonMap, gasMap);
            if (gasMap != null) {
                LOGGER.info("Taken Realm Continents: imported island \"{}\" has poison gas: {}",
                        d.name, IslandGas.describe(gasMap));
            }
            if (d.moons != null) {
                IslandMoons.logLoaded(d.name, d.moons);
            }
            LOGGER.info("Taken Realm Continents: imported island \"{}\" by {} found in {}: {} x {} blocks",
                    d.name, d.author, folder, request.width(), request.depth());
        } catch (Exception e) {
            LOGGER.error("Taken Realm Continents: imported island in {} not used, island.json is broken", folder, e);
        }
    }

    // ---- level load ----------------------------------------------------------------

    public static void onLevelLoad(LevelEvent.Load event) {
        Source s = source;
        // Only the server overworld takes the paste. Client levels and other dimensions return
        // here.
        if (s == null || !(event.getLevel() instanceof ServerLevel level) || level.dimension() != Level.OVERWORLD) {
            return;
        }
        ContinentGenerator gen = ContinentsAccess.overworld(level);
        if (gen == null) {
            // A warning is given only when the world was meant to use the continental generator;
            // other worlds skip silently.
            if (ContinentsAccess.continentalWorld(level)) {
                LOGGER.warn("Taken Realm Continents: imported island \"{}\" skipped, the overworld does not use our generator", s.descriptor.name);
            }
            return;
        }
        ImportSlot slot = gen.importSlot();
        if (slot == null) {
            LOGGER.warn("Taken Realm Continents: imported island \"{}\" skipped, this world has no {} x {} blocks of sea far enough from its continents",
                    s.descriptor.name, s.request.width(), s.request.depth());
            return;
        }
        // The paste is tied to this level and its RandomState. The generation hooks compare that
        // RandomState by identity, so chunks of any other generator are left alone.
        active = new Active(level, level.getChunkSource().randomState(), slot, s);
        LOGGER.info("Taken Realm Continents: imported island \"{}\" lies at x {}..{}, z {}..{} (centre {} {}), continents at least {} blocks away",
                s.descriptor.name,
                slot.minX(), slot.maxX() - 1, slot.minZ(), slot.maxZ() - 1,
                Math.round(slot.centerX()), Math.round(slot.centerZ()), Math.round(slot.continentDistance()));
    }

    public static void onServerStopped(ServerStoppedEvent event) {
        active = null;
        source = null;
    }

    // ---- generation: the active paste ---------------------------------------------

    /** Fills a chunk of the paste in place of the noise; true if it did. */
    public static boolean fillFromNoise(RandomState state, ChunkAccess chunk) {
        Active a = active;
        // Chunks of another RandomState or outside the slot fall back to the normal noise fill.
        if (a == null || a.randomState != state || !a.slot.containsChunk(chunk.getPos().x, chunk.getPos().z)) {
            return false;
        }
        a.generate(chunk);
        return true;
    }

    /** Whether the chunk lies in the paste. */
    public static boolean covers(RandomState state, ChunkAccess chunk) {
        Active a = active;
        return a != null && a.randomState == state && a.slot.containsChunk(chunk.getPos().x, chunk.getPos().z);
    }

    /** Near enough to the paste that the continent side of the seam needs it. */
    public static boolean nearSeam(RandomState state, ChunkAccess chunk) {
        Active a = active;
        return a != null && a.randomState == state && a.chunkDistance(chunk.getPos()) < SEAM_CARVERS;
    }

    /** Eases the sea floor around the paste towards the island's floor. */
    public static void seamHeights(RandomState state, ChunkAccess chunk) {
        Active a = active;
        if (a != null && a.randomState == state && a.chunkDistance(chunk.getPos()) < SEAM_HEIGHT) {
            a.seamHeights(chunk);
        }
    }

    /** Covers the seam around the paste with the floor's top block. */
    public static void seamTop(RandomState state, ChunkAccess chunk) {
        Active a = active;
        if (a != null && a.randomState == state && a.chunkDistance(chunk.getPos()) < SEAM_TOP) {
            a.seamTop(chunk);
        }
    }

    /** Whether the chunk lies in the paste of this level. */
    public static boolean covers(WorldGenLevel level, ChunkAccess chunk) {
        Active a = active;
        return a != null && level.getLevel() == a.level && a.slot.containsChunk(chunk.getPos().x, chunk.getPos().z);
    }

    public static boolean covers(WorldGenLevel level, ChunkPos pos) {
        Active a = active;
        return a != null && level.getLevel() == a.level && a.slot.containsChunk(pos.x, pos.z);
    }

    // ---- the map ------------------------------------------------------------------

    public static void paintMap(int minX, int minZ, int cells, byte[] zones, byte[] coast) {
        Active a = active;
        if (a == null || a.source.outline == null) {
            return;
        }
        // The code treats coast as a signed distance in units of two blocks: positive on the
        // island's land, zero or negative at sea. For example, c 4 is 8 blocks and shows as beach,
        // while c 5 is 10 blocks and shows as land.
        a.forOutline(minX, minZ, cells, (idx, k) -> {
            int c = a.source.outline.coast[k];
            if (c > 0) {
                // Near the coast the land is beach.
                zones[idx] = (byte) (2 * c < MAP_BEACH ? ContinentGenerator.Zone.ISLAND_BEACH : ContinentGenerator.Zone.ISLAND_LAND).ordinal();
                coast[idx] = (byte) c;
                return;
            }
            // Land already in the map stays.
            if (ContinentGenerator.Zone.values()[zones[idx] & 0xf].isLand()) {
                return;
            }
            // At sea the value nearest the coast (the larger) is kept. A cell at c -79 is 158
            // blocks out and becomes shallows; c -80 is 160 blocks and does not.
            coast[idx] = (byte) Math.max(coast[idx], c);
            if (-2 * c < MAP_SHALLOWS) {
                zones[idx] = (byte) ContinentGenerator.Zone.ISLAND_SHALLOWS.ordinal();
            }
        });
    }

    /** The island's own relief, for its land cells. */
    public static void paintRelief(int minX, int minZ, int cells, byte[] relief) {
        Active a = active;
        if (a == null || a.source.outline == null) {
            return;
        }
        a.forOutline(minX, minZ, cells, (idx, k) -> {
            // Only the island's land cells take its relief; sea cells keep what the world painted.
            if (a.source.outline.coast[k] > 0) {
                relief[idx] = a.source.outline.relief[k];
            }
        });
    }

    /** The labels with the island's own added. */
    public static List<MapLabels.Label> withLabel(List<MapLabels.Label> labels) {
        Active a = active;
        if (a == null) {
            return labels;
        }
        List<MapLabels.Label> out = new ArrayList<>(labels);
        out.add(a.label());
        // The caller's list is not changed; an unmodifiable copy with the label added is returned.
        return List.copyOf(out);
    }

    /** The place name inside the paste: {title, subtitle}. */
    @Nullable
    public static String[] placeAt(double x, double z) {
        Active a = active;
        // A distance above zero is outside the slot; a point on the edge counts as inside.
        if (a == null || a.slot.distance(x, z) > 0) {
            return null;
        }
        return new String[]{a.source.descriptor.title, a.source.descriptor.subtitle};
    }

    /** Whether structures must not start in this chunk: it lies in or near the paste. */
    public static boolean blocksStructures(RandomState state, ChunkPos pos) {
        Active a = active;
        if (a == null || a.randomState != state) {
            return false;
        }
        // This uses a 128-block margin and tests only the chunk's minimum corner. A chunk starting
        // exactly 128 blocks west of the slot is blocked; one starting 144 blocks west is not.
        int m = 128;
        int x = pos.getMinBlockX(), z = pos.getMinBlockZ();
        return x >= a.slot.minX() - m && x < a.slot.maxX() + m
                && z >= a.slot.minZ() - m && z < a.slot.maxZ() + m;
    }

    // ---- reading of the description ------------------------------------------------

    private static Descriptor parse(JsonObject o) {
        // A missing required key (chunks, floor, their fields) makes this throw. The caller then
        // drops the import.
        JsonObject chunks = o.getAsJsonObject("chunks");
        int minX = chunks.get("min_x").getAsInt();
        int maxX = chunks.get("max_x").getAsInt();
        int minZ = chunks.get("min_z").getAsInt();
        int maxZ = chunks.get("max_z").getAsInt();
        if (maxX < minX || maxZ < minZ) {
            throw new IllegalArgumentException("chunks: max below min");
        }

        JsonObject floor = o.getAsJsonObject("floor");
        List<Layer> layers = new ArrayList<>();
        for (JsonElement e : floor.getAsJsonArray("layers")) {
            JsonArray pair = e.getAsJsonArray();
            ResourceLocation id = ResourceLocation.parse(pair.get(0).getAsString());
            Block block = BuiltInRegistries.BLOCK.getOptional(id)
                    .orElseThrow(() -> new IllegalArgumentException("unknown block " + id));
            layers.add(new Layer(block.defaultBlockState(), pair.get(1).getAsInt()));
        }

        BlockPos spawn = null;
        if (o.has("spawn")) {
            JsonArray p = o.getAsJsonArray("spawn");
            spawn = new BlockPos(p.get(0).getAsInt(), p.get(1).getAsInt(), p.get(2).getAsInt());
        }

        List<Box> remove = new ArrayList<>();
        if (o.has("remove")) {
            for (JsonElement e : o.getAsJsonArray("remove")) {
                JsonArray a = e.getAsJsonObject().getAsJsonArray("from");
                JsonArray b = e.getAsJsonObject().getAsJsonArray("to");
                int[] p = new int[3], q = new int[3];
                for (int k = 0; k < 3; k++) {
                    // from and to may be given in any order; each axis is sorted into min and max.
                    p[k] = Math.min(a.get(k).getAsInt(), b.get(k).getAsInt());
                    q[k] = Math.max(a.get(k).getAsInt(), b.get(k).getAsInt());
                }
                JsonElement keep = e.getAsJsonObject().get("keep_water");
                remove.add(new Box(p[0], p[1], p[2], q[0], q[1], q[2], keep != null && keep.getAsBoolean()));
            }
        }

        String commands = text(o, "command_blocks", "remove");
        if (!commands.equals("remove") && !commands.equals("keep_teleports")) {
            throw new IllegalArgumentException("command_blocks: remove or keep_teleports, not " + commands);
        }

        // Defaults: clearance 1500 blocks, title falls back to name and then "?", and no url is an
        // empty string.
        return new Descriptor(
                text(o, "name", "?"), text(o, "author", "?"), text(o, "url", ""),
                minX, maxX, minZ, maxZ,
                o.has("clearance") ? o.get("clearance").getAsDouble() : 1500.0,
                floor.get("min_y").getAsInt(), List.copyOf(layers),
                spawn, List.copyOf(remove), commands.equals("keep_teleports"),
                o.has("remove_compasses") && o.get("remove_compasses").getAsBoolean(),
                o.has("remove_blocks") ? o.get("remove_blocks").getAsString() : null,
                text(o, "title", text(o, "name", "?")),
                text(o, "subtitle", "остров"),
                o.has("outline") ? o.get("outline").getAsString() : null,
                o.has("moons") ? IslandMoons.Moons.parse(o.getAsJsonObject("moons")) : null,
                o.has("protection") ? IslandGuard.Protection.parse(o.getAsJsonObject("protection")) : null,
                o.has("acid_rain") ? AcidRain.Settings.parse(o.getAsJsonObject("acid_rain")) : null,
                o.has("gas") ? IslandGas.Settings.parse(o.getAsJsonObject("gas")) : null);
    }

    private static String text(JsonObject o, String key, String fallback) {
        return o.has(key) ? o.get(key).getAsString() : fallback;
    }

    // ====================================================================
    // The paste: an island at a known place in a known world.
    // ====================================================================

    public static final class Active {

        private final ServerLevel level;
        private final RandomState randomState;
        private final ImportSlot slot;
        private final Source source;
        /** Map chunks to world chunks: the paste sits inside the slot at its own chunk offset. */
        private final int chunkDx, chunkDz;
        private final MapRewrite rewrite;
        private final Codec<PalettedContainerRO<Holder<Biome>>> biomes;

        private final AtomicInteger copied = new AtomicInteger();
        private final AtomicInteger flat = new AtomicInteger();
        private final AtomicInteger failed = new AtomicInteger();
        private final AtomicInteger removedCommandBlocks = new AtomicInteger();
        private final AtomicLong cutBlocks = new AtomicLong();

        Active(ServerLevel level, RandomState randomState, ImportSlot slot, Source source) {
            this.level = level;
            this.randomState = randomState;
            this.slot = slot;
            this.source = source;
            Descriptor d = source.descriptor;
            // Offset from map chunks to world chunks. With slot minX 32000 (world chunk 2000) and
            // map minChunkX -5, chunkDx is 2005, so map chunk -5 lands at world chunk 2000.
            this.chunkDx = (slot.minX() >> 4) - d.minChunkX;
            this.chunkDz = (slot.minZ() >> 4) - d.minChunkZ;

            // A margin of 64 chunks, 1024 blocks, on every side of the map. The + 15 makes the max
            // chunk's last block part of the range.
            int margin = 64 * 16;
            this.rewrite = new MapRewrite(chunkDx * 16, chunkDz * 16,
                    d.minChunkX * 16 - margin, d.maxChunkX * 16 + 15 + margin,
                    d.minChunkZ * 16 - margin, d.maxChunkZ * 16 + 15 + margin,
                    d.removeCompasses);

            Registry<Biome> registry = level.registryAccess().registryOrThrow(Registries.BIOME);
            // Biomes are decoded against this level's registry; ids it does not know fall back to
            // plains.
            this.biomes = PalettedContainer.codecRO(registry.asHolderIdMap(), registry.holderByNameCodec(),
                    PalettedContainer.Strategy.SECTION_BIOMES, registry.getHolderOrThrow(Biomes.PLAINS));
        }

        public ImportSlot slot() {
            return slot;
        }

        public ServerLevel level() {
            return level;
        }

        /** The map's protection, if it has one and the point lies within its margin of the paste. */
        @Nullable
        public IslandGuard.Protection protectionAt(int x, int z) {
            IslandGuard.Protection p = source.descriptor.protection;
            if (p == null) {
                return null;
            }
            // As with the slot, the low edges are inclusive and the high edges exclusive.
            return x >= slot.minX() - p.margin() && x < slot.maxX() + p.margin()
                    && z >= slot.minZ() - p.margin() && z < slot.maxZ() + p.margin() ? p : null;
        }

        /** The gas map, if the map asks for gas. */
        @Nullable
        public IslandGas.GasMap gas() {
            return source.descriptor.gas == null ? null : source.gasMap;
        }

        /** Whether there is gas at a block of the world. */
        public boolean gasAt(int x, int y, int z) {
            IslandGas.GasMap g = gas();
            // World block coordinates are turned back into map coordinates before the gas map is
            // asked.
            return g != null && g.at(x - chunkDx * 16, y, z - chunkDz * 16);
        }

        /** The gas of one section of the world, if any. */
        @Nullable
        public long[] gasSection(int sx, int sy, int sz) {
            IslandGas.GasMap g = gas();
            return g == null ? null
                    : g.sections().get(SectionPos.asLong(sx - chunkDx, sy, sz - chunkDz));
        }

        /** Whether a block lies within 64 blocks of the paste. */
        public boolean protectionArea(int x, int z) {
            return x >= slot.minX() - 64 && x < slot.maxX() + 64
                    && z >= slot.minZ() - 64 && z < slot.maxZ() + 64;
        }

        /** A block on the map in the coordinates of the world. */
        public int[] toWorld(int mapX, int mapZ) {
            return new int[]{mapX + chunkDx * 16, mapZ + chunkDz * 16};
        }

        /** Whether a point lies in the slot. */
        public boolean onMap(int x, int z) {
            return x >= slot.minX() && x < slot.maxX() && z >= slot.minZ() && z < slot.maxZ();
        }

        /** The moon zone at a point, or {@code null} if there is none. */
        @Nullable
        public IslandMoons.Zone moonZone(int x, int z) {
            IslandMoons.ZoneMap map = source.moonMap;
            IslandMoons.Moons moons = source.descriptor.moons;
            if (map == null || moons == null) {
                return null;
            }
            // The block is floored to its world chunk before the chunk offset is removed, so
            // negative x works.
            int zone = map.at((x >> 4) - chunkDx, (z >> 4) - chunkDz);
            // Zone 0 means none. Zones are numbered from 1 into the list, and a number beyond it
            // gives null.
            return zone > 0 && zone <= moons.zones().size() ? moons.zones().get(zone - 1) : null;
        }

        public Descriptor descriptor() {
            return source.descriptor;
        }

        /** The map's spawn moved into the world, or the middle of the slot. */
        public BlockPos spawn() {
            BlockPos s = source.descriptor.spawn;
            if (s == null) {
                // With no spawn in the map, spawn is the slot's centre at a fixed y of 64.
                return BlockPos.containing(slot.centerX(), 64, slot.centerZ());
            }
            return s.offset(chunkDx * 16, 0, chunkDz * 16);
        }

        /**
         * Calls the action for every outline cell that falls into the {@code cells} x {@code cells}
         * chunk grid starting at {@code minX, minZ}.
         */
        private void forOutline(int minX, int minZ, int cells, CellAction action) {
            Outline o = source.outline;
            // floorDiv rounds down, so minX -1 is chunk -1.
            int cx0 = Math.floorDiv(minX, 16);
            int cz0 = Math.floorDiv(minZ, 16);
            for (int j = 0; j < o.height; j++) {
                // cj and ci place the outline cell in the requested grid. idx indexes that grid
                // and k the outline, both row by row.
                int cj = o.minChunkZ + j + chunkDz - cz0;
                if (cj < 0 || cj >= cells) {
                    continue;
                }
                for (int i = 0; i < o.width; i++) {
                    int ci = o.minChunkX + i + chunkDx - cx0;
                    if (ci < 0 || ci >= cells) {
                        continue;
                    }
                    action.apply(cj * cells + ci, j * o.width + i);
                }
            }
        }

        MapLabels.Label label() {
            Descriptor d = source.descriptor;
            double x = slot.centerX();
            double z = slot.centerZ();
            double radius = Math.min(slot.width(), slot.depth()) / 2.0;
            Outline o = source.outline;
            if (o != null) {
                // The centre of the island's land, and the radius of a circle of the same area.
                double sx = 0, sz = 0;
                int n = 0;
                for (int j = 0; j < o.height; j++) {
                    for (int i = 0; i < o.width; i++) {
                        if (o.coast[j * o.width + i] > 0) {
                            sx += (o.minChunkX + i + chunkDx) * 16 + 8;
                            sz += (o.minChunkZ + j + chunkDz) * 16 + 8;
                            n++;
                        }
                    }
                }
                if (n > 0) {
                    x = sx / n;
                    z = sz / n;
                    radius = Math.sqrt(n * 256.0 / Math.PI);
                }
            }
            MapLabels.Kind kind = MapLabels.Kind.ISLAND;
            return new MapLabels.Label(9222527611924643840L, kind,
                    d.title, d.subtitle, MapIcons.of(kind, d.title, d.subtitle), x, z, radius);
        }

        /** Distance from a chunk to the paste's edge, in blocks - 0 inside it. */
        double chunkDistance(ChunkPos pos) {
            // Distance from the chunk's block span to the slot, whose max edges are exclusive. A
            // chunk right next to the slot counts as 0; one starting 16 blocks past maxX is 16.
            double dx = Math.max(0, Math.max(slot.minX() - (pos.getMaxBlockX() + 1), pos.getMinBlockX() - slot.maxX()));
            double dz = Math.max(0, Math.max(slot.minZ() - (pos.getMaxBlockZ() + 1), pos.getMinBlockZ() - slot.maxZ()));
            return Math.sqrt(dx * dx + dz * dz);
        }

        /** The y of the floor's topmost solid block. */
        private int floorTop() {
            // Counting stops at the first fluid or air layer, and any layers above it are ignored.
            // With no solid layer, this is floorMinY - 1, the top of the deepslate.
            int top = source.descriptor.floorMinY - 1;
            for (Layer layer : source.descriptor.floor) {
                if (!layer.state.getFluidState().isEmpty() || layer.state.isAir()) {
                    break;
                }
                top += layer.thickness;
            }
            return top;
        }

        /** The block at the top of the floor. */
        private BlockState floorTopState() {
            return floorAt(floorTop());
        }

        /**
         * Eases the sea floor within {@link #SEAM_HEIGHT} of the paste from the floor's top
         * towards the world's own height, raising it with its own rock or lowering it into water.
         */
        void seamHeights(ChunkAccess chunk) {
            int top = floorTop();
            int sea = level.getSeaLevel();
            ChunkPos pos = chunk.getPos();
            BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
            for (int lx = 0; lx < 16; lx++) {
                for (int lz = 0; lz < 16; lz++) {
                    int x = pos.getMinBlockX() + lx, z = pos.getMinBlockZ() + lz;
                    double d = slot.distance(x + 0.5, z + 0.5);
                    if (d <= 0 || d >= SEAM_HEIGHT) {
                        continue; // inside the paste, or beyond the seam
                    }
                    int own = chunk.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, lx, lz);
                    // Columns at or above sea level - 1, or with no floor in the heightmap, are
                    // not sea floor and are left alone.
                    if (own >= sea - 1 || own < chunk.getMinBuildHeight()) {
                        continue; // not under the sea
                    }
                    double t = d / SEAM_HEIGHT;
                    // Smoothstep from the floor's top at the paste to the world's own height at
                    // SEAM_HEIGHT. With top 40, own 60 and d 16, t is 0.5 and target is 50.
                    int target = (int) Math.round(top + (own - top) * t * t * (3 - 2 * t));
                    if (target > own) {
                        // Raising copies the block already on top, so the seam keeps the world's
                        // own rock.
                        BlockState rock = chunk.getBlockState(at.set(x, own, z));
                        for (int y = own + 1; y <= target; y++) {
                            chunk.setBlockState(at.set(x, y, z), rock, false);
                        }
                    } else if (target < own) {
                        for (int y = target + 1; y <= own; y++) {
                            // Lowering opens the column to water. That is sound only because
                            // columns above the sea were skipped above.
                            chunk.setBlockState(at.set(x, y, z), Blocks.WATER.defaultBlockState(), false);
                        }
                    }
                }
            }
        }

        /**
         * Covers the sea floor within {@link #SEAM_TOP} of the paste with the floor's top block,
         * by a hash of the column, less often further out.
         */
        void seamTop(ChunkAccess chunk) {
            BlockState mud = floorTopState();
            int sea = level.getSeaLevel();
            ChunkPos pos = chunk.getPos();
            BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
            for (int lx = 0; lx < 16; lx++) {
                for (int lz = 0; lz < 16; lz++) {
                    int x = pos.getMinBlockX() + lx, z = pos.getMinBlockZ() + lz;
                    double d = slot.distance(x + 0.5, z + 0.5);
                    if (d <= 0 || d >= SEAM_TOP) {
                        continue;
                    }
                    double t = d / SEAM_TOP;
                    double keep = 1 - t * t * (3 - 2 * t);
                    // A fixed hash of x and z, so a column gets the same answer whatever thread or
                    // order generates it. Its top 53 bits give a number in [0, 1). With keep 0.5,
                    // at d 20, about half the columns are covered.
                    long h = x * -7046029254386353131L ^ z * -4417276706812531889L;
                    h ^= h >>> 29;
                    h *= -4658895280553007687L;
                    h ^= h >>> 32;
                    if ((h >>> 11) * 0x1.0p-53 >= keep) {
                        continue; // let the sea floor through
                    }
                    int own = chunk.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, lx, lz);
                    // The + 1 keeps own - 1, the lower of the two covered blocks, inside the
                    // world.
                    if (own >= sea - 1 || own < chunk.getMinBuildHeight() + 1) {
                        continue; // not under the sea, or at the bottom of the world
                    }
                    // Only the top two blocks are covered, and blocks with fluid are skipped.
                    for (int y = own - 1; y <= own; y++) {
                        if (chunk.getBlockState(at.set(x, y, z)).getFluidState().isEmpty()) {
                            chunk.setBlockState(at, mud, false);
                        }
                    }
                }
            }
        }

        /** A map position in the coordinates of the world. */
        public BlockPos fromMap(int x, int y, int z) {
            return new BlockPos(x + chunkDx * 16, y, z + chunkDz * 16);
        }

        public int copiedChunks() {
            return copied.get();
        }

        public int flatChunks() {
            return flat.get();
        }

        public int failedChunks() {
            return failed.get();
        }

        public int removedCommandBlocks() {
            return removedCommandBlocks.get();
        }

        public long cutBlocks() {
            return cutBlocks.get();
        }

        // ---- generation ------------------------------------------------------------

        void generate(ChunkAccess chunk) {
            ChunkPos pos = chunk.getPos();
            int mx = pos.x - chunkDx, mz = pos.z - chunkDz;

            boolean done = false;
            try {
                CompoundTag tag = upgrade(source.blocks.read(mx, mz), DataFixTypes.CHUNK, true);
                // The order matters. The sections come first, then the deepslate below the floor,
                // then block entities onto the copied blocks, then entities. Cuts come last so
                // they override everything copied.
                if (tag != null && generated(tag) && copySections(chunk, tag)) {
                    fillBelow(chunk);
                    copyBlockEntities(chunk, tag);
                    copyEntities(chunk, mx, mz);
                    cut(chunk);
                    done = true;
                }
            } catch (Exception e) {
                // Every failure is counted, but only the first five are logged.
                if (failed.incrementAndGet() <= 5) {
                    LOGGER.error("Taken Realm Continents: imported island chunk {} {} (map {} {}) could not be copied, flat sea floor instead",
                            pos.x, pos.z, mx, mz, e);
                }
            }
            // A missing chunk, one not yet past noise, one with only air, or one that failed gets
            // the flat floor instead. flat replaces every section, including any copied before the
            // failure.
            if (!done) {
                flat(chunk);
                flat.incrementAndGet();
            } else {
                int n = copied.incrementAndGet();
                if (n == 1 || n == 100 || n == 1000 || n % 10000 == 0) {
                    LOGGER.info("Taken Realm Continents: imported island \"{}\": {} chunks copied, {} flat, {} failed, {} command blocks walled up, {} blocks cut out",
                            source.descriptor.name, n, flat.get(), failed.get(), removedCommandBlocks.get(), cutBlocks.get());
                }
            }

            // The copy bypasses the noise fill, so the worldgen heightmaps are set here for both
            // outcomes.
            Heightmap.primeHeightmaps(chunk, EnumSet.of(Heightmap.Types.OCEAN_FLOOR_WG, Heightmap.Types.WORLD_SURFACE_WG));
        }

        private static boolean generated(CompoundTag tag) {
            // Map chunks saved before the noise stage have no terrain to copy.
            ChunkStatus status = ChunkStatus.byName(tag.getString("Status"));
            return status.isOrAfter(ChunkStatus.NOISE);
        }

        /** @return false if not a single section held blocks - then we lay a flat floor. */
        private boolean copySections(ChunkAccess chunk, CompoundTag tag) {
            ListTag list = tag.getList("sections", Tag.TAG_COMPOUND);
            LevelChunkSection[] sections = chunk.getSections();
            boolean any = false;
            for (int i = 0; i < list.size(); i++) {
                CompoundTag s = list.getCompound(i);
                // Sections outside this world's build height are dropped.
                int index = chunk.getSectionIndexFromSectionY(s.getByte("Y"));
                if (index < 0 || index >= sections.length || !s.contains("block_states", Tag.TAG_COMPOUND)) {
                    continue;
                }
                Optional<PalettedContainer<BlockState>> states = STATES
                        .parse(NbtOps.INSTANCE, s.getCompound("block_states"))
                        .resultOrPartial(err -> LOGGER.warn("Taken Realm Continents: imported island section: {}", err));
                if (states.isEmpty()) {
                    continue;
                }
                // When the map section has no biomes, or they do not decode, the biomes generated
                // for this chunk stay.
                PalettedContainerRO<Holder<Biome>> biome = sections[index].getBiomes();
                if (s.contains("biomes", Tag.TAG_COMPOUND)) {
                    biome = biomes.parse(NbtOps.INSTANCE, s.getCompound("biomes"))
                            .result()
                            .orElse(biome);
                }
                sections[index] = new LevelChunkSection(states.get(), biome);
                // If every copied section is air, the copy counts as failed and the flat floor is
                // laid.
                any |= !sections[index].hasOnlyAir();
            }
            return any;
        }

        /** Fills the sections that lie wholly below the floor with deepslate. */
        private void fillBelow(ChunkAccess chunk) {
            LevelChunkSection[] sections = chunk.getSections();
            for (int i = 0; i < sections.length; i++) {
                int y0 = chunk.getSectionYFromSectionIndex(i) << 4;
                // Sections are ordered bottom up, so the first one reaching floorMinY ends the
                // loop. With floorMinY -40, the section from -64 to -49 becomes deepslate and the
                // one from -48 stops it. This also overwrites whatever was copied there.
                if (y0 + 15 >= source.descriptor.floorMinY) {
                    break;
                }
                sections[i] = new LevelChunkSection(single(Blocks.DEEPSLATE.defaultBlockState()), sections[i].getBiomes());
            }
        }

        private void copyBlockEntities(ChunkAccess chunk, CompoundTag tag) {
            ListTag list = tag.getList("block_entities", Tag.TAG_COMPOUND);
            List<BlockPos> commandBlocks = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                // The entry is copied because the rewrite changes it in place.
                CompoundTag be = list.getCompound(i).copy();
                if (removed(be.getInt("x"), be.getInt("y"), be.getInt("z"))) {
                    continue;
                }
                // Matches the command_block, chain_command_block and repeating_command_block ids.
                if (!source.descriptor.keepTeleports && be.getString("id").endsWith("command_block")) {
                    commandBlocks.add(fromMap(be.getInt("x"), be.getInt("y"), be.getInt("z")));
                    continue;
                }
                be.remove("neoforge:attachments"); // attachments are not copied
                rewrite.blockEntity(be);
                chunk.setBlockEntityNbt(be);
            }
            // Command blocks are walled up after the copy, with the commonest solid block around them.
            for (BlockPos pos : commandBlocks) {
                // Only the block state is set, so the wall has no block entity.
                chunk.setBlockState(pos, wallAround(chunk, pos), false);
                removedCommandBlocks.incrementAndGet();
            }
        }

        /** The commonest solid full block next to a position in this chunk, or the floor there. */
        private BlockState wallAround(ChunkAccess chunk, BlockPos pos) {
            Map<BlockState, Integer> count = new HashMap<>();
            for (Direction d : Direction.values()) {
                BlockPos n = pos.relative(d);
                // Neighbours outside this chunk or outside the build height are not counted.
                if (n.getX() >> 4 != chunk.getPos().x || n.getZ() >> 4 != chunk.getPos().z
                        || n.getY() < chunk.getMinBuildHeight() || n.getY() >= chunk.getMaxBuildHeight()) {
                    continue;
                }
                BlockState state = chunk.getBlockState(n);
                // Only solid full blocks without block entities or fluid.
                if (!state.hasBlockEntity() && state.getFluidState().isEmpty()
                        && state.isSolidRender(EmptyBlockGetter.INSTANCE, BlockPos.ZERO)) {
                    count.merge(state, 1, Integer::sum);
                }
            }
            // Ties are broken by HashMap order. With no solid neighbour, the floor's block at that
            // height is used.
            return count.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey)
                    .orElse(floorAt(pos.getY()));
        }

        /**
         * Doubles so entity positions can be tested too. Boxes take the exact position; single
         * cuts take the block it floors into.
         */
        private boolean removed(double x, double y, double z) {
            for (Box b : source.descriptor.remove) {
                if (b.contains(x, y, z)) {
                    return true;
                }
            }
            return source.cuts.all.contains(BlockPos.asLong((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)));
        }

        private boolean removedEntity(CompoundTag e) {
            ListTag at = e.getList("Pos", Tag.TAG_DOUBLE);
            // Both the entity's own block and the block below its feet are tested.
            if (at.size() == 3 && (removed(at.getDouble(0), at.getDouble(1), at.getDouble(2))
                    || removed(at.getDouble(0), at.getDouble(1) - 1, at.getDouble(2)))) {
                return true; // standing on a block we cut out is standing on thin air
            }
            // Tag type 99 matches any numeric tag.
            if (e.contains("TileX", Tag.TAG_ANY_NUMERIC)) {
                // hanging entities go with the blocks they hang on
                int x = e.getInt("TileX"), y = e.getInt("TileY"), z = e.getInt("TileZ");
                for (Direction d : Direction.values()) {
                    if (removed(x + d.getStepX(), y + d.getStepY(), z + d.getStepZ())) {
                        return true;
                    }
                }
            }
            return false;
        }

        /** Replaces the removed boxes and single blocks, by default with the floor. */
        private void cut(ChunkAccess chunk) {
            // The chunk's origin in map coordinates; boxes and cuts are given in those.
            int x0 = chunk.getPos().getMinBlockX() - chunkDx * 16;
            int z0 = chunk.getPos().getMinBlockZ() - chunkDz * 16;

            for (Box b : source.descriptor.remove) {
                // Each box is clipped to this chunk and to the build height, and skipped if
                // nothing is left.
                int ax = Math.max(b.minX, x0), bx = Math.min(b.maxX, x0 + 15);
                int az = Math.max(b.minZ, z0), bz = Math.min(b.maxZ, z0 + 15);
                int ay = Math.max(b.minY, chunk.getMinBuildHeight());
                int by = Math.min(b.maxY, chunk.getMaxBuildHeight() - 1);
                if (ax > bx || az > bz || ay > by) {
                    continue;
                }
                for (int y = ay; y <= by; y++) {
                    LevelChunkSection section = chunk.getSection(chunk.getSectionIndex(y));
                    // The replacement is the floor at that height: deepslate below floorMinY, the
                    // layers above it, then air.
                    BlockState state = floorAt(y);
                    for (int x = ax; x <= bx; x++) {
                        for (int z = az; z <= bz; z++) {
                            // With keep_water, blocks holding water, waterlogged ones included,
                            // stay as they are.
                            if (b.keepWater && section.getBlockState(x - x0, y & 15, z - z0).getFluidState().is(FluidTags.WATER)) {
                                continue;
                            }
                            section.setBlockState(x - x0, y & 15, z - z0, state, false);
                        }
                    }
                }
                // The whole clipped volume is counted, blocks kept for their water included.
                cutBlocks.addAndGet((long) (bx - ax + 1) * (by - ay + 1) * (bz - az + 1));
            }

            // x0 >> 4 is the map chunk, the key the cuts were grouped under.
            List<Cut> list = source.cuts.byChunk.get(ChunkPos.asLong(x0 >> 4, z0 >> 4));
            if (list != null) {
                for (Cut c : list) {
                    if (c.y < chunk.getMinBuildHeight() || c.y >= chunk.getMaxBuildHeight()) {
                        continue;
                    }
                    // Single cuts run after the boxes, so they win where both cover a block.
                    chunk.getSection(chunk.getSectionIndex(c.y)).setBlockState(
                            c.x - x0, c.y & 15, c.z - z0,
                            c.state != null ? c.state : floorAt(c.y), false); // no block given: the floor
                }
                cutBlocks.addAndGet(list.size());
            }
        }

        /**
         * Copies the map's entities into a proto chunk, leaving out removed ones and those
         * {@link #keep} rejects.
         */
        private void copyEntities(ChunkAccess chunk, int mx, int mz) throws IOException {
            // Only a proto chunk takes entities as NBT; any other chunk gets none.
            if (!(chunk instanceof ProtoChunk proto)) {
                return;
            }
            CompoundTag tag = upgrade(source.entities.read(mx, mz), DataFixTypes.ENTITY_CHUNK, false);
            if (tag == null) {
                return;
            }
            ListTag list = tag.getList("Entities", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag e = list.getCompound(i);
                if (removedEntity(e) || !keep(e)) {
                    continue;
                }
                e.remove("neoforge:attachments");
                rewrite.entity(e);
                proto.addEntity(e);
            }
        }

        private static boolean keep(CompoundTag e) {
            Optional<EntityType<?>> type = EntityType.byString(e.getString("id"));
            if (type.isEmpty() || type.get() == EntityType.ITEM || type.get() == EntityType.EXPERIENCE_ORB) {
                // unknown types, items and orbs are not copied
                return false;
            }
            if (type.get().getCategory() != MobCategory.MONSTER) {
                return true;
            }
            // monsters only if persistent or named
            return e.getBoolean("PersistenceRequired") || e.contains("CustomName");
        }

        /** Lays the floor alone: every column is what the floor prescribes. */
        private void flat(ChunkAccess chunk) {
            LevelChunkSection[] sections = chunk.getSections();
            for (int i = 0; i < sections.length; i++) {
                int y0 = chunk.getSectionYFromSectionIndex(i) << 4;
                // A section with one floor state throughout becomes a single-value container.
                // Others are built from air, one level at a time.
                BlockState first = floorAt(y0);
                boolean uniform = true;
                for (int y = 1; y < 16 && uniform; y++) {
                    uniform = floorAt(y0 + y) == first;
                }
                if (uniform) {
                    sections[i] = new LevelChunkSection(single(first), sections[i].getBiomes());
                    continue;
                }
                LevelChunkSection section = new LevelChunkSection(single(Blocks.AIR.defaultBlockState()), sections[i].getBiomes());
                for (int y = 0; y < 16; y++) {
                    BlockState state = floorAt(y0 + y);
                    if (state.isAir()) {
                        continue;
                    }
                    for (int x = 0; x < 16; x++) {
                        for (int z = 0; z < 16; z++) {
                            section.setBlockState(x, y, z, state, false);
                        }
                    }
                }
                sections[i] = section;
            }
        }

        /**
         * Layers stack from floorMinY. With floorMinY 30 and layers sand 3 and gravel 2: y 29 is
         * deepslate, 30 to 32 sand, 33 and 34 gravel, and 35 and above air. A layer of thickness 0
         * is never returned.
         */
        private BlockState floorAt(int y) {
            Descriptor d = source.descriptor;
            if (y < d.floorMinY) {
                return Blocks.DEEPSLATE.defaultBlockState();
            }
            int top = d.floorMinY;
            for (Layer layer : d.floor) {
                top += layer.thickness;
                if (y < top) {
                    return layer.state;
                }
            }
            return Blocks.AIR.defaultBlockState();
        }

        private interface CellAction {
            void apply(int idx, int k);
        }

        private static PalettedContainer<BlockState> single(BlockState state) {
            return new PalettedContainer<>(Block.BLOCK_STATE_REGISTRY, state, PalettedContainer.Strategy.SECTION_STATES);
        }
    }

    // ---- data fixing ------------------------------------------------------------

    /** Upgrades map NBT to the current data version. */
    @Nullable
    private static CompoundTag upgrade(@Nullable CompoundTag tag, DataFixTypes type, boolean chunk) {
        if (tag == null) {
            return null;
        }
        // A tag with no DataVersion reads as -1 and falls into the too-old error below.
        int version = NbtUtils.getDataVersion(tag, -1);
        int current = SharedConstants.getCurrentVersion().getDataVersion().getVersion();
        // Same or newer versions are returned untouched.
        if (version >= current) {
            return tag;
        }
        if (version < 1493) {
            // Older than the data fixers handle.
            throw new IllegalStateException("map chunk too old to upgrade (data version " + version + ")");
        }
        if (chunk) {
            // Chunk fixers need the dimension context.
            ChunkStorage.injectDatafixingContext(tag, Level.OVERWORLD, Optional.empty());
        }
        CompoundTag out = type.updateToCurrentVersion(DataFixers.getDataFixer(), tag, version);
        // The context put in above is removed again so it does not stay in the upgraded tag.
        out.remove("__context");
        return out;
    }
}
