package fun.zalvelio.continents.core.preview;

import fun.zalvelio.continents.core.ContinentGenerator;
import fun.zalvelio.continents.core.OilFields;
import fun.zalvelio.continents.core.names.MapLabels;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

/**
 * Preview pictures of the generator: the zone map with world border and origin, an oil overlay
 * and map labels.
 */
public final class MapImage {
    /** Semi-transparent colour of oil chunks in {@link #oilOverlay}. */
    public static final int OIL_ARGB = 0xF01A0E05;

    private MapImage() {}

    private static final int BORDER_RGB = 0xFFFFFF;
    private static final int ORIGIN_RGB = 0xE61E1E;

    /**
     * Square map of {@code size} blocks centred on (cx, cz), {@code scale} blocks per pixel. Each
     * pixel takes the zone colour of the generator sample at its centre, iced where winter applies.
     */
    public static BufferedImage render(final ContinentGenerator gen, final double cx, final double cz,
                                       final double size, final double scale) {
        // The sheet is size / scale pixels, rounded, and at least 1. For example, size 4096 at
        // scale 8 gives 512.
        var w = Math.max(1, (int) Math.round(size / scale));
        var minX = cx - size / 2;
        var minZ = cz - size / 2;
        var img = new BufferedImage(w, w, BufferedImage.TYPE_INT_RGB);
        var rgb = new int[w * w];
        // Rows run in parallel and each writes only its own slice of rgb. The calls to gen happen
        // from several threads at once.
        IntStream.range(0, w).parallel().forEach(py -> {
            var z = minZ + (py + 0.5) * scale;
            for (var px = 0; px < w; px++) {
                var x = minX + (px + 0.5) * scale;
                var s = gen.mapSample(x, z);
                var c = PreviewRenderer.zoneRgb(s.zone(), s.rawContinents());
                var winter = (float) gen.winter(x, z);
                rgb[py * w + px] = winter > 0.0F ? PreviewRenderer.icy(c, s.zone(), winter) : c;
            }
        });
        // The world border: 1px white lines at the generator's world bounds.
        var bx0 = (int) Math.floor((gen.worldMinX() - minX) / scale);
        var bx1 = (int) Math.floor((gen.worldMaxX() - minX) / scale);
        var bz0 = (int) Math.floor((gen.worldMinZ() - minZ) / scale);
        var bz1 = (int) Math.floor((gen.worldMaxZ() - minZ) / scale);
        // Each border line spans the whole sheet, not just the world's extent. Floor keeps
        // off-sheet positions negative or at least w, so put drops them.
        for (var i = 0; i < w; i++) {
            put(rgb, w, bx0, i, BORDER_RGB);
            put(rgb, w, bx1, i, BORDER_RGB);
            put(rgb, w, i, bz0, BORDER_RGB);
            put(rgb, w, i, bz1, BORDER_RGB);
        }
        // The world origin: a cross where x=0,z=0 lies on the sheet.
        var ox = (int) Math.floor(-minX / scale);
        var oz = (int) Math.floor(-minZ / scale);
        // The cross is 13 pixels long on each axis. The parts that fall off the sheet are clipped
        // by put.
        for (var d = -6; d <= 6; d++) {
            put(rgb, w, ox + d, oz, ORIGIN_RGB);
            put(rgb, w, ox, oz + d, ORIGIN_RGB);
        }
        img.setRGB(0, 0, w, w, rgb, 0, w);
        return img;
    }

    /**
     * Transparent layer marking every pixel whose 16x16 chunk holds oil
     * ({@link OilFields#amount} {@literal >} 0). Meant to be laid over the map via {@link #overlay}.
     */
    public static BufferedImage oilOverlay(final OilFields oil, final OilFields.Settings settings,
                                           final double cx, final double cz,
                                           final double size, final double scale) {
        var w = Math.max(1, (int) Math.round(size / scale));
        var minX = cx - size / 2;
        var minZ = cz - size / 2;
        // The image is ARGB so that pixels left at 0 are fully transparent.
        var img = new BufferedImage(w, w, BufferedImage.TYPE_INT_ARGB);
        var argb = new int[w * w];
        IntStream.range(0, w).parallel().forEach(py -> {
            // Adjacent pixels share a 16x16 chunk far more often than not: cache the last verdict.
            var lastChunkX = Integer.MIN_VALUE;
            var lastChunkZ = Integer.MIN_VALUE;
            var last = false;
            // The shift on the floored block gives floor division by 16, so negative blocks land
            // in negative chunks (block -1 is chunk -1). The chunk z is fixed for the whole row.
            var cz0 = (int) Math.floor(minZ + (py + 0.5) * scale) >> 4;
            for (var px = 0; px < w; px++) {
                var cx0 = (int) Math.floor(minX + (px + 0.5) * scale) >> 4;
                if (cx0 != lastChunkX || cz0 != lastChunkZ) {
                    last = oil.amount(cx0, cz0, settings) > 0;
                    lastChunkX = cx0;
                    lastChunkZ = cz0;
                }
                argb[py * w + px] = last ? OIL_ARGB : 0;
            }
        });
        img.setRGB(0, 0, w, w, argb, 0, w);
        return img;
    }

