package fun.zalvelio.continents.core.map;

import fun.zalvelio.continents.core.ContinentGenerator;

import java.util.stream.IntStream;

/**
 * Paints raster atlas tiles from a {@link ParchmentMap} in one of several styles:
 * coloured relief, the parchment map itself, an ink engraving or a hypsometric atlas.
 * <p>
 * With a {@link ParchmentMap.Fog} the chart fades into an uncharted fill wherever that
 * fog hides the world. In blocky mode ({@link Look#blocky()}) every map cell of
 * {@link #cellBlocks(double)} blocks is painted as one flat colour.
 */
public final class AtlasPainter {

    public enum Style { RELIEF, PARCHMENT, ENGRAVING, ATLAS }

    /**
     * The client's tunables: brightness scales every channel, contrast pivots around
     * mid-grey (128), relief scales the hillshading, and {@code blocky} paints each map
     * cell as one flat colour.
     */
    public record Look(double brightness, double contrast, double relief, boolean blocky) {
        /**
         * No colour adjustment, blocky rendering.
         */
        public static final Look PLAIN = new Look(1.0, 1.0, 1.0, true);
        /** No colour adjustment, smooth per-pixel rendering. */
        public static final Look SMOOTH = new Look(1.0, 1.0, 1.0, false);
    }

    /** Size of a glyph cell in blocks. */
    private static final double GLYPH_BLOCKS = 64.0;
    // Hillshade sun, from the west and north.
    private static final double LX = -0.56, LY = 0.62, LZ = -0.55;
    /** Length of the sun vector (LX, LY, LZ). */
    private static final double LEN = Math.sqrt(1.0005000000000002);

    // Biome tint palette and forest flags, indexed by MapGrid.Glyph ordinal.
    private static final int[] GROWS  = {0x86AE4F, 0x86AE4F, 0x4F8A34, 0x4A7542, 0x3D8C2E, 0xE3D69E, 0xB2A95A, 0xEDF1F2, 0x8C9277, 0x5B7343, 0x8C7B8F};
    private static final boolean[] WOODS = {false, false, true, true, true, false, false, false, false, true, false};

    // Relief land colours.
    private static final int R_SAND = 0xE6D9A2, R_GRAVEL = 0xB8B6AC, R_ROCK = 0x8E8A80, R_SANDSTONE = 0xC59B6A;
    private static final int R_SNOW = 0xF1F4F5, R_MUSHROOM = 0x9B819F, R_LIGHT = 0xFFF5DC, R_SHADOW = 0x22303A;

    // Relief water: depth gradients for open and icy sea.
    private static final double[] R_DEPTHS  = {0, 70, 240};
    private static final int[]    R_WATERS  = {0x5F96CC, 0x4171B4, 0x2D508D};
    private static final double[] R_ICE_DEPTHS = {0, 260};
    private static final int[]    R_ICE_WATERS = {0xA8CAD3, 0x587F96};
    private static final int R_ABYSS = 0x233F75, R_RIVER = 0x4B80C4, R_ICE_RIVER = 0x8FB6C4;
    private static final int R_BANK = 0x2B4C80;                     // riverbank ring on the land
    private static final int R_FOAM = 0xE6F3F4, R_REEF = 0x67C2BC, R_FOG = 0x1A2129, R_FOG_LIGHT = 0x2B343E;

    // Atlas land hypsometric tint (10 bands) and sea depth tints.
    private static final double[] A_HEIGHTS = {63, 72, 86, 104, 126, 150, 178, 206, 232, 262};
    private static final int[] A_LAND    = {0x7FA772, 0x9CBF80, 0xC2D59A, 0xE4E0A6, 0xE8C98F, 0xD6A877, 0xB9875F, 0xA27C63, 0xE4DED5, 0xFBFBFA};
    private static final int[] A_DESERT  = {0xEAD9A3, 0xE9D19A, 0xE6C68C, 0xE1B77D, 0xD8A66F, 0xC99162, 0xB97E57, 0xA66E4E, 0xE2D6C8, 0xF8F5F0};
    private static final int[] A_WINTER  = {0xE0E8EB, 0xE4ECEE, 0xE8EFF1, 0xECF2F3, 0xF0F4F5, 0xF3F6F7, 0xF5F8F9, 0xF8FAFA, 0xFAFBFC, 0xFDFDFE};
    private static final double BAND = 12;                            // hypsometric band width (blocks)
    private static final double[] A_DEPTHS = {0, 22, 60, 130, 240};
    private static final int[]    A_SEA    = {0xCAE5EF, 0xB0D7E8, 0x93C6DF, 0x78B2D4, 0x619FC8};
    private static final int[]    A_ICE_SEA = {0xE2EDF0, 0xD4E4E9, 0xC5DAE1, 0xB6CED8, 0xA7C2CF};
    private static final int A_ABYSS = 0x5690BE, A_CONTOUR = 0x7A5A3A, A_ICE_CONTOUR = 0x7890A0;
    private static final int A_COAST = 0x2E5468;
    private static final int A_UNCHARTED = 0xE2E0D9, A_UNCHARTED_LINE = 0xC3BEB2;

    // Engraving palette.
    private static final int E_PAPER = 0xEFE8D5, E_INK = 0x241F1A, E_ICE_INK = 0x3F4C57;
    private static final int E_WATER = 0xE2E1D4;
    private static final double[] E_WATERLINES      = {2.4, 4.9, 7.6, 10.6, 14, 18, 22.6};
    private static final double[] E_WATERLINE_ALPHA = {0.90, 0.74, 0.60, 0.47, 0.35, 0.23, 0.12};

    // Noise octave sizes and weights.
    private static final double[] SWELL_SIZES = {140.0, 37.0};
    private static final double[] SWELL_WEIGHTS = {0.7, 0.3};
    private static final double[] FOG_SIZES = {26.0, 9.0, 3.0};
    private static final double[] FOG_WEIGHTS = {0.6, 0.3, 0.12};
    private static final double[] CLOUD_SIZES = {420.0, 150.0, 55.0};
    private static final double[] CLOUD_WEIGHTS = {0.45, 0.3, 0.15};

