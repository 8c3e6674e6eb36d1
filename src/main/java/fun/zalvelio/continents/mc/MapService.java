/*
 * Produces the world map in three cached forms: a rendered image that is composed on demand with
 * oil and label layers, a grid of zone, relief and biome-glyph layers deflated into a client
 * payload, and a PNG of the oil overlay over that grid. Each cache is a volatile record that
 * stores its inputs, and a lookup returns it while its identity and equality checks on those
 * inputs pass. oilPng keys on the Base that base returns, so the grid is built first. payload then
 * filters labels by discovery, packs the explored chunks and clamps the border for one client
 * message.
 */
package fun.zalvelio.continents.mc;

import com.mojang.logging.LogUtils;

import fun.zalvelio.continents.core.ContinentGenerator;
import fun.zalvelio.continents.core.ContinentParams;
import fun.zalvelio.continents.core.OilFields;
import fun.zalvelio.continents.core.map.MapGrid;
import fun.zalvelio.continents.core.names.MapLabels;
import fun.zalvelio.continents.core.names.WorldNames;
import fun.zalvelio.continents.core.preview.MapImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

import javax.annotation.Nullable;
import javax.imageio.ImageIO;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterLists;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.neoforged.neoforge.common.Tags;

import org.slf4j.Logger;

/**
 * Builds and caches the world map: the rendered preview image, the map layers sent to clients, and the oil overlay.
 */
final class MapService {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Render scale of the world map image. */
    private static final double SCALE = 16.0;

    /** Block height at which biomes are sampled for the map glyphs. */
    private static final int GLYPH_Y = 200;

    /** A rendered world map with its oil overlay and labels. */
    record Rendered(ContinentGenerator generator, OilFields.Settings oilSettings, WorldNames names,
                    double minX, double minZ, double size, double scale,
                    BufferedImage map, BufferedImage oil, List<MapLabels.Label> labels) {}

    /**
     * The scanned map layers (zones, relief, biome glyphs) and labels, together with the deflated payload sent to
     * clients.
     */
    record Base(long id, ContinentGenerator generator, WorldNames names, MapGrid.Geometry geometry, byte[] zones, byte[] relief, byte[] glyphs,
                 MapPayload.Base payload, List<MapLabels.Label> labels) {}

    private MapService() {
    }

    /** Results are cached alongside their inputs so a change recomputes only the layer it touches. */
    private static volatile Rendered cache;
    private static volatile Base baseCache;
    /**
     * Keyed on the Base instance rather than the generator, so a rebuilt base also invalidates the
     * oil PNG.
     */
    private static volatile Oil oilCache;

    private record Oil(Base base, OilFields.Settings settings, byte[] png) {}

    /** The rendered world map, recomputed when the generator, the oil settings or the name set changes. */
    static Rendered world(ContinentsAccess.Found found) {
        OilFields.Settings settings = OilHook.settings();
        WorldNames names = ContinentsAccess.names(found);
        Rendered cached = cache;
        // Oil settings are read on every call and compared with equals. Generator and names are
        // compared by reference, so an equal but newly built generator still triggers a re-render.
        if (cached != null && cached.generator == found.generator() && cached.oilSettings.equals(settings) && cached.names == names) return cached;

        ContinentGenerator gen = found.generator();
        // The world size is grown by 4% and rounded up to a whole thousand blocks. For example,
        // WORLD_SIZE 10000 becomes 10400, then ceil(10.4) = 11, which gives 11000.
        double size = Math.ceil(gen.params().get(ContinentParams.P.WORLD_SIZE) * 1.04 / 1000.0) * 1000.0;
        double cx = gen.params().get(ContinentParams.P.WORLD_CENTER_X), cz = gen.params().get(ContinentParams.P.WORLD_CENTER_Z);
        OilFields oil = ContinentsAccess.oil(found);
        // The corner is the centre minus half the size, so the image is centred on the world
        // centre. This method is not synchronized, so two concurrent misses can each render, and
        // the later write to cache wins.
        Rendered r = new Rendered(gen, settings, names, cx - size / 2, cz - size / 2, size, SCALE,
                MapImage.render(gen, cx, cz, size, SCALE),
                MapImage.oilOverlay(oil, settings, cx, cz, size, SCALE),
                ImportedIsland.withLabel(MapLabels.of(gen, names)));
        cache = r;
        return r;
    }