    /** Draws {@code overlay} over {@code map} at the top-left corner, respecting its alpha. */
    public static void overlay(final BufferedImage map, final BufferedImage overlay) {
        // The overlay is drawn unscaled at 0,0. render and oilOverlay produce the same width for
        // the same size and scale, so the two line up.
        var g = map.createGraphics();
        g.drawImage(overlay, 0, 0, null);
        g.dispose();
    }

    private static final Color CONTINENT_INK = new Color(0xFFFFFF);
    private static final Color SEA_INK = new Color(0xA8D8FF);
    private static final Color OCEAN_INK = new Color(0x7FC4FF);

    /**
     * Draws the labels in list order, each with a one-pixel halo; a label whose box would overlap
     * an already placed one is skipped. Returns false if drawing failed.
     */
    public static boolean drawLabels(final BufferedImage img,
                                     final List<MapLabels.Label> labels,
                                     final double cx, final double cz,
                                     final double size, final double scale) {
        try {
            var minX = cx - size / 2;
            var minZ = cz - size / 2;
            var g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            // Earlier labels win: each new box is checked against every box already placed.
            var taken = new ArrayList<Rectangle>();
            for (var l : labels) {
                // Font and colour by kind; spawn islands and other places sit below their radius.
                int dy = 0;
                final Font font;
                final Color color;
                switch (l.kind()) {
                    case CONTINENT -> { font = new Font("SansSerif", Font.BOLD, 16); color = CONTINENT_INK; }
                    case WINTER_CONTINENT -> { font = new Font("SansSerif", Font.BOLD, 16); color = new Color(0x1E3A5F); }
                    case DESERT_CONTINENT -> { font = new Font("SansSerif", Font.BOLD, 16); color = new Color(0x7A3E10); }
                    case SEA -> { font = new Font("Serif", Font.ITALIC, 16); color = SEA_INK; }
                    case OCEAN -> { font = new Font("Serif", Font.ITALIC, 19); color = OCEAN_INK; }
                    // dy drops the text below the place's radius, converted to pixels. For
                    // example, radius 96 at scale 8 gives 12 + 12 = 24 pixels.
                    case SPAWN_ISLAND -> { font = new Font("SansSerif", Font.BOLD, 12); color = new Color(0xFFE14D); dy = (int) Math.round(l.radius() / scale) + 12; }
                    default -> { font = new Font("SansSerif", Font.PLAIN, 11); color = new Color(0xFFF4C0); dy = (int) Math.round(l.radius() / scale) + 11; }
                }
                g.setFont(font);
                var w = g.getFontMetrics().stringWidth(l.name());
                var h = g.getFontMetrics().getHeight();
                // px centres the text horizontally, and py is the text baseline.
                var px = (int) Math.round((l.x() - minX) / scale) - w / 2;
                var py = (int) Math.round((l.z() - minZ) / scale) + dy;
                // The box is padded by 2 pixels on each side. It is raised from the baseline by
                // the font height minus 3.
                var r = new Rectangle(px - 2, py - h + 3, w + 4, h);
                if (taken.stream().anyMatch(r::intersects)) {
                    continue;
                }
                taken.add(r);
                // Dark winter ink gets a pale halo; every other label a dark one.
                g.setColor(l.kind() == MapLabels.Kind.WINTER_CONTINENT
                    ? new Color(255, 255, 255, 190) : new Color(0, 0, 0, 170));
                // The eight offset copies form the halo. They are drawn before the main text so
                // the text stays on top.
                for (var ddx = -1; ddx <= 1; ddx++) {
                    for (var ddy = -1; ddy <= 1; ddy++) {
                        if (ddx != 0 || ddy != 0) {
                            g.drawString(l.name(), px + ddx, py + ddy);
                        }
                    }
                }
                g.setColor(color);
                g.drawString(l.name(), px, py);
            }
            g.dispose();
            return true;
        } catch (Throwable t) {
            return false; // labels are best-effort
        }
    }

    /**
     * Writes outside the w x w sheet are silently ignored.
     */
    private static void put(final int[] rgb, final int w, final int x, final int y, final int color) {
        if (x >= 0 && x < w && y >= 0 && y < w) {
            rgb[y * w + x] = color;
        }
    }
}