    private final ParchmentMap paper;
    private final long seed;
    /** Glyph-cell extent of the paper grid. */
    private final int glyphCells;

    public AtlasPainter(ParchmentMap paper) {
        this.paper = paper;
        this.seed = paper.seed();
        // Ceiling division by 4, e.g. 10 paper cells give 3 glyph cells. grows() treats anything
        // at or past this extent as Glyph.NONE.
        this.glyphCells = (paper.cells() + 4 - 1) / 4;
    }

    /**
     * Render one tile. Without {@code fog} every pixel shows the terrain; with fog the
     * chart fades into the uncharted fill where {@link ParchmentMap#fogAt(ParchmentMap.Fog, double, double)}
     * says the world is hidden.
     */
    public int[] tile(Style style, Look look, double x0, double z0, double bpp, int w, int h, ParchmentMap.Fog fog) {
        int[] out;
        if (style == Style.PARCHMENT) {
            // Parchment comes straight from the paper map, so blocky and the relief tunable do not
            // apply to it.
            out = paper.tileForAtlas(x0, z0, bpp, w, h, fog);
        } else if (look.blocky()) {
            out = cells(style, look, x0, z0, bpp, w, h, fog);
        } else {
            int[] result = new int[w * h];
            IntStream.range(0, h).parallel().forEach(py -> {
                Px p = new Px();
                for (int px = 0; px < w; px++) {
                    // Pixels are sampled at their centres, (px + 0.5)·bpp.
                    result[py * w + px] = pixel(style, look, x0 + (px + 0.5) * bpp, z0 + (py + 0.5) * bpp, bpp, fog, p);
                }
            });
            out = result;
        }
        // This runs after every style, parchment included, and is skipped at the neutral setting
        // to save a pass.
        if (look.brightness() != 1.0 || look.contrast() != 1.0) adjust(out, look);
        return out;
    }

    /**
     * Screen pixels one blocky map cell should at least cover; read from the
     * {@code zalvelio_continents.atlas_cell} system property.
     */
    static int cellPixels = Integer.getInteger("zalvelio_continents.atlas_cell", 2);

    /**
     * The blocky cell size in blocks for a view: {@code cellPixels} times the blocks per
     * pixel, rounded up to a power of two and never below one block.
     */
    public static double cellBlocks(double bpp) {
        // The 1e-9 stops an exact power of two from rounding up through log error. With cellPixels
        // 2: bpp 3 gives 6, so 8 blocks; bpp 2 gives 4 blocks, not 8; bpp 0.25 gives 0.5, which is
        // lifted to 1.
        return Math.max(1.0, Math.pow(2.0, Math.ceil(Math.log(
                cellPixels * bpp) / Math.log(2.0) - 1e-9)));
    }

    /** Height used where the heightfield has no cell. */
    private static final double SEA_FLOOR = 61;

    /**
     * Blocky rendering: one sample per map cell, then upscaled to the tile's pixels.
     * Cells of at most one block that span four or more pixels get a slightly darker
     * right and bottom edge.
     */
    private int[] cells(Style style, Look look, double x0, double z0, double bpp, int w, int h, ParchmentMap.Fog fog) {
        double q = cellBlocks(bpp);
        long cx0 = (long) Math.floor(x0 / q), cz0 = (long) Math.floor(z0 / q);
        // One extra cell so the cell holding the far edge x0 + w·bpp is included. Every pixel
        // centre then indexes inside 0..nx-1 below.
        int nx = (int) ((long) Math.floor((x0 + w * bpp) / q) - cx0 + 1);
        int nz = (int) ((long) Math.floor((z0 + h * bpp) / q) - cz0 + 1);
        int[] cell = new int[nx * nz];
        IntStream.range(0, nz).parallel().forEach(j -> {
            Px p = new Px();
            p.blocky = true;
            p.cellPx = q / bpp;
            for (int i = 0; i < nx; i++) {
                p.cx = cx0 + i;
                p.cz = cz0 + j;
                // The sample takes bpp = q, so every pixel-unit threshold downstream (coast,
                // rivers, lines, fog) is measured in cells rather than screen pixels.
                cell[j * nx + i] = pixel(style, look, (p.cx + 0.5) * q, (p.cz + 0.5) * q, q, fog, p);
            }
        });
        int[] out = new int[w * h];
        // The bevel is drawn only when a cell is at most one block and at least four pixels wide.
        // A pixel is darkened 3% when the next pixel's centre falls in another cell, which marks
        // the last column and last row of each cell.
        boolean bevel = (q <= 1.0) && (q / bpp >= 4.0);
        IntStream.range(0, h).parallel().forEach(py -> {
            double z = z0 + (py + 0.5) * bpp;
            long cz = (long) Math.floor(z / q);
            boolean bottom = bevel && ((long) Math.floor((z + bpp) / q) != cz);
            int row = (int) (cz - cz0) * nx;
            for (int px = 0; px < w; px++) {
                double x = x0 + (px + 0.5) * bpp;
                long cx = (long) Math.floor(x / q);
                int v = cell[row + (int) (cx - cx0)];
                if (bevel && (bottom || (long) Math.floor((x + bpp) / q) != cx)) v = shadeArgb(v, 0.97);
                out[py * w + px] = v;
            }
        });
        return out;
    }

    /** Multiply an ARGB pixel's channels by {@code k}, keeping alpha. */
    private static int shadeArgb(int v, double k) {
        return (v & 0xFF000000) | (channel(((v >> 16) & 0xFF) * k) << 16)
                | (channel(((v >> 8) & 0xFF) * k) << 8) | channel((v & 0xFF) * k);
    }

    /**
     * Per-pixel working record: the sampled surface quantities plus scratch colour
     * buffers. One instance per render row, so nothing allocates per pixel.
     */
    private static final class Px {
        double x, z, bpp, gx, gz;
        boolean blocky;
        long cx, cz;           // cell coordinates (blocky only)
        double cellPx = 1;     // screen pixels per cell (blocky only)
        double sd, coast, riverDist;
        double land, river, winter;
        double h, hx, hz;      // NaN height = no heightfield coverage here
        final double[] colour = new double[3];
        final double[] wx = new double[4], wz = new double[4], dx = new double[4], dz = new double[4];
        final double[] water = new double[3], ground = new double[3]; // per-style sub-layers
    }

