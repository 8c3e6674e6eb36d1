/*
 * Turns map grid layers into a parchment picture and smooth fields. The constructor unpacks glyph
 * art and, once, derives a river distance field, a hillshade slope layer and the big mountain
 * peaks. render then paints any rectangle pixel by pixel in parallel and overlays glyph art. A
 * pixel flows through pixel, surface, water and woods, reading the four cells around it bilinearly
 * through at, which clamps indices onto the grid. A Fog is built separately from an explored mask
 * and passed into each render. All noise is keyed by seed and a fixed salt per feature, so a seed
 * always repaints identically.
 */
package fun.zalvelio.continents.core.map;

import fun.zalvelio.continents.core.ContinentGenerator;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import javax.annotation.Nullable;

/**
 * The parchment world map baked from the map grid layers: smooth coast, river, height and fog
 * fields that the atlas styles sample, and the parchment picture itself (sepia land, a washed
 * sea with waterlines, inked coast and rivers, glyph art and a burnt sheet edge).
 * <p>
 * Coordinates are blocks relative to the grid's corner (minX, minZ); cells are 16 blocks, glyph
 * cells 64. Everything is read-only after {@link #draw}, so any thread may sample and paint.
 */
public final class ParchmentMap {

    /** A baked map: the paper and its overview picture, {@code width}² ARGB pixels over the whole grid. */
    public record Drawn(ParchmentMap paper, int width, int[] pixels) {}

    /** What has been explored, as a signed distance in cells to its edge (&lt; 0 hidden). */
    public static final class Fog {
        /**
         * A per-cell signed distance in cells, positive where explored, negative where hidden,
         * with magnitude at most FOG_CAP.
         */
        private final float[] field;

        private Fog(float[] field) { this.field = field; }
    }

    /**
     * Row-major w × h ARGB pixels copied out of the source image.
     */
    private record Art(int w, int h, int[] argb) {}

    /**
     * Stain sizes are in blocks (fbm gets x, z); edge sizes are in pixels (fbm gets gx, gz).
     */
    private static final double[] STAIN_SIZES = {700, 180}, STAIN_WEIGHTS = {0.7, 0.3};
    private static final double[] EDGE_SIZES = {26, 8}, EDGE_WEIGHTS = {0.7, 0.3};
    /**
     * FOG_CAP is in cells and RIVER_HALF in blocks. A wet cell's river value is −6, so each wet
     * cell carries about 12 blocks of river.
     */
    private static final float FOG_CAP = 32, RIVER_HALF = 6;
    private static final int LAND = 0xE3CF9C, FOREST = 0xC2B47A, SAND = 0xEDD8A0, SNOW = 0xF3F0E8, MUSHROOM = 0xCDB3AE;
    private static final int ROCK = 0xB39A78, TEPUI = 0xA08A70, LIGHT = 0xFFF6DE, SHADOW = 0x6B4E2E, INK = 0x4A3422;
    private static final int SEA = 0xA9C2C0, DEEP = 0x8CA8AF, ICE = 0xD5DFE0, STORM = 0x8A989C, WAVE = 0x5F7E82;
    /** Glyph art by glyph ordinal; the storm ring gets "lightning", big mountains "hills". */
    private static final String[] ART = {null, "grass", "oak", "pine", "palm", "cactus", "grass", "pine", "hills", "reed", "mushroom"};
    /**
     * True for FOREST, CONIFER, JUNGLE and SWAMP, the glyphs that tint land with the forest
     * colour.
     */
    private static final boolean[] WOODS = {false, false, true, true, true, false, false, false, false, true, false};

    private final long seed;
    /**
     * n is cells per side and gc is glyph cells per side (4×4 cells each, rounded up).
     */
    private final int n, gc;
    /**
     * The grid's side in blocks, the bound for "inside" tests.
     */
    private final double side;
    private final byte[] zones, coast, relief, glyphs, river, slope;
    /**
     * Filled only in the constructor; afterwards it is read-only, so parallel rendering may share
     * it.
     */
    private final Map<String, Art> art = new HashMap<>();
    private final List<Mountains.Peak> peaks;

