/*
 * Draws place names on the chart from per-name textures. The textures are rasterised on a
 * background thread whenever the wanted style or UI pixel scale changes. On each draw call,
 * prepare checks whether that background job has finished; a matching result is registered as
 * textures, a stale one is freed, and a new job starts if still needed. draw then sorts the names
 * by priority, culls those outside the view, and skips any name that overlaps one already placed.
 * close releases the registered textures and frees any job still pending.
 */
package fun.zalvelio.continents.mc.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import fun.zalvelio.continents.core.map.AtlasPainter;
import fun.zalvelio.continents.mc.MapPayload;
import fun.zalvelio.continents.mc.ModRegistries;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.DoubleUnaryOperator;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Place names drawn onto the chart. Each name is rasterised off-thread as an antialiased vector glyph
 * outline with a halo, at the screen's pixel scale, and blitted with nearest filtering - so its size on
 * screen stays constant however far the chart is zoomed.
 */
final class AtlasLabels implements AutoCloseable {
    /**
     * These kind codes are compared against Place.kind(); rank, shown and image each switch on
     * them.
     */
    static final int CONTINENT = 0;
    static final int WINTER_CONTINENT = 1;
    static final int SEA = 2;
    static final int OCEAN = 3;
    static final int ISLAND = 4;
    static final int SPAWN_ISLAND = 5;
    static final int DESERT_CONTINENT = 6;

    /** One name's prepared plate: texture plus its size in pixels. */
    private record Tex(ResourceLocation id, int w, int h) {}

    /** A name as placed on the last draw, with its collision box. */
    record Drawn(MapPayload.Place place, double x0, double y0, double x1, double y1) {}

    private final List<MapPayload.Place> places;
    /**
     * Holds one registered texture per place from the last finished job that matched. It stays
     * empty until the first job completes.
     */
    private final Map<MapPayload.Place, Tex> textures = new HashMap<>();
    /**
     * The style and scale of the textures currently registered. Null and 0 mean none, and release
     * resets them to that.
     */
    private AtlasPainter.Style style;
    private int px;

    /**
     * At most one render job is in flight, together with the style and scale it was started for.
     */
    private CompletableFuture<Map<MapPayload.Place, NativeImage>> preparing;
    private AtlasPainter.Style preparingStyle;
    private int preparingPx;
    /**
     * Static and only ever incremented, so every registered texture gets a fresh id, even across
     * instances.
     */
    private static int serial;

    AtlasLabels(List<MapPayload.Place> places) {
        this.places = places;
    }

    static boolean continent(int kind) {
        return kind == CONTINENT || kind == WINTER_CONTINENT || kind == DESERT_CONTINENT;
    }

    /**
     * Draw every name the view can hold: oceans first, then continents, seas, the spawn island and the
     * rest, larger before smaller. A name overlapping one already placed or a {@code keepClear}
     * rectangle is skipped. Returns the names drawn.
     */
    List<Drawn> draw(AtlasUi ui, AtlasPainter.Style want, DoubleUnaryOperator x,
            DoubleUnaryOperator z, double zoom,
            double vx0, double vy0, double vx1, double vy1, List<double[]> keepClear) {
        // prepare never waits for a job. Right after a style or scale change, the old textures
        // keep drawing, or nothing is drawn if there are none yet.
        prepare(want, ui.px);
        List<Drawn> out = new ArrayList<>();
        if (textures.isEmpty()) {
            return out;
        }
        // Names are sorted by rank first, then by radius with the largest first, so earlier names
        // win when they collide. An ocean (rank 0) is always placed before any continent (rank 1).
        List<MapPayload.Place> order = new ArrayList<>(places);
        order.sort(Comparator.<MapPayload.Place>comparingInt(p -> rank(p.kind()))
                .thenComparingDouble(p -> -p.radius()));
        // taken starts as a copy of keepClear, so those rectangles block names exactly as a placed
        // name does.
        List<double[]> taken = new ArrayList<>(keepClear);
        ui.flush();
        RenderSystem.enableBlend();
        for (MapPayload.Place p : order) {
            Tex t = textures.get(p);
            if (t == null || !shown(p, zoom)) {
                continue;
            }
            // Plate sizes are in screen pixels and are divided by ui.px to get UI units; for
            // example, t.w = 120 at px = 3 gives w = 40.
            double w = (double) t.w / ui.px;
            double h = (double) t.h / ui.px;
            double cx = x.applyAsDouble(p.x());
            double cy = z.applyAsDouble(p.z());
            // Snaps the corner to the screen-pixel grid so the nearest-filtered blit maps one
            // texel to one pixel. For example, cx = 10.2, w = 40 and px = 3 give (10.2 - 20) * 3 =
            // -29.4, which rounds to -29 and becomes x0 = -9.667.
            double x0 = Math.round((cx - w / 2) * ui.px) / (double) ui.px;
            double y0 = Math.round((cy - h / 2) * ui.px) / (double) ui.px;
            // Skips a plate that lies wholly outside the view rectangle.
            if (x0 + w < vx0 || x0 > vx1 || y0 + h < vy0 || y0 > vy1) {
                continue;
            }
            // Collision box, inset slightly from the plate.
            double[] box = {x0 + 2, y0 + 1, x0 + w - 2, y0 + h - 1};
            boolean free = true;
            for (double[] r : taken) {
                // This is an axis-aligned overlap test with strict comparisons, so boxes that only
                // touch at an edge do not count as a collision.
                if (box[0] < r[2] && box[2] > r[0] && box[1] < r[3] && box[3] > r[1]) {
                    free = false;
                    break;
                }
            }
            if (!free) {
                continue;
            }
            taken.add(box);
            ui.g.pose().pushPose();
            ui.g.pose().translate((float) x0, (float) y0, 0);
            // Scaling by 1/px undoes the UI scale, so the texture is blitted at its native pixel
            // size.
            ui.g.pose().scale(1f / ui.px, 1f / ui.px, 1);
            ui.g.blit(t.id, 0, 0, 0f, 0f, t.w, t.h, t.w, t.h);
            ui.g.pose().popPose();
            // The returned box is the inset collision box, not the full plate.
            out.add(new Drawn(p, box[0], box[1], box[2], box[3]));
        }
        return out;
    }