    /** One point → colour, through the chosen style and the fog it sits under. */
    private int pixel(Style style, Look look, double x, double z, double bpp, ParchmentMap.Fog fog, Px p) {
        p.x = x;
        p.z = z;
        p.bpp = bpp;
        p.gx = x / bpp;
        // gx and gz are in screen pixels, so hatching, dots and strokes keep fixed pixel sizes at
        // every zoom.
        p.gz = z / bpp;

        double seen = Double.POSITIVE_INFINITY;
        if (fog != null) {
            double noise = Math.max(4, 22.0 / bpp);
            // seen is in screen pixels: fog distance scaled to pixels plus noise at least 4 pixels
            // strong. Below -3 the fill is pure uncharted, and under 14 edge() blends. Without fog
            // it stays infinite and both are skipped.
            seen = paper.fogAt(fog, x, z) * 16.0 / bpp // fog density, pixel units
                    + noise * Burn.fbm(seed, 40, p.gx, p.gz, FOG_SIZES, FOG_WEIGHTS);
            if (seen < -3) {                          // deep in the fog: pure uncharted fill
                uncharted(style, p, p.colour);
                return pack(p.colour);
            }
        }

        // One coast/river sample feeds every helper this call runs.
        p.sd = paper.coastAt(x, z);
        // coast is the signed coast distance in pixels, positive on the water side, since depth is
        // max(0, sd).
        p.coast = p.sd / bpp;
        p.riverDist = Double.POSITIVE_INFINITY;
        // Rivers are only looked up near the coast line or on land.
        if (p.sd < 4 * bpp + 8) {
            p.riverDist = paper.riverAt(x, z) / bpp;
        }
        // This is a one-pixel antialiased coast: coast -0.5 gives land 1, coast 0.5 gives land 0.
        p.land = clamp(0.5 - p.coast, 0, 1);
        // Rivers count only on land or within half a pixel of the shoreline on the water side.
        // Elsewhere riverDist may be infinite.
        p.river = (p.land > 0 || p.sd < 0.5 * bpp) ? clamp(0.5 - p.riverDist, 0, 1) : 0;
        p.winter = flag(x, z, MapGrid.WINTER_BIT);
        if (p.land > 0) surface(p);                   // heightfield surface + slope at the point
        else { p.h = Double.NaN; p.hx = 0; p.hz = 0; }

        switch (style) {
            case RELIEF -> relief(look, p);
            case ENGRAVING -> engraving(look, p);
            default -> atlas(look, p);
        }
        if (seen < 14) edge(style, p, seen);
        return pack(p.colour);
    }

    // --------------------------------------------------------------------------------- relief

    /** Coloured biome relief: water and land colours blended at the coast, with hillshading. */
    private void relief(Look look, Px p) {
        double[] c = p.colour;
        double[] water = p.water;
        if (p.land < 1 || p.river > 0) reliefWater(p, p.river > 0 && p.land > 0, water);
        if (p.land <= 0) { copy(water, c); return; }

        double[] ground = p.ground;
        reliefLand(look, p, ground);
        // Darken the land just inside the coast line.
        if (p.coast > -1.2 && p.coast < 0) scale(ground, 1 - 0.12 * (1 + p.coast / 1.2));
        // Rivers override land by their own coverage, and the coast uses land coverage, whichever
        // is stronger.
        mix(ground, water, Math.max(1 - p.land, p.river), c);

        // Riverbank ring along the land side of a river.
        double ra = Math.abs(p.riverDist);
        if (p.river > 0 && ra < 0.7) mixInto(c, R_BANK, 0.5 * (1 - ra / 0.7) * p.land);
    }

    private void reliefWater(Px p, boolean inland, double[] c) {
        if (inland) {
            rgb(R_RIVER, c);
            mixInto(c, R_ICE_RIVER, p.winter);
            return;
        }
        double depth = Math.max(0, p.sd);
        if (p.blocky) {
            // Quantize the depth into 45-block bands, dithering the upper half of each
            // band on a checkerboard, capped at the sixth band.
            double v = depth / 45;
            long k = (long) Math.floor(v);
            if (v - k > 0.5 && (p.cx + p.cz & 1) == 0) k += 1;
            depth = Math.min(k, 6) * 45;
        }
        ramp(c, depth, R_DEPTHS, R_WATERS);
        mixInto(c, R_ABYSS, 0.6 * flagZone(p.x, p.z, ContinentGenerator.Zone.DEEP_OCEAN) * smooth(depth / 240));
        if (p.winter > 0) {                           // ice covers the water, deepening with it
            // ramp() overwrites c, so the open-water colour is saved first and then lerped toward
            // the ice colour by winter.
            double r = c[0], g = c[1], b = c[2];
            ramp(c, depth, R_ICE_DEPTHS, R_ICE_WATERS);
            c[0] = r + (c[0] - r) * p.winter;
            c[1] = g + (c[1] - g) * p.winter;
            c[2] = b + (c[2] - b) * p.winter;
        }
        if (!p.blocky) scale(c, 1 + 0.035 * Burn.fbm(seed, 33, p.x, p.z, SWELL_SIZES, SWELL_WEIGHTS));
        double reef = flag(p.x, p.z, MapGrid.REEF_BIT);
        if (reef > 0) mixInto(c, R_REEF, reef * (0.35 + 0.25 * Math.max(0, Burn.noise(seed, 34, p.x / 9, p.z / 9))));
        double storm = flag(p.x, p.z, MapGrid.RING_BIT);
        if (storm > 0) {
            desaturate(c, 0.45 * storm);
            scale(c, 1 - 0.2 * storm);
        }
        if (p.coast >= 0 && p.coast < 1.6) mixInto(c, R_FOAM, 0.4 * (1 - p.coast / 1.6));
    }

