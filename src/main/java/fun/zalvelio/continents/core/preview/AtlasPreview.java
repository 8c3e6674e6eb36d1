package fun.zalvelio.continents.core.preview;

import fun.zalvelio.continents.core.map.AtlasPainter;
import fun.zalvelio.continents.core.map.MapGrid;
import fun.zalvelio.continents.core.map.ParchmentMap;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/**
 * Paints and times the {@link AtlasPainter} from a saved {@link BaseDump}: one PNG tile per
 * {@link AtlasPainter.Style} at a chosen spot and scale, plus the timings on stdout.
 * <p>
 * Arguments: {@code <dump> <glyphs-dir> <out-dir> <x> <z> <bpp> <w> <h> [fog]}.
 * The spot is {@code peak} (the cell with the highest relief), {@code centre}, or a pair of
 * block coordinates. An optional fog radius in blocks marks only the cells within it as explored.
 * Setting the system property {@code smooth} paints with {@link AtlasPainter.Look#SMOOTH}.
 */
public final class AtlasPreview {
    private AtlasPreview() {
    }

    /**
     * Cells are 16 blocks wide and stored row-major (index j * n + i), so cell i has its centre at
     * minX + (i + 0.5) * 16. For example, minX = -512 puts cell 0 at -504.
     */
    public static void main(String[] args) throws Exception {
        var d = BaseDump.read(Path.of(args[0]));
        var glyphs = images(Path.of(args[1]));
        var out = Path.of(args[2]);
        Files.createDirectories(out);
        double bpp = Double.parseDouble(args[5]);
        int w = Integer.parseInt(args[6]);
        int h = Integer.parseInt(args[7]);
        int n = d.cells();

        double[] at = spot(d, args[3], args[4]);

        // Only the field build is timed here. Each style's painting is timed on its own inside the
        // loop.
        long t0 = System.nanoTime();
        var drawn = ParchmentMap.draw(d.zones(), d.coast(), d.relief(), n, d.glyphs(), glyphs, d.mapId());
        long t1 = System.nanoTime();

        ParchmentMap.Fog fog = null;
        if (args.length > 8) {
            double radius = Double.parseDouble(args[8]);
            boolean[] explored = new boolean[n * n];
            for (int j = 0; j < n; j++) {
                for (int i = 0; i < n; i++) {
                    double x = d.minX() + (i + 0.5) * 16;
                    double z = d.minZ() + (j + 0.5) * 16;
                    // The distance is measured from the chosen spot to each cell centre, and the
                    // test is strict. A cell exactly at the radius stays unexplored.
                    explored[j * n + i] = Math.hypot(x - at[0], z - at[1]) < radius;
                }
            }
            fog = drawn.paper().fog(explored);
        }

        var painter = new AtlasPainter(drawn.paper());
        // The tile origin is relative to the dump's minX/minZ, not to world coordinates, and the
        // tile is centred on the spot. For example, w = 512 and bpp = 2 give a tile 1024 blocks
        // wide, so x0 = spot - minX - 512.
        double x0 = at[0] - d.minX() - (w * bpp) / 2;
        double z0 = at[1] - d.minZ() - (h * bpp) / 2;
        var times = new StringBuilder();
        for (AtlasPainter.Style style : AtlasPainter.Style.values()) {
            long s0 = System.nanoTime();
            var look = System.getProperty("smooth") != null ? AtlasPainter.Look.SMOOTH : AtlasPainter.Look.PLAIN;
            int[] px = painter.tile(style, look, x0, z0, bpp, w, h, fog);
            long s1 = System.nanoTime();
            var img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            img.setRGB(0, 0, w, h, px, 0, w);
            ImageIO.write(img, "png", out.resolve(style.name().toLowerCase() + ".png").toFile());
            // Timings are whole milliseconds, truncated.
            times.append(String.format(" %s %d ms", style, (s1 - s0) / 1_000_000));
        }
        System.out.printf("at %.0f,%.0f, %dx%d at %.2f bpp: fields %d ms;%s%n",
                at[0], at[1], w, h, bpp, (t1 - t0) / 1_000_000, times);
    }

    private static double[] spot(BaseDump d, String x, String z) {
        int n = d.cells();
        if ("centre".equals(x)) {
            return new double[]{d.minX() + n * 16 / 2.0, d.minZ() + n * 16 / 2.0};
        }
        if ("peak".equals(x)) {
            // Because the comparison is strict, the first cell with the top height wins a tie. If
            // every height is at or below -1, the spot stays at 0,0.
            double best = -1;
            double[] out = {0, 0};
            for (int k = 0; k < n * n; k++) {
                float hgt = MapGrid.reliefHeight(d.relief()[k]);
                if (hgt > best) {
                    best = hgt;
                    out = new double[]{d.minX() + (k % n + 0.5) * 16, d.minZ() + (k / n + 0.5) * 16};
                }
            }
            return out;
        }
        // Anything other than "centre" or "peak" is read as two block coordinates.
        return new double[]{Double.parseDouble(x), Double.parseDouble(z)};
    }

    /** Glyph artwork read from the PNG files in {@code dir}, keyed by file name without extension. */
    private static Map<String, BufferedImage> images(Path dir) throws Exception {
        var out = new HashMap<String, BufferedImage>();
        // A missing glyph directory gives an empty map, not an error.
        if (!Files.isDirectory(dir)) {
            return out;
        }
        try (Stream<Path> files = Files.list(dir)) {
            for (Path p : files.toList()) {
                String name = p.getFileName().toString();
                // The suffix test is case-sensitive, so ".PNG" files are skipped.
                if (name.endsWith(".png")) {
                    out.put(name.substring(0, name.length() - 4), ImageIO.read(p.toFile()));
                }
            }
        }
        return out;
    }
}