    /**
     * Lower ranks are placed first: oceans, then continents, seas, the spawn island, and every
     * other kind last.
     */
    private static int rank(int kind) {
        return switch (kind) {
            case CONTINENT, WINTER_CONTINENT, DESERT_CONTINENT -> 1;
            case SPAWN_ISLAND -> 3;
            case OCEAN -> 0;
            case SEA -> 2;
            default -> 4;
        };
    }

    /** Seas and islands appear only once they are large enough on screen. */
    private static boolean shown(MapPayload.Place p, double zoom) {
        // Compares on-screen radius with a threshold per kind. For example, a sea of radius 12
        // appears only once zoom is at least 2.
        return switch (p.kind()) {
            case SEA -> p.radius() * zoom >= 24;
            case ISLAND -> p.radius() * zoom >= 9;
            case SPAWN_ISLAND -> p.radius() * zoom >= 4;
            default -> true;
        };
    }

    /** Swaps in the off-thread render once it matches the wanted style and scale; starts one otherwise. */
    private void prepare(AtlasPainter.Style want, int uiPx) {
        // When the registered textures already match what is wanted, nothing needs to be done.
        if (want == style && uiPx == px) {
            return;
        }
        // The job is only inspected once it is done, so join returns without blocking the render
        // thread.
        if (preparing != null && preparing.isDone()) {
            // A finished result for a style or scale no longer wanted has its NativeImages closed
            // instead of being registered.
            if (preparingStyle == want && preparingPx == uiPx) {
                // The old textures are released first, which also resets style and px before the
                // new set is registered.
                release();
                for (Map.Entry<MapPayload.Place, NativeImage> e : preparing.join().entrySet()) {
                    DynamicTexture texture = new DynamicTexture(e.getValue());
                    // Turns off blur and mipmaps, giving the nearest filtering that the pixel
                    // snapping in draw relies on.
                    texture.setFilter(false, false);
                    ResourceLocation id = ModRegistries.id("world_map/atlas_name_" + serial++);
                    Minecraft.getInstance().getTextureManager().register(id, texture);
                    textures.put(e.getKey(), new Tex(id, e.getValue().getWidth(), e.getValue().getHeight()));
                }
                style = want;
                px = uiPx;
            } else {
                preparing.join().values().forEach(NativeImage::close);
            }
            preparing = null;
        }
        // A new job starts only when none is running. A request made while a stale job runs waits
        // until that job finishes and is discarded on a later call.
        if (preparing == null && (want != style || uiPx != px)) {
            preparingStyle = want;
            preparingPx = uiPx;
            // The job works from a snapshot of the places list, not the live one.
            List<MapPayload.Place> list = List.copyOf(places);
            preparing = CompletableFuture.supplyAsync(() -> {
                Map<MapPayload.Place, NativeImage> out = new HashMap<>();
                for (MapPayload.Place p : list) {
                    out.put(p, MapArt.toNative(image(p, want, uiPx)));
                }
                return out;
            }, Util.backgroundExecutor());
        }
    }