    private void reliefLand(Look look, Px p, double[] c) {
        double woods = grows(p.x, p.z, GROWS, c);
        double desert = flag(p.x, p.z, MapGrid.DESERT_BIT);
        double rock = flag(p.x, p.z, MapGrid.TEPUI_BIT);

        mixInto(c, R_MUSHROOM, flagZone(p.x, p.z, ContinentGenerator.Zone.MUSHROOM_LAND));
        mixInto(c, R_SAND, 0.55 * desert);
        double h = p.h;
        if (!Double.isNaN(h)) {
            // Bare stone on steep slopes.
            double steep = smooth((Math.hypot(p.hx, p.hz) - 0.45) / 0.5);
            mixInto(c, R_ROCK, 0.7 * steep * (1 - desert));
            mixInto(c, R_SANDSTONE, 0.7 * steep * desert);
            if (h > 140) {                            // bare rock on high ground
                double t = 0.85 * smooth((h - 140) / 70);
                mixInto(c, R_ROCK, t * (1 - desert));
                mixInto(c, R_SANDSTONE, t * desert);
            }
            if (h > 200) mixInto(c, R_SNOW, smooth((h - 200) / 40) * (1 - desert));
            // This brightens by up to 10%, reached at height 213. Heights below 63 come out
            // slightly darker.
            scale(c, 1 + Math.min(0.1, (h - 63.0) / 1500));
        }
        // Snow covers less under trees, 0.55 against 0.8.
        mixInto(c, R_SNOW, p.winter * (woods > 0.3 ? 0.55 : 0.8));
        mixInto(c, R_ROCK, rock);
        // Beach fringe along the coast.
        if (p.sd > -7 && p.sd < 0) {
            double t = 0.85 * smooth(1 + p.sd / 7) * (1 - rock);
            mixInto(c, R_SAND, t * (1 - p.winter));
            mixInto(c, R_GRAVEL, t * p.winter);
        }
        if (p.blocky) {
            // One hash per cell: a ±3.5% tint and a darker dither under trees.
            long hsh = Burn.hash(seed, 70, p.cx, p.cz);
            // Bits 20–27 map 0..255 to -1..1, giving a ±3.5% tint. Bits 40–49 decide the tree
            // dither against 0.45 × woods.
            scale(c, 1 + 0.035 * (((hsh >>> 20) & 0xFF) / 127.5 - 1));
            if (woods > 0.05 && (hsh >>> 40 & 1023) / 1023.0 < 0.45 * woods) scale(c, 0.84);
        } else if (woods > 0.05) {
            // Canopy mottling: two octaves of noise.
            double leaf = Burn.noise(seed, 31, p.x / 4.5, p.z / 4.5) * 0.65 + Burn.noise(seed, 32, p.x / 13, p.z / 13) * 0.35;
            scale(c, 1 + 0.11 * leaf * woods);
        } else {
            // Gentle ground mottling.
            scale(c, 1 + 0.03 * Burn.noise(seed, 35, p.x / 21, p.z / 21));
        }
        // Blocky cells get 60% of the hillshade, since northStep adds its own step shading.
        double shade = shade(p, 4.2 * look.relief()) * (p.blocky ? 0.6 : 1);
        if (shade > 0) mixInto(c, R_LIGHT, Math.min(0.32, shade * 0.85));
        else if (shade < 0) mixInto(c, R_SHADOW, Math.min(0.62, -shade * 1.25));
        if (p.blocky) scale(c, northStep(p, 1.04, 0.965, 0.9, look.relief()));
    }

    /**
     * Brightness multiplier for a blocky cell compared with the height one cell to the
     * north: {@code lit} where the cell is higher, {@code low} where it is lower,
     * {@code level} otherwise. At up to four blocks per cell whole block heights are
     * compared; above that a tolerance growing with the cell size applies.
     * {@code relief} scales the strength, capped at 1.5.
     */
    private double northStep(Px p, double lit, double level, double low, double relief) {
        if (Double.isNaN(p.h)) return 1;
        // In blocky mode p.bpp is the cell size, so this samples the height one cell north.
        // heightOnly overwrites p.wx..p.dz, which is only done here after surface() has stored its
        // results.
        double north = heightOnly(p, p.x, p.z - p.bpp);
        if (Double.isNaN(north)) return level;
        double k;
        if (p.bpp <= 4) {
            double down = Math.floor(p.h) - Math.floor(north);
            k = down > 0 ? lit : down < 0 ? low : level;
        } else {
            double d = p.h - north;
            // The tolerance grows with cell size, e.g. 8-block cells need more than 0.92 blocks of
            // difference before they count as higher or lower.
            double t = 0.6 + 0.04 * p.bpp;
            k = d > t ? lit : d < -t ? low : level;
        }
        // With lit 1.04 and relief 2 (capped at 1.5) a higher cell gets 1.06; relief 0 always
        // gives 1.
        return 1 + (k - 1) * Math.min(1.5, relief);
    }

    // ---------------------------------------------------------------------------------- atlas

    /**
     * The hypsometric atlas: height bands with contour lines on land, depth bands with
     * depth lines at sea, an inked coast and hillshading.
     */
    private void atlas(Look look, Px p) {
        double[] c = p.colour;
        double[] water = p.water;
        if (p.land < 1 || p.river > 0) {
            if (p.river > 0 && p.land > 0) {
                rgb(A_SEA[2], water);
                mixInto(water, A_ICE_SEA[2], p.winter);
            } else {
                atlasWater(p, water);
            }
        }
        if (p.land <= 0) {
            copy(water, c);
            // The coast is inked only where riverDist is not negative; an unlooked-up riverDist is
            // +∞ and passes.
            if (p.coast < 1.1 && p.riverDist >= 0) // coast line on the water side
                mixInto(c, A_COAST, 0.9 * clamp(1.1 - p.coast, 0, 1));
            return;
        }

        double[] ground = p.ground;
        atlasLand(look, p, ground);
        mix(ground, water, Math.max(1 - p.land, p.river), c);
        // Coast ink.
        double a = Math.abs(p.coast);
        if (a < 1.1 && p.riverDist >= 0) mixInto(c, A_COAST, 0.9 * (1 - a / 1.1));
        // River banks in the coast ink, lighter.
        double ra = Math.abs(p.riverDist);
        if (p.river > 0 && ra < 0.75) mixInto(c, A_COAST, 0.7 * (1 - ra / 0.75) * p.land);
    }