    private ParchmentMap(byte[] zones, byte[] coast, byte[] relief, int cells, byte[] glyphs,
                         Map<String, BufferedImage> glyphArt, long seed) {
        this.seed = seed;
        this.n = cells;
        this.gc = (cells + 3) / 4;
        this.side = cells * 16.0;
        this.zones = zones;
        this.coast = coast;
        this.relief = relief;
        this.glyphs = glyphs;
        // Null images are skipped, so art.get can return null and blit then draws nothing.
        glyphArt.forEach((k, img) -> {
            if (img != null) art.put(k, new Art(img.getWidth(), img.getHeight(),
                    img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth())));
        });
        // Rivers and lakes: land cells below the sea level, widened into a distance field.
        boolean[] wet = new boolean[n * n];
        // Only land cells with a height under 63 count as wet; NaN fails the comparison, so
        // heightless land never does.
        for (int k = 0; k < wet.length; k++) wet[k] = land(zones[k]) && MapGrid.reliefHeight(relief[k]) < 63;
        // The distance is capped at 8 cells, so distant land gets 8 × 16 − 6 = 122 blocks, cut to
        // 120 below to fit a byte.
        float[] d = distance(wet, n, 8);
        river = new byte[n * n];
        slope = new byte[n * n];
        // Cells become blocks, minus RIVER_HALF: a wet cell gives −6 and its neighbour 10, so the
        // bank falls 6/16 of the way across.
        for (int k = 0; k < d.length; k++) river[k] = (byte) Math.min(120, Math.round(d[k] * 16 - RIVER_HALF));
        // Slope toward the south-east per cell (blocks per block, in 1/100ths, Sobel-smoothed) for the hillshade.
        for (int j = 0; j < n; j++) {
            for (int i = 0; i < n; i++) {
                double s = 0;
                for (int k = -1; k <= 1; k++) {
                    int w = k == 0 ? 2 : 1;
                    // Sobel sum of the x and z gradients, weighted 1, 2, 1 across rows and
                    // columns. Each gradient spans 2 cells (32 blocks) with total weight 4, so
                    // dividing by 128 gives blocks per block. A rise of 1 block per cell eastward
                    // gives 8 / 128 = 0.0625, stored as 6.
                    s += w * (height(i + 1, j + k) - height(i - 1, j + k) + height(i + k, j + 1) - height(i + k, j - 1));
                }
                // Clamped to a signed byte; the result is read back as hundredths in surface.
                slope[j * n + i] = (byte) Math.clamp(Math.round(s / 128 * 100), -127, 127);
            }
        }
        // Corner (0, 0) puts peaks in the same grid-relative block coordinates the renderer uses.
        peaks = Mountains.place(0, 0, cells, zones, relief, glyphs, seed);
    }

    /** Bakes the map; the picture shows one pixel per cell. */
    public static Drawn draw(byte[] zones, byte[] coast, byte[] relief, int cells, byte[] glyphs,
                             Map<String, BufferedImage> glyphArt, long seed) {
        ParchmentMap p = new ParchmentMap(zones, coast, relief, cells, glyphs, glyphArt, seed);
        // bpp 16 gives one pixel per cell, and there is no fog in the overview.
        return new Drawn(p, cells, p.tile(0, 0, 16, cells, cells, null));
    }

    public long seed() { return seed; }

    public int cells() { return n; }

    /** The fog of an explored-cell grid (n², row-major). */
    public Fog fog(boolean[] explored) {
        // The mask must hold n² entries. The fog takes distances both ways: explored cells measure
        // to the nearest hidden cell, hidden cells to the nearest explored one.
        boolean[] hidden = new boolean[explored.length];
        for (int k = 0; k < hidden.length; k++) hidden[k] = !explored[k];
        float[] out = distance(hidden, n, FOG_CAP), in = distance(explored, n, FOG_CAP);
        // The half-cell shifts put the zero line between cells. An explored cell beside a hidden
        // one gets 0.5 and the hidden one −0.5. With nothing hidden, every cell gets 31.5.
        for (int k = 0; k < out.length; k++) out[k] = explored[k] ? out[k] - 0.5f : 0.5f - in[k];
        return new Fog(out);
    }

    /** Cells from the fog's edge, positive where explored; hidden outside the grid. */
    public double fogAt(Fog fog, double x, double z) {
        // Beyond the grid the answer is fully hidden.
        if (x < 0 || z < 0 || x >= side || z >= side) return -FOG_CAP;
        // The −0.5 aligns samples with cell centres, so bilinear weights run between the centres;
        // at clamps the corners at the border.
        double fx = x / 16 - 0.5, fz = z / 16 - 0.5;
        int i = (int) Math.floor(fx), j = (int) Math.floor(fz);
        double tx = fx - i, tz = fz - j;
        float[] f = fog.field;
        double a = f[at(i, j)], b = f[at(i + 1, j)], c = f[at(i, j + 1)], d = f[at(i + 1, j + 1)];
        return lerp(lerp(a, b, tx), lerp(c, d, tx), tz);
    }

    /** Signed distance to the coast in blocks, positive on the water; also the water's depth. */
    public double coastAt(double x, double z) {
        double fx = x / 16 - 0.5, fz = z / 16 - 0.5;
        int i = (int) Math.floor(fx), j = (int) Math.floor(fz);
        double tx = fx - i, tz = fz - j;
        // Coast bytes are 2-block units, positive on land, so 1 − 2c gives blocks with land
        // negative. Land c = 1 gives −1 and sea c = 0 gives 1, so adjacent cells cross zero
        // midway.
        double a = 1 - 2 * coast[at(i, j)], b = 1 - 2 * coast[at(i + 1, j)];
        double c = 1 - 2 * coast[at(i, j + 1)], d = 1 - 2 * coast[at(i + 1, j + 1)];
        // Up to ±2.5 blocks of noise roughens the coastline below cell scale.
        return lerp(lerp(a, b, tx), lerp(c, d, tx), tz) + 2.5 * Burn.noise(seed, 4, x / 12, z / 12);
    }

    /** Signed distance to a river's bank in blocks, negative inside the river. */
    public double riverAt(double x, double z) {
        double fx = x / 16 - 0.5, fz = z / 16 - 0.5;
        int i = (int) Math.floor(fx), j = (int) Math.floor(fz);
        double tx = fx - i, tz = fz - j;
        double v = lerp(lerp(river[at(i, j)], river[at(i + 1, j)], tx), lerp(river[at(i, j + 1)], river[at(i + 1, j + 1)], tx), tz);
        // Only values near the banks (under 24 blocks) get ±2 blocks of wobble; far values stay
        // exact.
        return v < 24 ? v + 2 * Burn.noise(seed, 5, x / 10, z / 10) : v;
    }

    /** The point displaced by a gentle noise, so lookups on coarse grids do not show the grid. */
    public double[] wander(double x, double z) {
        // Salts 6 and 7 match woods, so forest tints and callers of wander shift alike.
        return new double[] {x + 10 * Burn.noise(seed, 6, x / 45, z / 45), z + 10 * Burn.noise(seed, 7, x / 45, z / 45)};
    }

    /** The glyph of a 64-block glyph cell; NONE outside. */
    public MapGrid.Glyph glyphCell(int gi, int gj) {
        if (gi < 0 || gj < 0 || gi >= gc || gj >= gc) return MapGrid.Glyph.NONE;
        int g = glyphs[gj * gc + gi];
        // Ordinals out of range fall back to NONE rather than throwing.
        return g > 0 && g < MapGrid.Glyph.values().length ? MapGrid.Glyph.values()[g] : MapGrid.Glyph.NONE;
    }

    /** The zone byte of the cell holding the point; 0 (open ocean) outside. */
    public int zone(double x, double z) {
        int i = (int) Math.floor(x / 16), j = (int) Math.floor(z / 16);
        // & 0xFF returns the flags as 0..255; outside the grid reads as zone 0 with no flags.
        return i < 0 || j < 0 || i >= n || j >= n ? 0 : zones[j * n + i] & 0xFF;
    }

    /** The land height of a cell, NaN at sea or outside. */
    public double cellHeight(int i, int j) {
        return i < 0 || j < 0 || i >= n || j >= n ? Double.NaN : MapGrid.reliefHeight(relief[j * n + i]);
    }

    /** The parchment over a rectangle: {@code w}×{@code h} pixels of {@code bpp} blocks from (x0, z0), with the sheet's burnt edge. */
    public int[] tile(double x0, double z0, double bpp, int w, int h, @Nullable Fog fog) {
        return render(x0, z0, bpp, w, h, fog, true);
    }

    /** As {@link #tile}, for the atlas: no sheet edge, plain paper beyond the grid. */
    public int[] tileForAtlas(double x0, double z0, double bpp, int w, int h, @Nullable Fog fog) {
        return render(x0, z0, bpp, w, h, fog, false);
    }

    /**
     * Rows render in parallel with per-row scratch arrays; glyph art goes on afterwards, once all
     * pixels exist.
     */
    private int[] render(double x0, double z0, double bpp, int w, int h, @Nullable Fog fog, boolean sheet) {
        int[] out = new int[w * h];
        IntStream.range(0, h).parallel().forEach(py -> {
            double[] c = new double[3], sea = new double[3];
            for (int px = 0; px < w; px++) {
                // Each pixel samples at its centre, (px + 0.5) × bpp blocks from the tile origin.
                out[py * w + px] = pixel(x0 + (px + 0.5) * bpp, z0 + (py + 0.5) * bpp, bpp, fog, sheet, c, sea);
            }
        });
        if (!art.isEmpty()) glyphs(out, x0, z0, bpp, w, h, fog);
        return out;
    }

    private int pixel(double x, double z, double bpp, @Nullable Fog fog, boolean sheet, double[] c, double[] w) {
        // gx and gz are in pixels, so noise scaled by them keeps the same grain at every zoom.
        double gx = x / bpp, gz = z / bpp;
        rgb(LAND, c);
        // The paper brightness multiplier stays within about ±7.5% of 1: fine grain plus large
        // stains.
        double paper = 1 + 0.03 * Burn.noise(seed, 1, gx / 1.5, gz / 1.5) + 0.045 * Burn.fbm(seed, 2, x, z, STAIN_SIZES, STAIN_WEIGHTS);
        boolean inside = x >= 0 && z >= 0 && x < side && z < side;
        // seen is the fog distance in pixels, roughened by ±3 pixels of noise; 99 means fully
        // visible (no fog, or beyond the grid).
        double seen = fog == null || !inside ? 99 : fogAt(fog, x, z) * 16 / bpp + 3 * Burn.noise(seed, 8, gx / 9, gz / 9);
        if (inside && seen > -1) surface(x, z, bpp, gx, gz, c, w);
        if (seen < 3 || !inside) {
            // Fades toward the blank paper colour (TABLE 0..2) over 4 pixels: seen −1 gives 0,
            // seen 1 gives smooth(0.5) = 0.5, seen 3 gives full map. Beyond the grid t = 0 leaves
            // plain paper.
            double t = inside ? smooth((seen + 1) / 4) : 0;
            for (int k = 0; k < 3; k++) c[k] = Burn.TABLE[k] + (c[k] - Burn.TABLE[k]) * t;
        }
        scale(c, paper);
        if (sheet) {
            // The burnt edge: charred at the rim, scorched brown inward, ragged by noise.
            double e = Math.min(Math.min(x, z), Math.min(side - x, side - z)) / bpp + 5 * Burn.fbm(seed, 9, gx, gz, EDGE_SIZES, EDGE_WEIGHTS);
            // Pixels beyond the ragged edge are fully transparent; blit also relies on this alpha
            // 0.
            if (e < 0) return 0;
            if (e < 12) {
                // Over 12 pixels t rises from 0 to 5, stepping through TABLE rows. At e = 6, t =
                // 2.5, so k = 2 and f = 0.5, halfway between rows 2 and 3, with a = min(1, 1.1) =
                // 1.
                double t = (1 - e / 12) * 5;
                // Capping k at 4 keeps 3k + 3 + q within the 18 table entries.
                int k = Math.min(4, (int) t);
                double f = t - k, a = Math.min(1, 2.2 * (1 - e / 12));
                for (int q = 0; q < 3; q++) {
                    double v = Burn.TABLE[3 * k + q] + (Burn.TABLE[3 * k + 3 + q] - Burn.TABLE[3 * k + q]) * f;
                    c[q] += (v - c[q]) * a;
                }
            }
        }
        return 0xFF000000 | channel(c[0]) << 16 | channel(c[1]) << 8 | channel(c[2]);
    }

    /** Land or sea at the point, over the paper colour in c; w is scratch for the water. */
    private void surface(double x, double z, double bpp, double gx, double gz, double[] c, double[] w) {
        // px is the coast distance in pixels. land is 1 at px ≤ −0.5 and 0 at px ≥ 0.5, which
        // antialiases the coast across one pixel.
        double sd = coastAt(x, z), px = sd / bpp, land = clamp(0.5 - px, 0, 1);
        // Flags from the four cells around, land bits from land cells and sea bits from sea cells.
        double fx = x / 16 - 0.5, fz = z / 16 - 0.5;
        int i = (int) Math.floor(fx), j = (int) Math.floor(fz);
        double tx = fx - i, tz = fz - j, desert = 0, reef = 0, winter = 0, tepui = 0, ring = 0, mush = 0;
        double h = 0, s = 0, hw = 0;
        for (int k = 0; k < 4; k++) {
            int ci = i + (k & 1), cj = j + (k >> 1), idx = at(ci, cj);
            // Bilinear weight of corner k; bit 0 picks the right column and bit 1 the lower row.
            double wgt = ((k & 1) == 1 ? tx : 1 - tx) * ((k >> 1) == 1 ? tz : 1 - tz);
            int b = zones[idx] & 0xFF;
            boolean l = land(zones[idx]);
            if ((b & MapGrid.DESERT_BIT) != 0) {
                // Bit 0x10 counts as desert only from land cells and as reef only from sea cells,
                // matching MapGrid's two meanings.
                if (l) desert += wgt;
                else reef += wgt;
            }
            if ((b & MapGrid.WINTER_BIT) != 0) winter += wgt;
            if ((b & MapGrid.TEPUI_BIT) != 0) tepui += wgt;
            if ((b & MapGrid.RING_BIT) != 0) ring += wgt;
            if ((b & 0xF) == ContinentGenerator.Zone.MUSHROOM_LAND.ordinal()) mush += wgt;
            float hh = MapGrid.reliefHeight(relief[idx]);
            // Heightless cells count as 62 in h, while hw sums only the weight of real heights and
            // later fades the hillshade.
            h += wgt * (Float.isNaN(hh) ? 62 : hh);
            hw += Float.isNaN(hh) ? 0 : wgt;
            s += wgt * slope[idx];
        }
        // Water is computed only when some of the pixel is sea; w then holds that colour for the
        // blend below.
        if (land < 1) water(sd, px, gx, gz, smooth(winter), smooth(reef), smooth(ring), w);
        if (land <= 0) {
            // A wholly sea pixel takes the water colour straight, skipping every land tint.
            System.arraycopy(w, 0, c, 0, 3);
        } else {
            double woods = woods(x, z);
            mixInto(c, FOREST, 0.75 * woods * (0.8 + 0.2 * Burn.noise(seed, 10, gx / 2, gz / 2)));
            mixInto(c, SAND, 0.8 * smooth(desert));
            mixInto(c, MUSHROOM, 0.8 * smooth(mush));
            if (hw > 0) {
                // Rock fades in from height 130 to 190 and snow from 195 to 235; desert suppresses
                // the snow.
                mixInto(c, ROCK, 0.7 * smooth((h - 130) / 60));
                mixInto(c, SNOW, smooth((h - 195) / 40) * (1 - desert));
                // Shade grows with zoom-out by 1 + 0.3·log2(bpp); bpp 16 gives 2.2. Light is
                // capped at 0.35 and shadow at 0.45.
                double shade = s / 100 * 3 * (1 + 0.3 * Math.log(Math.max(1, bpp)) / Math.log(2)) * hw;
                if (shade > 0) mixInto(c, LIGHT, Math.min(0.35, shade));
                else mixInto(c, SHADOW, Math.min(0.45, -shade * 0.8));
            }
            mixInto(c, SNOW, 0.85 * smooth(winter) * (1 - 0.3 * woods));
            mixInto(c, TEPUI, smooth(tepui));
            // Rivers and lakes, with inked banks.
            if (sd < 0) {
                double r = riverAt(x, z) / bpp;
                if (r < 1) {
                    // The same one-pixel antialias as the coast, so a river shows once r falls
                    // under 0.5 pixels.
                    mixInto(c, SEA, clamp(0.5 - r, 0, 1));
                    // An ink line darkens the bank within 0.8 pixels of the river's edge.
                    if (Math.abs(r) < 0.8) mixInto(c, INK, 0.55 * (1 - Math.abs(r) / 0.8));
                }
            }
            // Blends toward the water by (1 − land) at the antialiased coast; w is valid because
            // land < 1 ran water above.
            for (int k = 0; k < 3; k++) c[k] += (w[k] - c[k]) * (1 - land);
        }
        double a = Math.abs(px);
        // The coast's ink line spans 1.2 pixels each side of the zero line, over both land and
        // sea.
        if (a < 1.2) mixInto(c, INK, 0.85 * (1 - a / 1.2));
    }

    /** The sea wash: darker with depth, pale under ice, grey in the storm ring, waterlines along the coast. */
    private void water(double sd, double px, double gx, double gz, double winter, double reef, double ring, double[] c) {
        rgb(SEA, c);
        // The sea deepens toward DEEP over 220 blocks offshore.
        mixInto(c, DEEP, smooth(sd / 220));
        mixInto(c, ICE, 0.85 * winter);
        mixInto(c, STORM, 0.7 * ring);
        double wob = 0.3 * Burn.noise(seed, 11, gx / 5, gz / 5);
        // Two waterlines sit near 3 and 6.5 pixels offshore, 0.7 pixels half-width, wobbled by
        // ±0.3 pixels.
        double line = Math.max(0.45 * (1 - Math.abs(px + wob - 3) / 0.7), 0.25 * (1 - Math.abs(px + wob - 6.5) / 0.7));
        // The storm ring adds diagonal stripes every 4 pixels, weighted by the ring's share.
        if (ring > 0) line = Math.max(line, 0.35 * ring * stripe(gx - gz, 4));
        // Reef cells get scattered round dots; the chance of a dot grows with the reef weight.
        if (reef > 0 && dot(gx, gz, 0.4 * reef)) line = Math.max(line, 0.6);
        mixInto(c, WAVE, line);
    }

    /** Forest weight 0..1, bilinear over the glyph cells around the wandered point. */
    private double woods(double x, double z) {
        // The same displacement as wander, then glyph-cell coordinates centred like the cell
        // lookups.
        double fx = (x + 10 * Burn.noise(seed, 6, x / 45, z / 45)) / 64 - 0.5;
        double fz = (z + 10 * Burn.noise(seed, 7, x / 45, z / 45)) / 64 - 0.5;
        int i = (int) Math.floor(fx), j = (int) Math.floor(fz);
        double tx = fx - i, tz = fz - j, v = 0;
        for (int k = 0; k < 4; k++) {
            if (WOODS[glyphCell(i + (k & 1), j + (k >> 1)).ordinal()])
                v += ((k & 1) == 1 ? tx : 1 - tx) * ((k >> 1) == 1 ? tz : 1 - tz);
        }
        // Each wooded neighbour adds its bilinear weight; the sum is smoothed so forest edges
        // blend softly.
        return smooth(v);
    }

    /** Glyph art over the land, thinned out as the view zooms out; big mountains get larger hills. */
    private void glyphs(int[] out, double x0, double z0, double bpp, int w, int h, @Nullable Fog fog) {
        // spacing is one glyph cell in pixels. Art size is 8..22 pixels. keep is 1 at bpp 4 and 16
        // / 256 at bpp 16, so zooming out thins the art.
        double spacing = 64 / bpp;
        int size = (int) Math.round(Math.clamp(0.7 * spacing, 8, 22));
        double keep = Math.min(1, spacing * spacing / 256);
        // The range reaches one glyph cell beyond the tile, so art straddling a tile edge is drawn
        // by both tiles. Its placement is seeded per glyph cell, so the halves line up.
        int gi0 = (int) Math.floor(x0 / 64) - 1, gj0 = (int) Math.floor(z0 / 64) - 1;
        int gi1 = (int) Math.floor((x0 + w * bpp) / 64) + 1, gj1 = (int) Math.floor((z0 + h * bpp) / 64) + 1;
        for (int gj = Math.max(0, gj0); gj <= Math.min(gc - 1, gj1); gj++) {
            for (int gi = Math.max(0, gi0); gi <= Math.min(gc - 1, gi1); gi++) {
                long hs = Burn.hash(seed, 12, gi, gj);
                // Salt 12 places the art 0.2..0.8 into its glyph cell, the same for every tile.
                double x = (gi + 0.2 + 0.6 * ((hs & 255) / 255.0)) * 64, z = (gj + 0.2 + 0.6 * ((hs >> 8 & 255) / 255.0)) * 64;
                MapGrid.Glyph g = glyphCell(gi, gj);
                String name = ART[g.ordinal()];
                double chance = keep;
                // Sea in the storm ring gets lightning, at 0.35 of the usual chance.
                if (g == MapGrid.Glyph.NONE && (zone(x, z) & MapGrid.RING_BIT) != 0) {
                    name = "lightning";
                    chance *= 0.35;
                } else if (name == null || coastAt(x, z) > -6) continue;
                // Bits 40..49 give a roll in [0, 1]; art is drawn when the roll is below chance.
                if ((hs >>> 40 & 1023) / 1023.0 < chance) blit(out, art.get(name), x, z, size, x0, z0, bpp, w, h, fog);
            }
        }
        // Big mountain hills are never thinned and are drawn at twice the glyph size.
        for (Mountains.Peak p : peaks) blit(out, art.get("hills"), p.x(), p.z(), 2 * size, x0, z0, bpp, w, h, fog);
    }

    /** Alpha-blends art centred on (x, z) at {@code size} pixels, nearest sampling; skipped under the fog. */
    private void blit(int[] out, @Nullable Art a, double x, double z, int size, double x0, double z0, double bpp, int w, int h, @Nullable Fog fog) {
        // Fog is tested at the art's centre, so a glyph is drawn whole or not at all.
        if (a == null || fog != null && fogAt(fog, x, z) < 0) return;
        int cx = (int) Math.floor((x - x0) / bpp) - size / 2, cy = (int) Math.floor((z - z0) / bpp) - size / 2;
        // The u and v bounds clip the art to the tile on all four sides.
        for (int v = Math.max(0, -cy); v < size && cy + v < h; v++) {
            for (int u = Math.max(0, -cx); u < size && cx + u < w; u++) {
                // Nearest sampling scales source coordinates by a.w / size and a.h / size.
                int o = (cy + v) * w + cx + u, s = a.argb[(v * a.h / size) * a.w + u * a.w / size], al = s >>> 24;
                // Transparent destination pixels (beyond the burnt edge) are skipped, so art never
                // paints past the sheet.
                if (al == 0 || out[o] >>> 24 == 0) continue;
                int d = out[o], r = blend(d >> 16, s >> 16, al), g = blend(d >> 8, s >> 8, al), b = blend(d, s, al);
                out[o] = 0xFF000000 | r << 16 | g << 8 | b;
            }
        }
    }

    private static int blend(int dst, int src, int alpha) {
        dst &= 0xFF;
        // Integer lerp of one channel by alpha / 255; shifted inputs are masked to 8 bits first.
        return dst + ((src & 0xFF) - dst) * alpha / 255;
    }

    private double height(int i, int j) {
        double h = cellHeight(Math.clamp(i, 0, n - 1), Math.clamp(j, 0, n - 1));
        // Sea and outside cells read as 62, so the slope stencil sees flat ground there.
        return Double.isNaN(h) ? 62 : h;
    }

    /** Index of a cell, clamped onto the grid. */
    private int at(int i, int j) {
        // Clamping repeats the edge cells, so interpolation near the border reads the border
        // itself.
        return Math.clamp(j, 0, n - 1) * n + Math.clamp(i, 0, n - 1);
    }

    private boolean dot(double gx, double gz, double chance) {
        // Dots sit on a 4-pixel lattice, one candidate per square, with radius 0.9 pixels at its
        // centre; salt 13 rolls whether it appears.
        long i = (long) Math.floor(gx / 4), j = (long) Math.floor(gz / 4), hs = Burn.hash(seed, 13, i, j);
        if ((hs >>> 40 & 1023) / 1023.0 >= chance) return false;
        return Math.hypot(gx - (i * 4 + 2), gz - (j * 4 + 2)) < 0.9;
    }

    private static boolean land(byte zone) {
        // The low nibble of the zone byte is the Zone ordinal; the flag bits are ignored.
        return ContinentGenerator.Zone.values()[zone & 0xF].isLand();
    }

    /** Distance in cells to the nearest target cell (two-pass chamfer), capped. */
    private static float[] distance(boolean[] target, int n, float cap) {
        float[] d = new float[n * n];
        final float diag = 1.4142135f;
        for (int k = 0; k < d.length; k++) d[k] = target[k] ? 0 : cap;
        for (int j = 0; j < n; j++) {
            for (int i = 0; i < n; i++) {
                int k = j * n + i;
                float v = d[k];
                if (v == 0) continue;
                if (i > 0) v = Math.min(v, d[k - 1] + 1);
                if (j > 0) {
                    v = Math.min(v, d[k - n] + 1);
                    if (i > 0) v = Math.min(v, d[k - n - 1] + diag);
                    if (i < n - 1) v = Math.min(v, d[k - n + 1] + diag);
                }
                d[k] = v;
            }
        }
        for (int j = n - 1; j >= 0; j--) {
            for (int i = n - 1; i >= 0; i--) {
                int k = j * n + i;
                float v = d[k];
                if (v == 0) continue;
                if (i < n - 1) v = Math.min(v, d[k + 1] + 1);
                if (j < n - 1) {
                    v = Math.min(v, d[k + n] + 1);
                    if (i < n - 1) v = Math.min(v, d[k + n + 1] + diag);
                    if (i > 0) v = Math.min(v, d[k + n - 1] + diag);
                }
                d[k] = v;
            }
        }
        return d;
    }

    private static double stripe(double u, double spacing) {
        double t = u / spacing;
        // A triangle peaks at each period's middle and is nonzero within 1/spacing of a period
        // around it. With spacing 4 that is a line about 1 pixel wide: frac 0.5 gives 1 and frac
        // 0.6 gives 0.6.
        return clamp(1 - Math.abs(t - Math.floor(t) - 0.5) * spacing, 0, 1);
    }

    private static void rgb(int v, double[] c) {
        c[0] = v >> 16 & 0xFF;
        c[1] = v >> 8 & 0xFF;
        c[2] = v & 0xFF;
    }

    private static void mixInto(double[] c, int v, double t) {
        // Weights of zero or below leave c unchanged, and weights above 1 count as 1.
        if (t <= 0) return;
        t = Math.min(1, t);
        c[0] += ((v >> 16 & 0xFF) - c[0]) * t;
        c[1] += ((v >> 8 & 0xFF) - c[1]) * t;
        c[2] += ((v & 0xFF) - c[2]) * t;
    }

    private static void scale(double[] c, double k) {
        c[0] *= k;
        c[1] *= k;
        c[2] *= k;
    }

    private static int channel(double v) {
        // Rounds and clamps so channels that overshoot (paper scale, blends) stay within 0..255.
        return v <= 0 ? 0 : v >= 255 ? 255 : (int) Math.round(v);
    }

    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    private static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    private static double smooth(double t) {
        t = clamp(t, 0, 1);
        // Clamped smoothstep: 0 below 0, 1 above 1, and 0.5 at 0.5.
        return t * t * (3 - 2 * t);
    }
}