    /** Compose the shown visuals from the cached base image. */
    static BufferedImage composed(Rendered r, boolean names, boolean oil) {
        // Drawing onto a fresh RGB image leaves the cached map untouched. Oil is applied before
        // labels so that names sit on top.
        BufferedImage out = new BufferedImage(r.map.getWidth(), r.map.getHeight(), BufferedImage.TYPE_INT_RGB);
        out.getGraphics().drawImage(r.map, 0, 0, null);
        if (oil) MapImage.overlay(out, r.oil);
        // The centre is recovered as minX + size/2, which matches the cx and cz that world passed
        // to render.
        if (names)
            MapImage.drawLabels(out, r.labels, r.minX + r.size / 2, r.minZ + r.size / 2, r.size, r.scale);
        return out;
    }

    /** The map layers for the current generator and name set, cached across opens. */
    static synchronized Base base(ServerLevel level, ContinentsAccess.Found found) {
        WorldNames names = ContinentsAccess.names(found);
        Base cached = baseCache;
        // The synchronized method lets only one build run at a time, and a caller that waits
        // behind it returns the freshly cached result here.
        if (cached != null && cached.generator == found.generator() && cached.names == names) return cached;
        long t0 = System.nanoTime();
        ContinentGenerator gen = found.generator();
        MapGrid.Geometry geo = MapGrid.geometry(gen);
        MapGrid.Layers layers = MapGrid.layers(gen, geo.minX(), geo.minZ(), geo.cells());
        byte[] zones = layers.zones();
        // This runs before relief, glyphs and the deflated payload read zones and coast, so
        // anything it writes into them is included in all of them.
        ImportedIsland.paintMap(geo.minX(), geo.minZ(), geo.cells(), zones, layers.coast());
        // One glyph per 4x4 block of cells.
        int gc = (geo.cells() + 4 - 1) / 4;
        long t1 = System.nanoTime();
        Terrain terrain = terrain(level);
        // The top of the column passed to the relief builder is the highest buildable Y, one below
        // the max build height.
        byte[] relief = MapRelief.build(terrain.rs, level.getMaxBuildHeight() - 1, geo, zones);
        ImportedIsland.paintRelief(geo.minX(), geo.minZ(), geo.cells(), relief);
        long t2 = System.nanoTime();
        // gc is a ceiling division. For example, 250 cells gives 63 glyph rows and columns, and
        // the last one covers only 2 cells.
        byte[] glyphs = glyphs(terrain, zones, geo, gc);
        long t3 = System.nanoTime();
        List<MapLabels.Label> labels = ImportedIsland.withLabel(MapLabels.of(gen, names));
        // The id mixes the seed, the group count, the params hash and each label name with a
        // factor of 31, so a different seed, name set or label text yields a different id.
        long id = found.seed() * 31 + names.groups().size() * 1_000_003L + gen.params().hashCode();
        for (MapLabels.Label l : labels) id = id * 31 + l.name().hashCode();
        // A zero result is remapped to 1, so the id is never zero.
        id = id == 0 ? 1 : id;
        Base b = new Base(id, gen, names, geo, zones, relief, glyphs,
                new MapPayload.Base(geo.minX(), geo.minZ(), geo.cells(), MapGrid.deflate(zones),
                        MapGrid.deflate(MapGrid.rowDelta(layers.coast(), geo.cells())),
                        MapGrid.deflate(MapGrid.rowDelta(relief, geo.cells())), gc, MapGrid.deflate(glyphs)),
                labels);
        // The cache is published before logging. The total time includes the label and payload
        // work that the three phase timings leave out.
        baseCache = b;
        LOGGER.info("{}: world map data ready in {} ms (zones {}, relief {}, biomes {})", "Taken Realm Continents",
                (System.nanoTime() - t0) / 1_000_000,
                (t1 - t0) / 1_000_000, (t2 - t1) / 1_000_000, (t3 - t2) / 1_000_000);
        return b;
    }