    private void atlasWater(Px p, double[] c) {
        double depth = Math.max(0, p.sd);
        // Depth 0–22 gives band 0, 22–60 band 1, and so on; 240 and deeper gives band 4, the only
        // band that takes the abyss tint.
        int k = 0;                                    // depth band index
        while (k < A_DEPTHS.length - 1 && depth >= A_DEPTHS[k + 1]) k++;
        rgb(A_SEA[k], c);
        if (k == A_DEPTHS.length - 1) mixInto(c, A_ABYSS, flagZone(p.x, p.z, ContinentGenerator.Zone.DEEP_OCEAN));
        mixInto(c, A_ICE_SEA[k], p.winter);
        // A thin pale line where the sea crosses each band depth.
        for (int i = 1; i < A_DEPTHS.length; i++) {
            // The lines are at 22, 60, 130 and 240 blocks, drawn within 0.6 pixel of each.
            double d = Math.abs(depth - A_DEPTHS[i]) / p.bpp;
            if (d < 0.6) mixInto(c, 0xFFFFFF, 0.45 * (1 - d / 0.6));
        }
        double storm = flag(p.x, p.z, MapGrid.RING_BIT);
        if (storm > 0) {
            desaturate(c, 0.5 * storm);
            scale(c, 1 - 0.12 * storm);
        }
        mixInto(c, 0x9ED8D2, 0.45 * flag(p.x, p.z, MapGrid.REEF_BIT));
    }

    private void atlasLand(Look look, Px p, double[] c) {
        double h = p.h;
        double desert = flag(p.x, p.z, MapGrid.DESERT_BIT);
        if (Double.isNaN(h)) {                        // no heightfield: flat base band
            rgb(A_LAND[1], c);
            return;
        }
        // Snap the height toward the middle of its band, antialiased near the band
        // boundaries, and fade the snapping out where one pixel spans a large part of a band.
        double grad = Math.hypot(p.hx, p.hz);
        double perPx = grad * p.bpp / BAND;
        double crisp = clamp(1.6 - perPx * 3.2, 0, 1);
        double band = Math.floor(h / BAND);
        double frac = h / BAND - band;
        double at = (band + 0.5) * BAND;
        if (perPx > 1e-6) {
            double up = (1 - frac) / perPx, down = frac / perPx;
            if (up < 0.5) at += BAND * (0.5 - up);
            else if (down < 0.5) at -= BAND * (0.5 - down);
        }
        double v = h + (at - h) * crisp;
        tint(v, desert, p.winter, c);
        // Green wash over forests, fainter over sand and snow.
        double woods = grows(p.x, p.z, null, null);
        if (woods > 0) mixInto(c, 0x5E8F4E, 0.16 * woods * (1 - p.winter) * (1 - desert));
        double shade = shade(p, 3.2 * look.relief()) * (p.blocky ? 0.6 : 1);
        if (shade > 0) mixInto(c, 0xFFFFFF, Math.min(0.2, shade * 0.5));
        else if (shade < 0) mixInto(c, 0x3B3328, Math.min(0.35, -shade * 0.7));
        if (p.blocky) scale(c, northStep(p, 1.03, 0.97, 0.92, look.relief()));
        // Contour lines at the band boundaries, every fifth one heavier.
        if (perPx > 1e-6 && crisp > 0 && h > 65.0) {
            // toLine is the pixel distance to the nearest band boundary. The line counts as an
            // index line when that boundary is a multiple of 60 blocks (5 bands).
            double toLine = Math.min(frac, 1 - frac) / perPx;
            boolean index = Math.round(h / BAND) % 5 == 0;
            double width = index ? 0.75 : 0.45;
            if (toLine < width + 0.5) {
                double ink = (index ? 0.62 : 0.38) * clamp(width + 0.5 - toLine, 0, 1) * crisp;
                mixInto(c, A_CONTOUR, ink * (1 - p.winter));
                mixInto(c, A_ICE_CONTOUR, ink * p.winter);
            }
        }
    }

    /** Height → hypsometric colour, washed toward the desert and winter palettes. */
    private static void tint(double h, double desert, double winter, double[] c) {
        ramp(c, h, A_HEIGHTS, A_LAND);
        if (desert > 0) {
            double r = c[0], g = c[1], b = c[2];
            ramp(c, h, A_HEIGHTS, A_DESERT);
            c[0] = r + (c[0] - r) * desert;
            c[1] = g + (c[1] - g) * desert;
            c[2] = b + (c[2] - b) * desert;
        }
        if (winter > 0) {
            double r = c[0], g = c[1], b = c[2];
            ramp(c, h, A_HEIGHTS, A_WINTER);
            c[0] = r + (c[0] - r) * winter;
            c[1] = g + (c[1] - g) * winter;
            c[2] = b + (c[2] - b) * winter;
        }
    }

    // ------------------------------------------------------------------------------ engraving

