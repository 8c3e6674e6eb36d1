/*
 * Lays a square grid of chunk cells over the generated world and packs each cell into bytes.
 * geometry picks the chunk-aligned square, and layers samples the generator at every cell centre
 * into the zone and coast bytes. reliefByte and reliefHeight code heights into the relief byte.
 * For storage a layer goes through rowDelta and then deflate; inflate and then rowSum undo it, in
 * that order.
 */
package fun.zalvelio.continents.core.map;

import fun.zalvelio.continents.core.ContinentGenerator;
import fun.zalvelio.continents.core.ContinentParams.P;
import fun.zalvelio.continents.core.StormIsland;
import fun.zalvelio.continents.core.Tepui;

import java.io.ByteArrayOutputStream;
import java.util.stream.IntStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * The world map grid: one cell per 16-block chunk, row-major (j * cells + i), and its byte layers.
 * <ul>
 * <li>Zone byte: the low 4 bits are the {@link ContinentGenerator.Zone} ordinal; 0x10 desert (on
 * land) or storm reef (at sea), 0x20 winter, 0x40 tepui rock, 0x80 storm ring.</li>
 * <li>Coast byte: signed distance to the coast in 2-block units, &gt; 0 exactly on land.</li>
 * <li>Relief byte: 0 where there is no land height, else the height {@code v + 31} (32..286).</li>
 * </ul>
 */
public final class MapGrid {

    /**
     * DESERT_BIT and REEF_BIT are the same bit; the land flag of the zone in the low nibble
     * decides which one it means (see reef).
     */
    static final int DESERT_BIT = 0x10, REEF_BIT = 0x10, WINTER_BIT = 0x20, TEPUI_BIT = 0x40, RING_BIT = 0x80;

    /** Map glyphs per 4x4 cells, from the biome there; NONE (ordinal 0) is water, beach or unknown. */
    public enum Glyph { NONE, GRASS, FOREST, CONIFER, JUNGLE, DESERT, SAVANNA, SNOWY, MOUNTAIN, SWAMP, MUSHROOM }

    /** The grid's corner in blocks (chunk-aligned) and its side in cells. */
    public record Geometry(int minX, int minZ, int cells) {
        /** The cell of a chunk, or -1 outside the grid. */
        public int index(int chunkX, int chunkZ) {
            // minX >> 4 floors toward negative infinity, so a corner at minX = -32 is chunk -2,
            // and chunk -3 gives i = -1.
            int i = chunkX - (minX >> 4), j = chunkZ - (minZ >> 4);
            return i < 0 || j < 0 || i >= cells || j >= cells ? -1 : j * cells + i;
        }
    }

    public record Layers(byte[] zones, byte[] coast) {}

    private MapGrid() {}

    /** The square of chunks covering the world with an eighth of its size of sea on each side. */
    public static Geometry geometry(ContinentGenerator gen) {
        // Half the side is 1.25 × WORLD_SIZE / 2, which leaves an eighth of the world size as sea
        // beyond each edge. WORLD_SIZE 4000 gives half = 2500.
        double half = gen.params().get(P.WORLD_SIZE) * 1.25 / 2;
        // floorDiv rounds down to a multiple of 16 even for negatives: -2501 becomes -2512.
        int minX = Math.floorDiv((int) Math.floor(gen.params().get(P.WORLD_CENTER_X) - half), 16) * 16;
        int minZ = Math.floorDiv((int) Math.floor(gen.params().get(P.WORLD_CENTER_Z) - half), 16) * 16;
        // The extra cell covers the slack lost by rounding minX down. With half = 2500, ceil(5000
        // / 16) = 313, plus 1 gives 314 cells.
        return new Geometry(minX, minZ, (int) Math.ceil(2 * half / 16) + 1);
    }