    /** The oil overlay as PNG over the map grid, cached across opens. */
    static byte[] oilPng(ContinentsAccess.Found found, Base base) {
        OilFields.Settings settings = OilHook.settings();
        Oil cached = oilCache;
        if (cached != null && cached.base == base && cached.settings.equals(settings)) return cached.png;
        MapGrid.Geometry g = base.geometry;
        // The overlay covers exactly the grid square, cells × 16 blocks wide, centred at its
        // midpoint. For example, 250 cells gives 4000 blocks, centred at minX + 2000.
        double size = g.cells() * 16.0;
        byte[] png = png(MapImage.oilOverlay(ContinentsAccess.oil(found), settings,
                g.minX() + size / 2, g.minZ() + size / 2, size, 16.0));
        oilCache = new Oil(base, settings, png);
        return png;
    }

    private record Terrain(RandomState rs, BiomeSource source) {}

    /** The level's noise state and biome source, or the vanilla overworld ones when the generator is not noise-based. */
    private static Terrain terrain(ServerLevel level) {
        // A noise-based generator reuses the level's own noise state and biome source. Otherwise,
        // overworld noise settings and the overworld multi-noise preset are built from the
        // registries with the level seed, so glyphs still have biomes to sample.
        if (level.getChunkSource().getGenerator() instanceof NoiseBasedChunkGenerator)
            return new Terrain(level.getChunkSource().randomState(), level.getChunkSource().getGenerator().getBiomeSource());
        RegistryAccess ra = level.registryAccess();
        RandomState rs = RandomState.create(ra.registryOrThrow(Registries.NOISE_SETTINGS)
                .getOrThrow(NoiseGeneratorSettings.OVERWORLD), ra.lookupOrThrow(Registries.NOISE), level.getSeed());
        BiomeSource source = MultiNoiseBiomeSource.createFromPreset(ra
                .registryOrThrow(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST)
                .getHolderOrThrow(MultiNoiseBiomeSourceParameterLists.OVERWORLD));
        return new Terrain(rs, source);
    }

    private static byte[] glyphs(Terrain terrain, byte[] zones, MapGrid.Geometry geo, int gc) {
        BiomeSource source = terrain.source;
        Climate.Sampler sampler = terrain.rs.sampler();
        byte[] out = new byte[gc * gc];
        int cells = geo.cells();
        // Rows run in parallel, and each task writes only the slots j*gc to j*gc+gc-1, so no two
        // tasks touch the same byte.
        IntStream.range(0, gc).parallel().forEach(j -> {
            for (int i = 0; i < gc; i++) {
                // Each 4x4 block is sampled at its cell at offset 2, clamped to the last cell. For
                // example, with 250 cells, i = 62 gives 250, which is clamped to 249.
                int ci = Math.min(cells - 1, i * 4 + 2);
                int cj = Math.min(cells - 1, j * 4 + 2);
                // Only the low 4 bits of a zone byte select the Zone; higher bits are ignored
                // here.
                ContinentGenerator.Zone zone = ContinentGenerator.Zone.values()[zones[cj * cells + ci] & 0xF];
                // Sea, beach and island-beach cells are skipped and keep byte 0 from the new
                // array.
                if (!zone.isLand() || zone == ContinentGenerator.Zone.BEACH || zone == ContinentGenerator.Zone.ISLAND_BEACH)
                    continue;
                // x and z are the block centre of the 16-block cell. QuartPos converts blocks to
                // quarter-chunk biome coordinates, and biomes are sampled at GLYPH_Y.
                int x = geo.minX() + ci * 16 + 8, z = geo.minZ() + cj * 16 + 8;
                Holder<Biome> biome = source.getNoiseBiome(QuartPos.fromBlock(x), QuartPos.fromBlock(GLYPH_Y),
                        QuartPos.fromBlock(z), sampler);
                out[j * gc + i] = (byte) glyph(biome).ordinal();
            }
        });
        return out;
    }