    /**
     * The ink engraving: waterlines along the coast at sea, hatching shaded from the
     * heightfield on land, stippled woods, deserts and beaches, and an inked coast.
     */
    private void engraving(Look look, Px p) {
        double[] c = p.colour;
        double gx = p.gx, gz = p.gz;
        rgb(E_PAPER, c);
        scale(c, 1 + 0.025 * Burn.noise(seed, 50, gx / 1.7, gz / 1.7) + 0.02 * Burn.noise(seed, 51, p.x / 90, p.z / 90));

        double ink = 0;
        if (p.land < 1) { // the sea: waterlines parallel to the coast
            double sea = 0;
            double wob = 0.35 * Burn.noise(seed, 52, gx / 6, gz / 6);
            for (int k = 0; k < E_WATERLINES.length; k++) {
                // In blocky mode the lines sit on a regular cell spacing and stop
                // past 24 screen pixels from the coast.
                double at = p.blocky ? 2.5 + 2 * k : E_WATERLINES[k];
                if (p.blocky && at * p.cellPx > 24) break;
                // Lines fade out between 110 and 230 blocks from the coast, whatever the zoom.
                double reach = 1 - smooth((at * p.bpp - 110) / 120);
                double d = Math.abs(p.coast + (p.blocky ? 0 : wob) - at);
                if (d < 0.8 && reach > 0) sea = Math.max(sea, E_WATERLINE_ALPHA[k] * reach * (1 - d / 0.8));
            }
            double storm = flag(p.x, p.z, MapGrid.RING_BIT);
            if (storm > 0) sea = Math.max(sea, 0.32 * storm * line(gx - gz, 3, 0.6));
            double reef = flag(p.x, p.z, MapGrid.REEF_BIT);
            if (reef > 0) sea = Math.max(sea, 0.7 * dot(gx, gz, 4, 0.5, 0.6 * reef));
            ink = sea * (1 - p.land);
        }

        if (p.land > 0) { // the land relief
            double hatch = 0;
            if (p.river < 1) {
                double shade = shade(p, 4.5 * look.relief());
                double h = p.h;
                // Only slopes facing away from the sun hatch. High ground from 150 up adds up to
                // 0.35.
                double t = clamp(-shade * 2.4, 0, 1);   // hatching strength from the shade
                if (!Double.isNaN(h)) t = Math.max(t, 0.35 * clamp((h - 150) / 90, 0, 1)); // high ground
                t *= 1 - 0.45 * p.winter;               // lighter hatching under snow

                // Large blocky cells get a coarse diagonal stripe instead of fine hatching.
                if (p.blocky && p.cellPx >= 4) {
                    // Stripes are 2 pixels wide in every 6 along the gx + gz diagonal, and only
                    // where hatching strength tops 0.08.
                    long u = Math.floorMod((long) Math.floor(gx + gz), 6);
                    hatch = u < 2 && t > 0.08 ? 0.22 + 0.4 * Math.min(1, t) : 0;
                } else {
                    double spacing = p.blocky ? 3 : 3.2;
                    hatch = 0.9 * line(gx + gz, spacing, t * 1.6);
                    double cross = p.blocky ? 0.8 : 0.55;
                    // Cross-hatching starts only above strength 0.55, or 0.8 in blocky mode.
                    if (t > cross) hatch = Math.max(hatch, 0.75 * line(gx - gz, spacing, (t - cross) * 2.2));
                }
                double woods = grows(p.x, p.z, null, null); // engraved trees
                if (woods > 0.05) hatch = Math.max(hatch, 0.85 * dot(gx, gz, 3, 0.65, woods * 0.62));
                double desert = flag(p.x, p.z, MapGrid.DESERT_BIT);
                if (desert > 0 && woods < 0.05) hatch = Math.max(hatch, 0.5 * dot(gx, gz, 4, 0.45, 0.14 * desert));
                // Sand stipple along the coast.
                if (p.sd > -6 && p.sd < 0) hatch = Math.max(hatch, 0.45 * dot(gx, gz, 2, 0.4, 0.35 * smooth(1 + p.sd / 6)));
            }

            if (p.river > 0) {
                mixInto(c, E_WATER, p.river);
                // River pixels drop land ink in proportion to river coverage.
                hatch *= 1 - p.river;                 // no land ink over the river
            }
            ink = Math.max(ink, hatch * p.land);
            double ra = Math.abs(p.riverDist);
            if (ra < 0.6) ink = Math.max(ink, 0.9 * (1 - ra / 0.6) * p.land);
        }

        // The coast line, over land and water; a flat band in blocky mode.
        double a = Math.abs(p.coast);
        // A flat 0.85 band within 0.75 cells in blocky mode; otherwise ink fades linearly to zero
        // at 1.5 pixels.
        if (p.blocky ? (a < 0.75 && p.riverDist >= 0) : (a < 1.5 && p.riverDist >= 0))
            ink = Math.max(ink, p.blocky ? 0.85 : 1 - a / 1.5);

        mixInto(c, E_INK, ink * (1 - p.winter));
        mixInto(c, E_ICE_INK, ink * p.winter);
    }

    // -------------------------------------------------------------------------------- uncharted

    /** The fill for places the fog hides, in each style. */
    private void uncharted(Style style, Px p, double[] c) {
        switch (style) {
            case RELIEF -> {
                // Dark clouds.
                double v = Burn.fbm(seed, 42, p.x, p.z, CLOUD_SIZES, CLOUD_WEIGHTS);
                rgb(R_FOG, c);
                mixInto(c, R_FOG_LIGHT, clamp(0.5 + v, 0, 1));
            }
            case ENGRAVING -> {
                rgb(E_PAPER, c);
                scale(c, 0.965 + 0.02 * Burn.noise(seed, 50, p.gx / 1.7, p.gz / 1.7));
            }
            default -> {
                rgb(A_UNCHARTED, c);
                mixInto(c, A_UNCHARTED_LINE, 0.55 * line(p.gx + p.gz, 7, 0.6)); // faint diagonal hatching
            }
        }
    }

    /** Blends the chart into the uncharted fill near the fog line. */
    private void edge(Style style, Px p, double seen) {
        // p.water is reused as scratch for the uncharted fill, so this must run after the style
        // has finished with it.
        double[] u = p.water;
        uncharted(style, p, u);
        double[] c = p.colour;
        switch (style) {
            case RELIEF -> {
                // The mix factor is 0 at seen -3, which is pure fill. It reaches full chart at
                // seen 3 for relief, 5 for engraving and 0 for the atlas.
                scale(c, 1 - 0.3 * (1 - smooth(clamp(seen / 14, 0, 1)))); // darken toward the fog
                mix(u, c, smooth(clamp((seen + 3) / 6, 0, 1)), c);
            }
            case ENGRAVING -> mix(u, c, smooth(clamp((seen + 3) / 8, 0, 1)), c);
            default -> { // an ink line along the fog edge
                mix(u, c, smooth(clamp((seen + 3) / 3, 0, 1)), c);
                double d = Math.abs(seen);
                if (d < 0.8) mixInto(c, 0x8A8274, 0.55 * (1 - d / 0.8));
            }
        }
    }