    /** Zone and coast bytes sampled at the cell centres, rows in parallel. */
    public static Layers layers(ContinentGenerator gen, int minX, int minZ, int cells) {
        byte[] zones = new byte[cells * cells], coast = new byte[cells * cells];
        StormIsland storm = gen.storm();
        Tepui tepui = gen.tepui();
        // Each row task writes only its own j * cells slice of both arrays, so the rows need no
        // locking between them.
        IntStream.range(0, cells).parallel().forEach(j -> {
            double z = minZ + j * 16 + 8;
            for (int i = 0; i < cells; i++) {
                double x = minX + i * 16 + 8;
                ContinentGenerator.Sample s = gen.sample(x, z);
                boolean land = s.zone().isLand();
                // Without a storm island every cell counts as OUTSIDE, so no reef or ring bits are
                // ever set.
                StormIsland.Band band = storm == null ? StormIsland.Band.OUTSIDE : storm.band(gen.stormDistance(x, z));
                int b = s.zone().ordinal();
                // One bit, two meanings: desert strength ≥ 0.5 on land, the reef band at sea.
                if (land ? gen.desert(x, z) >= 0.5 : band == StormIsland.Band.REEF) b |= DESERT_BIT;
                if (gen.winter(x, z) >= 0.5) b |= WINTER_BIT;
                // The tepui bit is set only on land inside the wall radius measured at this point.
                if (land && tepui != null && Math.hypot(x - tepui.x(), z - tepui.z()) < tepui.wallRadius(x, z)) b |= TEPUI_BIT;
                if (!land && band == StormIsland.Band.RING) b |= RING_BIT;
                // The nearer of the continent and island distances, halved into 2-block units. It
                // is negative on land, hence −d in the land branch.
                double d = Math.min(s.continentDistance(), s.islandDistance()) / 2;
                zones[j * cells + i] = (byte) b;
                // Land is clamped to 1..127, so it stays strictly positive; sea is clamped to
                // −127..0. For example, land with d = −10.3 gives 10, and sea with d = 300 gives
                // −127.
                coast[j * cells + i] = (byte) (land ? Math.clamp(Math.round(-d), 1, 127) : -Math.clamp(Math.round(d), 0, 127));
            }
        });
        return new Layers(zones, coast);
    }

    /** Storm reef: the 0x10 bit on a sea cell. */
    public static boolean reef(int zoneByte) {
        // The low nibble is read as a Zone ordinal, and the 0x10 bit counts as reef only when that
        // zone is not land.
        return (zoneByte & REEF_BIT) != 0 && !ContinentGenerator.Zone.values()[zoneByte & 0xF].isLand();
    }

    /** The land height of a relief byte, NaN where there is none. */
    public static float reliefHeight(byte b) {
        // & 0xFF undoes Java's signed byte, so bytes 1..255 map to heights 32..286.
        return b == 0 ? Float.NaN : (b & 0xFF) + 31;
    }

    /** The relief byte of a land height (clamped to 32..286); NaN gives "none". */
    public static byte reliefByte(double height) {
        // The clamp starts at 1 so a real height never codes as 0 ("none"). Height 20 stores 1
        // (read back as 32), and 300 stores 255 (read back as 286).
        return Double.isNaN(height) ? 0 : (byte) Math.clamp(Math.round(height) - 31, 1, 255);
    }

    public static byte[] deflate(byte[] data) {
        Deflater d = new Deflater(Deflater.BEST_COMPRESSION);
        d.setInput(data);
        d.finish();
        // The capacity is only a starting guess; the stream grows as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 4 + 16);
        byte[] buf = new byte[8192];
        while (!d.finished()) out.write(buf, 0, d.deflate(buf));
        // end() frees the deflater's native memory, so it must run after the loop.
        d.end();
        return out.toByteArray();
    }

    /** Inflates into exactly {@code length} bytes (zero-padded if the data is shorter). */
    public static byte[] inflate(byte[] data, int length) {
        Inflater f = new Inflater();
        f.setInput(data);
        byte[] out = new byte[length];
        try {
            // Stops when length bytes are filled, when the stream ends, or on truncated input.
            // Bytes not written stay zero.
            for (int n = 0; n < length && !f.finished(); ) {
                int k = f.inflate(out, n, length - n);
                // A zero-byte step that still needs input or a dictionary cannot progress;
                // breaking here avoids spinning forever.
                if (k == 0 && (f.needsInput() || f.needsDictionary())) break;
                n += k;
            }
        } catch (DataFormatException e) {
            // Malformed deflate data surfaces as IllegalArgumentException, and the finally block
            // still frees the inflater.
            throw new IllegalArgumentException("bad map data", e);
        } finally {
            f.end();
        }
        return out;
    }

    /** Each row as its first byte and then the differences to the byte before (wrapping), for better deflate. */
    public static byte[] rowDelta(byte[] data, int cells) {
        byte[] out = data.clone();
        for (int r = 0; r < data.length; r += cells) {
            // Differences read from the untouched input, so each row start stays raw. [5, 7, 6]
            // becomes [5, 2, −1], and a short last row is bounded by Math.min.
            for (int i = Math.min(data.length, r + cells) - 1; i > r; i--) out[i] = (byte) (data[i] - data[i - 1]);
        }
        return out;
    }

    /** The inverse of {@link #rowDelta}. */
    public static byte[] rowSum(byte[] data, int cells) {
        byte[] out = data.clone();
        for (int r = 0; r < data.length; r += cells) {
            // Runs forward so each cell adds the already restored cell before it. [5, 2, −1]
            // becomes [5, 7, 6] again, wrapping as bytes.
            for (int i = r + 1; i < Math.min(data.length, r + cells); i++) out[i] = (byte) (out[i] + out[i - 1]);
        }
        return out;
    }
}