    /**
     * The first matching tag wins, so order matters. A biome tagged both taiga and snowy maps to
     * CONIFER, not SNOWY, and anything unmatched falls through to GRASS.
     */
    private static MapGrid.Glyph glyph(Holder<Biome> b) {
        if (b.is(Tags.Biomes.IS_MUSHROOM)) return MapGrid.Glyph.MUSHROOM;
        if (b.is(BiomeTags.IS_MOUNTAIN) || b.is(Tags.Biomes.IS_MOUNTAIN_PEAK) || b.is(Tags.Biomes.IS_MOUNTAIN_SLOPE)) return MapGrid.Glyph.MOUNTAIN;
        if (b.is(BiomeTags.IS_JUNGLE)) return MapGrid.Glyph.JUNGLE;
        if (b.is(BiomeTags.IS_BADLANDS) || b.is(Tags.Biomes.IS_DESERT)) return MapGrid.Glyph.DESERT;
        if (b.is(BiomeTags.IS_SAVANNA)) return MapGrid.Glyph.SAVANNA;
        if (b.is(Tags.Biomes.IS_SWAMP)) return MapGrid.Glyph.SWAMP;
        if (b.is(BiomeTags.IS_TAIGA)) return MapGrid.Glyph.CONIFER;
        if (b.is(Tags.Biomes.IS_SNOWY)) return MapGrid.Glyph.SNOWY;
        if (b.is(BiomeTags.IS_FOREST)) return MapGrid.Glyph.FOREST;
        if (b.is(BiomeTags.IS_BEACH) || b.is(BiomeTags.IS_OCEAN) || b.is(BiomeTags.IS_RIVER)) return MapGrid.Glyph.NONE;
        return MapGrid.Glyph.GRASS;
    }

    /**
     * A null discovery shows every label, sends no explored bitmap and an empty progress array,
     * and marks discovery as off. oil must be non-null, since its length sets the oil flag.
     */
    static MapPayload payload(Base base, boolean withBase, byte[] oil, @Nullable Discovery.Snapshot discovery,
                              boolean showNames, boolean canTeleport, double[] border, long[] marks, int maxMarks) {
        List<MapPayload.Place> places = new ArrayList<>(base.labels.size());
        Set<Long> found = discovery == null ? null : discovery.found();
        for (MapLabels.Label l : base.labels) {
            if (found != null && !found.contains(l.key())) continue;
            places.add(new MapPayload.Place(l.kind().ordinal(), l.name(), l.subtitle(), l.icon(),
                    (float) l.x(), (float) l.z(), (float) l.radius()));
        }
        byte[] explored = null;
        int[] progress = new int[0];
        if (discovery != null) {
            long[] words = discovery.chunks();
            // Each long is split into 8 bytes, lowest byte first: byte k holds bits 8k to 8k+7, so
            // word 0x0102 becomes 02, 01, then six zeros.
            byte[] bytes = new byte[words.length * 8];
            for (int i = 0; i < words.length; i++)
                for (int k = 0; k < 8; k++) bytes[i * 8 + k] = (byte) (words[i] >>> (8 * k));
            explored = MapGrid.deflate(bytes);
            progress = Discovery.progress(base.generator, base.names, found).toArray();
        }
        // Clamp the border to the map grid; fall back to the whole grid when the result is too small.
        MapGrid.Geometry g = base.geometry;
        int side = g.cells() * 16;
        // border is read as minX, minZ, maxX, maxZ in blocks. It is floored and ceiled outward,
        // then clamped to the grid. For example, a grid at -2000 with 250 cells spans 4000 blocks,
        // so a border of -5000..5000 becomes -2000..2000.
        int[] bounds = {(int) Math.max(g.minX(), Math.floor(border[0])), (int) Math.max(g.minZ(), Math.floor(border[1])),
                (int) Math.min(g.minX() + side, Math.ceil(border[2])), (int) Math.min(g.minZ() + side, Math.ceil(border[3]))};
        // A span under 16 blocks on either axis, including an inverted one, falls back to the full
        // grid square.
        if (bounds[2] - bounds[0] < 16 || bounds[3] - bounds[1] < 16)
            bounds = new int[]{g.minX(), g.minZ(), g.minX() + side, g.minZ() + side};
        // The heavy base layers are attached only when withBase is set; the id alone identifies
        // them otherwise.
        return new MapPayload(base.id, withBase ? base.payload : null, oil, List.copyOf(places),
                explored, progress, showNames, oil.length > 0, canTeleport, discovery != null, bounds, marks, maxMarks);
    }

    /**
     * The image is encoded in memory, and an IOException from ImageIO is rethrown unchecked.
     */
    static byte[] png(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

}