    // ---------------------------------------------------------------------------------- fields

    /**
     * Bilinear forest weight from the four glyph cells around the wandered point; when
     * {@code c} is given, also the bilinear blend of {@code palette} by glyph.
     */
    private double grows(double x, double z, int[] palette, double[] c) {
        double[] w = paper.wander(x, z);
        // Glyph cells are 64 blocks, and the -0.5 centres the bilinear weights on cell centres.
        // wander() displaces the lookup point first.
        double fx = w[0] / GLYPH_BLOCKS - 0.5;
        double fz = w[1] / GLYPH_BLOCKS - 0.5;
        int ix = (int) Math.floor(fx), iz = (int) Math.floor(fz);
        double tx = fx - ix, tz = fz - iz;
        double woods = 0;
        if (c != null) c[2] = c[1] = c[0] = 0;
        for (int k = 0; k < 4; k++) {
            int gi = ix + (k & 1), gj = iz + (k >> 1);
            double weight = ((k & 1) == 1 ? tx : 1 - tx) * ((k >> 1) == 1 ? tz : 1 - tz);
            MapGrid.Glyph glyph = gi < 0 || gj < 0 || gi >= glyphCells || gj >= glyphCells
                    ? MapGrid.Glyph.NONE
                    : paper.glyphCell(gi, gj);
            if (WOODS[glyph.ordinal()]) woods += weight;
            if (c != null) {
                int v = palette[glyph.ordinal()];
                c[0] += weight * ((v >> 16) & 0xFF);
                c[1] += weight * ((v >> 8) & 0xFF);
                c[2] += weight * (v & 0xFF);
            }
        }
        // A forest weight of 0.15 or less gives 0, and 0.85 or more gives 1. When c is given it
        // holds the palette blend, with weights summing to 1.
        return smooth(clamp((woods - 0.15) / 0.7, 0, 1));
    }

    /** Smooth 0..1 field of where the zone bits under {@code mask} are set. */
    private double flag(double x, double z, int mask) {
        return around(x, z, mask, -1);
    }

    private double flagZone(double x, double z, ContinentGenerator.Zone zone) {
        return around(x, z, 15, zone.ordinal());
    }

    private double around(double x, double z, int mask, int equals) {
        double fx = x / 16.0 - 0.5, fz = z / 16.0 - 0.5;
        int ix = (int) Math.floor(fx), iz = (int) Math.floor(fz);
        double tx = fx - ix, tz = fz - iz;
        double v = 0;
        for (int k = 0; k < 4; k++) {
            // Zone cells are 16 blocks, sampled at their centres.
            int b = paper.zone((ix + (k & 1) + 0.5) * 16.0, (iz + (k >> 1) + 0.5) * 16.0) & mask;
            // With equals -1, any bit under the mask counts. Otherwise the masked bits must equal
            // the value, so flagZone only matches zone ordinals below 16.
            if (equals < 0 ? b != 0 : b == equals) v += ((k & 1) == 1 ? tx : 1 - tx) * ((k >> 1) == 1 ? tz : 1 - tz);
        }
        return smooth(v);
    }

    /**
     * Height and both gradients at the point, from a uniform cubic B-spline over the
     * 4×4 neighbouring 16-block heightfield cells. Missing cells count as
     * {@link #SEA_FLOOR}; if all sixteen are missing the height is NaN.
     */
    private void surface(Px p) {
        // The -0.5 puts 16-block cell centres at integer spline positions. The 4×4 cells run from
        // ix-1 to ix+2.
        double fx = p.x / 16.0 - 0.5, fz = p.z / 16.0 - 0.5;
        int ix = (int) Math.floor(fx), iz = (int) Math.floor(fz);
        double[] wx = p.wx, wz = p.wz, dx = p.dx, dz = p.dz;
        spline(fx - ix, wx, dx);
        spline(fz - iz, wz, dz);

        double h = 0, hx = 0, hz = 0;
        boolean any = false;
        for (int j = 0; j < 4; j++) {
            for (int i = 0; i < 4; i++) {
                double v = paper.cellHeight(ix + i - 1, iz + j - 1);
                if (Double.isNaN(v)) v = SEA_FLOOR;
                else any = true;
                h += wx[i] * wz[j] * v;
                hx += dx[i] * wz[j] * v;
                hz += wx[i] * dz[j] * v;
            }
        }
        p.h = any ? h : Double.NaN;
        // Spline derivatives are per 16-block cell, and dividing by 16 gives blocks of height per
        // block.
        p.hx = any ? hx / 16.0 : 0;
        p.hz = any ? hz / 16.0 : 0;
    }

    /** Height alone at another point, by the same rule as {@link #surface(Px)}. */
    private double heightOnly(Px p, double x, double z) {
        double fx = x / 16.0 - 0.5, fz = z / 16.0 - 0.5;
        int ix = (int) Math.floor(fx), iz = (int) Math.floor(fz);
        double[] wx = p.wx, wz = p.wz;
        spline(fx - ix, wx, p.dx);
        spline(fz - iz, wz, p.dz);
        double h = 0;
        boolean any = false;
        for (int j = 0; j < 4; j++) {
            for (int i = 0; i < 4; i++) {
                double v = paper.cellHeight(ix + i - 1, iz + j - 1);
                if (Double.isNaN(v)) v = SEA_FLOOR;
                else any = true;
                h += wx[i] * wz[j] * v;
            }
        }
        return any ? h : Double.NaN;
    }