    /** Land fill, land halo, sea fill, sea halo. */
    private static int[] inks(AtlasPainter.Style style) {
        // Returns ARGB colours in the order land fill, land halo, sea fill, sea halo; image picks
        // indices 2 and 3 for seas and oceans.
        return switch (style) {
            case PARCHMENT -> new int[] {
                0xFF3A2512, 0xD8F1E3BE, 0xFF2E3B44,
                0xD8F1E3BE
            };
            case ENGRAVING -> new int[] {0xFF1E1A16, 0xDCEFE8D5, 0xFF2A3640, 0xDCEFE8D5};
            case ATLAS -> new int[] {0xFF3A2A1A, 0xC8FFFFFF, 0xFF1F4E73, 0xC8E6F2F8};
            case RELIEF -> new int[] {0xFFFBF5E6, 0xB4152014, 0xFFDDEBFA, 0xB40C1E36};
        };
    }

    /**
     * Builds one name's plate at screen resolution. Every size is multiplied by uiPx, so the
     * glyphs stay sharp after draw scales them back down.
     */
    static BufferedImage image(MapPayload.Place p, AtlasPainter.Style style, int uiPx) {
        int kind = p.kind();
        boolean sea = kind == SEA || kind == OCEAN;
        // Continent and ocean names are set in capitals; the rest keep their case.
        String text = continent(kind) || kind == OCEAN ? p.name().toUpperCase(Locale.ROOT) : p.name();
        // This 7.5 is the default size, used for ordinary islands and any unlisted kind.
        float size = 7.5f * uiPx;
        switch (kind) {
            case CONTINENT, WINTER_CONTINENT, DESERT_CONTINENT -> size = 11.5f * uiPx;
            case OCEAN -> size = 10.5f * uiPx;
            case SEA -> size = 9f * uiPx;
            case SPAWN_ISLAND -> size = 8.5f * uiPx;
            default -> {}
        }
        // Heavier weights for continents and the spawn island, another for seas.
        int weight = continent(kind) || kind == SPAWN_ISLAND
                ? 1
                : sea ? 2 : 0;
        // Tracking adds letter spacing, widest for oceans (0.3) and looser for continents (0.12)
        // than for the rest.
        float tracking = continent(kind)
                ? 0.12f
                : kind == OCEAN ? 0.3f : 0.02f;
        Font base = MapArt.font(text, weight, size);
        Font font = base.deriveFont(Map.of(TextAttribute.TRACKING, tracking));
        FontRenderContext frc = new FontRenderContext(null, true, true);
        TextLayout layout = new TextLayout(text, font, frc);
        int[] ink = inks(style);
        int fill = sea ? ink[2] : ink[0];
        int halo = sea ? ink[3] : ink[1];
        // The halo is at least 1.2 pixels. For example, a continent at uiPx 2 has size 23, so
        // haloWidth is 3.68 and pad is ceil(3.68) + 2 = 6.
        float haloWidth = Math.max(1.2f, size * 0.16f);
        int pad = (int) Math.ceil(haloWidth) + 2;
        // The padding is added on both sides so that the stroke, which extends haloWidth past the
        // outline, is not clipped.
        int w = (int) Math.ceil(layout.getAdvance()) + 2 * pad;
        int h = (int) Math.ceil(layout.getAscent() + layout.getDescent()) + 2 * pad;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(
                RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g.setRenderingHint(
                RenderingHints.KEY_FRACTIONALMETRICS,
                RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        // Moves the baseline down by pad plus the ascent, so the tallest glyphs start at the top
        // padding.
        Shape outline =
                layout.getOutline(AffineTransform.getTranslateInstance(pad, pad + layout.getAscent()));
        // The halo is the stroke grown out around the glyph - a clean keyline knockout, not a blur.
        g.setStroke(
                new BasicStroke(haloWidth * 2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        // The stroke is haloWidth * 2 wide and centred on the outline. The fill drawn afterwards
        // covers its inner half, leaving a ring haloWidth wide outside the glyph.
        g.setColor(new Color(halo, true));
        g.draw(outline);
        g.setColor(new Color(fill, true));
        g.fill(outline);
        g.dispose();
        return img;
    }

    /**
     * Releasing each id lets the texture manager free the GPU texture. Resetting style and px
     * makes the next prepare call see a mismatch.
     */
    private void release() {
        for (Tex t : textures.values()) {
            Minecraft.getInstance().getTextureManager().release(t.id);
        }
        textures.clear();
        style = null;
        px = 0;
    }

    @Override
    public void close() {
        release();
        if (preparing != null) {
            // A still-running job is not awaited; its images are closed whenever it completes.
            preparing.thenAccept(m -> m.values().forEach(NativeImage::close));
            preparing = null;
        }
    }
}