    /** Uniform cubic B-spline weights and derivative weights at t ∈ [0,1). */
    private static void spline(double t, double[] w, double[] d) {
        // The weights sum to 1 for any t, e.g. at t = 0 they are 1/6, 4/6, 1/6, 0.
        double u = 1 - t, t2 = t * t, t3 = t2 * t;
        w[0] = u * u * u / 6;
        w[1] = (3 * t3 - 6 * t2 + 4) / 6;
        w[2] = (-3 * t3 + 3 * t2 + 3 * t + 1) / 6;
        w[3] = t3 / 6;
        d[0] = -u * u / 2;
        d[1] = (3 * t2 - 4 * t) / 2;
        d[2] = (-3 * t2 + 2 * t + 1) / 2;
        d[3] = t2 / 2;
    }

    /**
     * Hillshade relative to flat ground: positive where a slope faces the sun, negative
     * where it faces away, zero without a heightfield.
     */
    private static double shade(Px p, double k) {
        if (Double.isNaN(p.h)) return 0;
        // Exaggerate slopes more as the view zooms out.
        double lift = k * (1 + 0.22 * Math.log(Math.max(1, p.bpp)) / Math.log(2));
        double nx = -lift * p.hx, nz = -lift * p.hz;
        double len = Math.sqrt(nx * nx + 1 + nz * nz);
        // The surface normal is (nx, 1, nz) over len. Subtracting LY, the sun term for a flat
        // normal (0, 1, 0), makes flat ground shade exactly 0.
        return ((nx * LX + LY + nz * LZ) / len - LY) / LEN;
    }

    /** A train of {@code width}-px strokes every {@code spacing} px along {@code u}. */
    private static double line(double u, double spacing, double width) {
        if (width <= 0.02) return 0;
        double t = u / spacing;
        // fromCentre is the pixel distance to the nearest stroke centre. Coverage ramps over one
        // pixel around the stroke's half width.
        double fromCentre = (0.5 - Math.abs(t - Math.floor(t) - 0.5)) * spacing;
        // Strokes thinner than a pixel fade out instead of vanishing.
        return clamp(width / 2 - fromCentre + 0.5, 0, 1) * Math.min(1, width);
    }

    /** One soft dot per {@code cell}-sized cell at a hashed offset, kept with probability {@code chance}. */
    private double dot(double gx, double gz, int cell, double radius, double chance) {
        long i = (long) Math.floor(gx / cell), j = (long) Math.floor(gz / cell);
        long hsh = Burn.hash(seed, 60, i, j);
        // Bits 40–49 set the keep chance. Bits 0–7 and 8–15 place the centre between 0.25 and 0.75
        // of the cell, so a dot of radius up to 0.25 cell plus half a pixel stays inside it.
        if ((hsh >>> 40 & 1023) / 1023.0 >= chance) return 0;
        double cx = (i + 0.25 + 0.5 * ((hsh & 255) / 255.0)) * cell;
        double cz = (j + 0.25 + 0.5 * (((hsh >> 8) & 255) / 255.0)) * cell;
        return clamp(radius + 0.5 - Math.hypot(gx - cx, gz - cz), 0, 1);
    }

    // ------------------------------------------------------------------------------- pixel ops

    private static void rgb(int v, double[] c) {
        c[0] = (v >> 16) & 0xFF;
        c[1] = (v >> 8) & 0xFF;
        c[2] = v & 0xFF;
    }

    private static void copy(double[] from, double[] to) {
        System.arraycopy(from, 0, to, 0, 3);
    }

    private static void mix(double[] a, double[] b, double t, double[] out) {
        t = clamp(t, 0, 1);
        for (int i = 0; i < 3; i++) out[i] = a[i] + (b[i] - a[i]) * t;
    }

    private static void mixInto(double[] c, int v, double t) {
        if (t <= 0) return;
        // t ≤ 0 leaves c unchanged and t is capped at 1, so callers may pass unclamped weights.
        t = Math.min(1, t);
        c[0] += (((v >> 16) & 0xFF) - c[0]) * t;
        c[1] += (((v >> 8) & 0xFF) - c[1]) * t;
        c[2] += ((v & 0xFF) - c[2]) * t;
    }

    private static void scale(double[] c, double k) {
        c[0] *= k;
        c[1] *= k;
        c[2] *= k;
    }

    private static void desaturate(double[] c, double t) {
        double grey = 0.3 * c[0] + 0.59 * c[1] + 0.11 * c[2];
        for (int i = 0; i < 3; i++) c[i] += (grey - c[i]) * t;
    }

    private static void ramp(double[] c, double v, double[] at, int[] colours) {
        // At or below the first stop the result is the first colour, and at or past the last stop
        // the last colour.
        if (v <= at[0]) {
            rgb(colours[0], c);
            return;
        }
        for (int i = 1; i < at.length; i++) {
            if (v < at[i]) {
                rgb(colours[i - 1], c);
                mixInto(c, colours[i], (v - at[i - 1]) / (at[i] - at[i - 1]));
                return;
            }
        }
        rgb(colours[colours.length - 1], c);
    }

    private static int pack(double[] c) {
        return 0xFF000000 | (channel(c[0]) << 16) | (channel(c[1]) << 8) | channel(c[2]);
    }

    private static int channel(double v) {
        // Values are rounded and clamped, so out-of-range mixes never wrap into the neighbouring
        // channel.
        return v <= 0 ? 0 : v >= 255 ? 255 : (int) Math.round(v);
    }

    /** Contrast about 128, then brightness, applied to every channel through a lookup table. */
    private static void adjust(int[] px, Look look) {
        int[] table = new int[256];
        for (int v = 0; v < 256; v++) {
            // The table is built once per tile. For example, contrast 1.2 and brightness 1 map 200
            // to 214.4, which rounds to 214.
            table[v] = channel(((v - 128) * look.contrast() + 128) * look.brightness());
        }
        for (int i = 0; i < px.length; i++) {
            int p = px[i];
            px[i] = (p & 0xFF000000) | (table[(p >> 16) & 0xFF] << 16) | (table[(p >> 8) & 0xFF] << 8) | table[p & 0xFF];
        }
    }

    private static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    private static double smooth(double t) {
        t = clamp(t, 0, 1);
        return t * t * (3 - 2 * t);
    }
}
