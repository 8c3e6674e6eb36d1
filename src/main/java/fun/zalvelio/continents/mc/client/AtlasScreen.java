/*
 * Shows the server-sent world map as a chart the player can pan and zoom, with side panels, marks,
 * team positions and freehand drawings, redrawn every frame in immediate mode through AtlasUi. The
 * constructor copies the payload's marks with their looks and starts baking the tiles on a
 * background executor. render picks up the finished tiles once the future completes and draws the
 * chart without them until then. Each frame recomputes the map area from the open panels, then
 * draws the chart, the toolbar, the panels, the fold tabs and the status line, then the context
 * menu and the dialog, which take the input in that order. The view is a centre in world blocks
 * and a zoom in UI pixels per block; sx/sy and wx/wz convert between the two using the last
 * frame's map area.
 */
package fun.zalvelio.continents.mc.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import fun.zalvelio.continents.core.map.AtlasPainter;
import fun.zalvelio.continents.core.map.MapGrid;
import fun.zalvelio.continents.core.map.ParchmentMap;
import fun.zalvelio.continents.mc.ClientConfig;
import fun.zalvelio.continents.mc.MapMarkPayload;
import fun.zalvelio.continents.mc.MapMarkerStylesPayload;
import fun.zalvelio.continents.mc.MapMarksPayload;
import fun.zalvelio.continents.mc.MapPayload;
import fun.zalvelio.continents.mc.ModRegistries;
import fun.zalvelio.continents.mc.TeamPayload;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;

/**
 * The atlas: the world map the server sent, painted in tiles, with place names, marks, the team,
 * the player's drawings and two folding side panels (the player and the discovery on the left,
 * the look of the chart and the marks on the right). Dialogs (a mark, the settings) are drawn
 * over it and get its input first.
 */
public final class AtlasScreen extends Screen implements AtlasDialog.Host {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** How a mark looks: its glyph 0..11, its ARGB colour and its name ("" for none). */
    public record Appearance(int icon, int color, String name) {
        /**
         * The fallback for any mark without a stored look: glyph 0, the first palette colour and
         * no name, so the list shows its coordinates instead.
         */
        public static final Appearance PLAIN = new Appearance(0, AtlasMarkers.PALETTE[0], "");
    }

    /** Width of the left and right panel, in UI pixels. */
    private static final int LEFT_W = 150;
    private static final int RIGHT_W = 150;
    /** The tools of the map: pan, draw, erase, set a mark. */
    private enum Tool { MOVE, PENCIL, ERASER, PIN }
    private static final int INK = 0xFF8C2A1E;
    /**
     * Button labels in AtlasPainter.Style ordinal order. The right panel maps button i to
     * Style.values()[i], so both must list the styles in the same order and number.
     */
    private static final String[] STYLES = {"Рельеф", "Пергамент", "Гравюра", "Атлас"};
    /** The player's drawings per map id: strokes of world x, z pairs. Kept while the game runs. */
    private static final Map<Long, List<float[]>> DRAWINGS = new HashMap<>();

    private final MapPayload payload;
    private final ClientMap.Cache cache;
    /**
     * The painted region {minX, minZ, maxX, maxZ} in world blocks, fixed for the screen's life.
     * The zoom limits and the centre clamp both use it.
     */
    private final int[] bounds;
    /**
     * Replaced whole by setMarks and never changed in place. Its order is the list order; later
     * entries draw on top, and markAt searches it from the end.
     */
    private long[] marks;
    /**
     * One look per mark. setMarks trims it to the current marks, and setStyles only updates marks
     * already held.
     */
    private final Map<Long, Appearance> looks = new HashMap<>();
    /**
     * The same list object as this map id's DRAWINGS entry, so strokes added or erased here carry
     * over to the next opening of the atlas for that map.
     */
    private final List<float[]> strokes;
    private final AtlasUi ui = new AtlasUi();
    private final AtlasLabels labels;
    private final AtlasMarkers markers = new AtlasMarkers();
    private final AtlasPanelBackgrounds backgrounds = new AtlasPanelBackgrounds();
    /**
     * Yields the tiles off the client thread. render takes the result when it is done, and removed
     * closes it even if it finishes later.
     */
    private final CompletableFuture<AtlasTiles> building;
    @Nullable private AtlasTiles tiles;
    @Nullable private ResourceLocation oil;
    /**
     * 0 until the overlay is first tried. It is set to -1 before the read, so a PNG that fails to
     * read is not tried again each frame; it becomes the image width once read.
     */
    private int oilSize;
    @Nullable private AtlasDialog dialog;
    /** The mark the open marker dialog edits. */
    private long editing;

    /** View centre in world blocks and zoom in UI pixels per block. */
    private double cx;
    private double cz;
    /**
     * Negative until the first frame, because the map area the fit depends on is unknown before
     * then.
     */
    private double zoom = -1;
    private boolean leftOpen = true;
    private boolean rightOpen = true;
    private Tool tool = Tool.MOVE;
    /** The stroke being drawn, or null. */
    @Nullable private List<Float> stroke;
    /** Where a pan started: mouse in UI pixels and the centre then; null when not panning. */
    @Nullable private double[] pan;
    /** The open context menu: its UI position and the world point it is about. */
    @Nullable private double[] menu;
    /** Where the menu was drawn last: x0, y0, x1, y1. */
    private double[] menuBox = new double[4];
    /**
     * The first visible row of the marks list. right() clamps it each frame, so scrolling past
     * either end is undone on the next draw.
     */
    private int listScroll;
    private String toast = "";
    /**
     * In Util.getMillis time; status() shows the toast for 2500 ms after it.
     */
    private long toastAt;
    /** The map area of the last frame: x0, y0, x1, y1 in UI pixels. */
    private double ax0, ay0, ax1, ay1;

    public AtlasScreen(MapPayload payload, ClientMap.Cache c) {
        super(Component.literal("Атлас"));
        this.payload = payload;
        this.cache = c;
        this.bounds = bounds(payload, c);
        // The screen keeps its own copy of the mark array, independent of the payload's.
        this.marks = payload.marks().clone();
        for (long m : marks) {
            looks.put(m, ClientMarks.look(m));
        }
        this.strokes = DRAWINGS.computeIfAbsent(payload.mapId(), id -> new ArrayList<>());
        this.labels = new AtlasLabels(payload.places());
        byte[] bits = payload.explored();
        // A separate copy of the bounds is captured for the background task, so the task never
        // reads the field.
        int[] b = bounds.clone();
        // The painter and the fog are built off the client thread once the parchment is baked.
        building = c.drawn().thenApplyAsync(d -> new AtlasTiles(new AtlasPainter(d.paper()),
                bits == null ? null : d.paper().fog(explored(bits, c, b)), c.side()), Util.backgroundExecutor());
        // The screen opens centred on the painted region; the zoom is set on the first frame.
        cx = (bounds[0] + bounds[2]) / 2.0;
        cz = (bounds[1] + bounds[3]) / 2.0;
    }

    /**
     * The painted region {minX, minZ, maxX, maxZ}: the payload's bounds kept within the map grid,
     * or the whole grid when they are missing or leave less than a cell either way.
     */
    static int[] bounds(MapPayload p, ClientMap.Cache c) {
        int x0 = c.minX();
        int z0 = c.minZ();
        int side = c.cells() * 16;
        int[] whole = {x0, z0, x0 + side, z0 + side};
        int[] b = p.bounds();
        if (b == null || b.length < 4) {
            return whole;
        }
        // Each edge is clamped into the grid. With minX and minZ of -1024 and 128 cells, the grid
        // spans -1024..1024 both ways, so bounds {-5000, 0, 300, 400} become {-1024, 0, 300, 400}.
        int[] out = {Math.clamp(b[0], x0, x0 + side), Math.clamp(b[1], z0, z0 + side),
                Math.clamp(b[2], x0, x0 + side), Math.clamp(b[3], z0, z0 + side)};
        // A region under 16 blocks wide or deep falls back to the whole grid. That includes one
        // whose max lies below its min after clamping.
        return out[2] - out[0] < 16 || out[3] - out[1] < 16 ? whole : out;
    }

    /** The explored cells from the deflated bits, low bit first; cells outside the bounds stay hidden. */
    private static boolean[] explored(byte[] bits, ClientMap.Cache c, int[] b) {
        int n = c.cells();
        // The bits fill whole 64-bit words: 100 cells a side are 10,000 bits, or 157 words, so
        // 1,256 bytes are expected.
        byte[] z = MapGrid.inflate(bits, ((n * n + 63) / 64) * 8);
        boolean[] out = new boolean[n * n];
        for (int r = 0; r < n; r++) {
            // Cell centres lie half a 16-block cell in from the grid corner, with rows running
            // along z.
            double mz = c.minZ() + (r + 0.5) * 16;
            for (int q = 0; q < n; q++) {
                double mx = c.minX() + (q + 0.5) * 16;
                int i = r * n + q;
                // Cell i = r·n + q sits in byte i/8 at bit i%8, low bit first. A cell counts as
                // explored only if its centre also lies inside the bounds, inclusive on every
                // edge.
                out[i] = ((z[i >> 3] >> (i & 7)) & 1) != 0
                        && mx >= b[0] && mz >= b[1] && mx <= b[2] && mz <= b[3];
            }
        }
        return out;
    }

    /* --- Called from outside ------------------------------------------------------------ */

    void setMarks(long[] values) {
        marks = values.clone();
        // Looks of marks that are gone are dropped. New marks take their cached client look, while
        // marks still present keep whatever setStyles gave them.
        looks.keySet().retainAll(java.util.Arrays.stream(marks).boxed().toList());
        for (long m : marks) {
            looks.putIfAbsent(m, ClientMarks.look(m));
        }
    }

    void setStyles(MapMarkerStylesPayload styles) {
        // Parallel arrays: entry i of marks, icons, colors and names describes one mark. Styles
        // for marks this screen does not hold are ignored.
        for (int i = 0; i < styles.marks().length; i++) {
            if (hasMarker(styles.marks()[i])) {
                // floorMod brings any icon index, even a negative one, into 0..COUNT-1; -1 becomes
                // COUNT-1. The OR forces the colour fully opaque.
                looks.put(styles.marks()[i], new Appearance(Math.floorMod(styles.icons()[i], AtlasMarkers.COUNT),
                        styles.colors()[i] | 0xFF000000, styles.names().get(i)));
            }
        }
    }

    boolean hasMarker(long mark) {
        for (long m : marks) {
            if (m == mark) {
                return true;
            }
        }
        return false;
    }

    AtlasMarkers markers() {
        return markers;
    }

    void toast(String text) {
        toast = text;
        toastAt = Util.getMillis();
    }

    /** Width of the player's portrait: the left panel less its margins. */
    double portraitWidth() {
        // Matches the width left() gives the portrait, 10 pixels in from each side.
        return LEFT_W - 20;
    }

    @Override
    public void closeDialog() {
        dialog = null;
    }

    private void open(AtlasDialog d) {
        // Any open dialog is closed and the context menu is shut before the new dialog takes over,
        // so at most one overlay takes input.
        if (dialog != null) {
            dialog.close();
        }
        // The host is set before the dialog becomes current, so it can reach back into this screen
        // from its first frame.
        d.host = this;
        dialog = d;
        menu = null;
    }

    /* --- The view ------------------------------------------------------------------------ */

    /** The zoom at which the painted region fills the map area. */
    private double fit() {
        // The max(1, ...) guard keeps a map area squeezed to nothing from giving a zero or
        // negative fit. Example: an 800×600 area and a 4096×2048-block region give min(0.195,
        // 0.293), about 0.195 pixels per block.
        double w = Math.max(1, ax1 - ax0);
        double h = Math.max(1, ay1 - ay0);
        return Math.min(w / (bounds[2] - bounds[0]), h / (bounds[3] - bounds[1]));
    }

    /**
     * Every zoom change, pan and jump passes through here, so the zoom range and the centre clamp
     * hold at all times. With a fit of 0.195 the zoom stays within 0.098..16, and the centre
     * cannot leave the painted region.
     */
    private void setZoom(double z) {
        // A region small enough to fit at more than 32 pixels per block is held at the closest zoom.
        zoom = Math.clamp(z, Math.min(fit() * 0.5, 16.0), 16.0);
        // The centre stays over the painted region.
        cx = Math.clamp(cx, bounds[0], bounds[2]);
        cz = Math.clamp(cz, bounds[1], bounds[3]);
    }

    /**
     * World to UI: the centre maps to the middle of the map area, and offsets scale by zoom.
     */
    private double sx(double x) {
        return (ax0 + ax1) / 2 + (x - cx) * zoom;
    }

    private double sy(double z) {
        return (ay0 + ay1) / 2 + (z - cz) * zoom;
    }

    private double wx(double x) {
        // wx and wz undo sx and sy exactly for the same centre, zoom and map area.
        return cx + (x - (ax0 + ax1) / 2) / zoom;
    }

    private double wz(double y) {
        return cz + (y - (ay0 + ay1) / 2) / zoom;
    }

    private boolean inMap(double x, double y) {
        // The left and top edges count as inside; the right and bottom edges do not.
        return x >= ax0 && y >= ay0 && x < ax1 && y < ay1;
    }

    /** UI pixels from the screen's GUI coordinates. */
    private double ui(double gui) {
        // Mouse positions arrive in GUI coordinates. Multiplying by the window's GUI scale and
        // dividing by ui.px brings them into the units the screen lays out in. Every mouse handler
        // converts through this first.
        return gui * Minecraft.getInstance().getWindow().getGuiScale() / ui.px;
    }

    /**
     * Read fresh from the client config on every call, so a slider's change shows on the next
     * frame.
     */
    private AtlasPainter.Look look() {
        return new AtlasPainter.Look(ClientConfig.ATLAS_BRIGHTNESS.get(), ClientConfig.ATLAS_CONTRAST.get(),
                ClientConfig.ATLAS_RELIEF.get(), ClientConfig.ATLAS_BLOCKY.get());
    }

    /* --- Drawing ------------------------------------------------------------------------- */

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // The chart covers everything; no blur or darkening of the world behind it.
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        Window win = Minecraft.getInstance().getWindow();
        // ui.begin gets the window's real pixel size, the GUI scale and the mouse, so the whole
        // layout below is in AtlasUi's own units.
        ui.begin(g, win.getWidth(), win.getHeight(), win.getGuiScale(), mouseX, mouseY);
        // join cannot block because isDone is checked first. A failed build surfaces as a runtime
        // exception, which is logged while tiles stays null, and the chart draws without tiles.
        if (tiles == null && building.isDone()) {
            try {
                tiles = building.join();
            } catch (RuntimeException e) {
                LOGGER.warn("Atlas: could not prepare the chart", e);
            }
        }
        // The map area is set before anything that converts coordinates, so the converters use
        // this frame's layout.
        ax0 = leftOpen ? LEFT_W : 0;
        ax1 = ui.width - (rightOpen ? RIGHT_W : 0);
        ay0 = 0;
        ay1 = ui.height;
        // First frame only: the initial view fits the painted region.
        if (zoom < 0) {
            setZoom(fit());
        }
        // With a dialog or the menu open the chart and its chrome only show; they take the input.
        ui.blocked = dialog != null || menu != null;
        chart();
        toolbar();
        if (leftOpen) {
            left();
        }
        if (rightOpen) {
            right();
        }
        folds();
        status();
        if (menu != null) {
            // The menu takes input unless a dialog is also open. The dialog, drawn last over a
            // dimming overlay, always takes it.
            ui.blocked = dialog != null;
            menu();
        }
        if (dialog != null) {
            ui.blocked = false;
            ui.fill(0, 0, ui.width, ui.height, AtlasUi.color("modal_overlay"));
            dialog.render(ui);
        }
        ui.end();
    }

    /** The map area: ground, tiles, oil, grid, drawings, border, names, marks, mates and the player. */
    private void chart() {
        AtlasPainter.Style style = ClientConfig.ATLAS_STYLE.get();
        // Everything on the chart is clipped to the map area, so pins and names do not spill onto
        // the panels.
        ui.clip((int) ax0, (int) ay0, (int) (ax1 - ax0), (int) (ay1 - ay0));
        ui.fill(ax0, ay0, ax1, ay1, 0xFF1A2129);
        // The map origin snapped to a screen pixel, so tiles meet without seams.
        double ox = Math.round(sx(cache.minX()) * ui.px) / (double) ui.px;
        double oy = Math.round(sy(cache.minZ()) * ui.px) / (double) ui.px;
        if (tiles != null) {
            // Tiles are drawn from the snapped origin of the whole grid, not of the painted
            // bounds.
            tiles.draw(ui, style, look(), ox, oy, zoom, ax0, ay0, ax1, ay1);
        }
        oil(ox, oy);
        if (ClientConfig.ATLAS_GRID.get()) {
            grid();
        }
        if (ClientConfig.ATLAS_DRAWINGS.get()) {
            drawings();
        }
        int edge = AtlasUi.withAlpha(AtlasUi.color("accent"), 0xA0);
        // The outline of the painted region, at its world size times zoom.
        ui.outline(sx(bounds[0]), sy(bounds[1]), (bounds[2] - bounds[0]) * zoom, (bounds[3] - bounds[1]) * zoom, edge);
        // Screen rectangles handed to labels.draw. The first covers the toolbar corner, 200 by 24
        // UI pixels.
        List<double[]> keep = new ArrayList<>();
        keep.add(new double[] {ax0, ay0, ax0 + 200, ay0 + 24});
        // Names need both the server's permission in the payload and the client toggle.
        if (payload.showNames() && ClientConfig.ATLAS_NAMES.get()) {
            for (AtlasLabels.Drawn d : labels.draw(ui, style, x -> sx(x), z -> sy(z), zoom, ax0, ay0, ax1, ay1, keep)) {
                // A hovered name gets its place's icon on a pin beside it and its subtitle.
                if (ui.hover(d.x0(), d.y0(), d.x1() - d.x0(), d.y1() - d.y0())) {
                    markers.draw(ui, d.x0() - 7, d.y1(), d.place().icon(), AtlasUi.color("accent"), false, 1.0);
                    if (!d.place().subtitle().isBlank()) {
                        ui.tooltip(d.place().subtitle());
                    }
                }
            }
        }
        if (ClientConfig.ATLAS_MARKS.get()) {
            for (long m : marks) {
                // A mark with no look draws as PLAIN. The +0.5 stands the pin on the centre of its
                // block. Only the mark under edit in an open marker dialog is highlighted, and not
                // while the menu is open.
                Appearance a = looks.getOrDefault(m, Appearance.PLAIN);
                markers.draw(ui, sx(MapMarksPayload.x(m) + 0.5), sy(MapMarksPayload.z(m) + 0.5), a.icon(), a.color(),
                        dialog instanceof MarkerDialog && menu == null && m == editing, 1.0);
            }
        }
        // Mates and then the player's arrow are drawn after the marks, so they sit on top.
        mates();
        LocalPlayer p = Minecraft.getInstance().player;
        if (p != null) {
            // The entity's yaw is in degrees; arrow takes radians.
            arrow(sx(p.getX()), sy(p.getZ()), Math.toRadians(p.getYRot()));
        }
        ui.unclip();
    }

    private void oil(double ox, double oy) {
        byte[] png = payload.oil();
        if (png == null || png.length == 0) {
            return;
        }
        // The overlay is loaded at most once per screen, on the first frame that needs it.
        if (oil == null && oilSize == 0) {
            oilSize = -1;
            try {
                NativeImage img = NativeImage.read(new ByteArrayInputStream(png));
                oilSize = img.getWidth();
                // One texture id per map id; removed releases it.
                oil = ModRegistries.id("world_map/atlas_oil_" + payload.mapId());
                Minecraft.getInstance().getTextureManager().register(oil, new DynamicTexture(img));
            } catch (Exception e) {
                LOGGER.warn("Atlas: unreadable oil overlay", e);
            }
        }
        if (oil == null) {
            return;
        }
        // The overlay covers the whole map grid.
        double k = cache.side() * zoom / oilSize;
        // Pending AtlasUi drawing is flushed and blending enabled before drawing straight through
        // GuiGraphics. Faces and the portrait follow the same order.
        ui.flush();
        RenderSystem.enableBlend();
        // The push and pop keep the translate and scale from reaching later drawing.
        ui.g.pose().pushPose();
        ui.g.pose().translate((float) ox, (float) oy, 0);
        // k turns texture pixels into UI pixels so the image spans cache.side() blocks. A
        // 512-pixel image of a 2048-block side at zoom 0.5 gives k = 2048 × 0.5 / 512 = 2.
        ui.g.pose().scale((float) k, (float) k, 1);
        ui.g.blit(oil, 0, 0, 0, 0, oilSize, oilSize, oilSize, oilSize);
        ui.g.pose().popPose();
    }

    /** Coordinate lines every power-of-two blocks, at least 48 UI pixels apart. */
    private void grid() {
        // The step starts at 64 blocks and doubles until lines are at least 48 pixels apart. At
        // zoom 0.2, 64 gives 12.8 pixels and 128 gives 25.6, so the step becomes 256, or 51.2
        // pixels.
        int step = 64;
        while (step * zoom < 48) {
            step *= 2;
        }
        int line = AtlasUi.withAlpha(AtlasUi.color("border"), 0x90);
        int ink = AtlasUi.color("text");
        // The first line is the step multiple at or left of the area's left edge. floorDiv rounds
        // down for negatives too, so -100 with step 64 starts at -128.
        for (int x = Math.floorDiv((int) wx(ax0), step) * step; sx(x) < ax1; x += step) {
            ui.fill(sx(x), ay0, sx(x) + 1, ay1, line);
            ui.textShadow(Integer.toString(x), sx(x) + 2, ay1 - 22, ink);
        }
        for (int z = Math.floorDiv((int) wz(ay0), step) * step; sy(z) < ay1; z += step) {
            ui.fill(ax0, sy(z), ax1, sy(z) + 1, line);
            ui.textShadow(Integer.toString(z), ax0 + 2, sy(z) + 2, ink);
        }
    }

    private void drawings() {
        for (float[] s : strokes) {
            segments(s, s.length);
        }
        // The stroke being drawn shows live; it is copied into an array each frame.
        if (stroke != null) {
            float[] s = new float[stroke.size()];
            for (int i = 0; i < s.length; i++) {
                s[i] = stroke.get(i);
            }
            segments(s, s.length);
        }
    }

    /** A polyline of world x, z pairs as quads two UI pixels wide. */
    private void segments(float[] s, int n) {
        // n counts floats, not points. Each pair is joined to the one before, so a stroke of fewer
        // than two points draws nothing.
        for (int i = 2; i + 1 < n; i += 2) {
            float x0 = (float) sx(s[i - 2]);
            float y0 = (float) sy(s[i - 1]);
            float x1 = (float) sx(s[i]);
            float y1 = (float) sy(s[i + 1]);
            // The 0.001 floor keeps two coincident points from dividing by zero.
            float len = (float) Math.max(1e-3, Math.hypot(x1 - x0, y1 - y0));
            // The unit normal, one UI pixel to each side, makes every segment a quad two pixels
            // wide.
            float nx = -(y1 - y0) / len;
            float ny = (x1 - x0) / len;
            ui.quad(x0 + nx, y0 + ny, x1 + nx, y1 + ny, x1 - nx, y1 - ny, x0 - nx, y0 - ny, INK);
        }
    }

    /** Mates in this world: their face in a square of the team colour, a wedge of it on the side they face. */
    private void mates() {
        TeamPayload team = ClientTeam.team();
        int edge = ClientTeam.colour(AtlasUi.color("accent"));
        for (TeamPayload.Mate m : team.mates()) {
            // Mates in other dimensions are skipped.
            if (m.where() != TeamPayload.OVERWORLD) {
                continue;
            }
            double x = sx(m.x() + 0.5);
            double y = sy(m.z() + 0.5);
            // Yaw 0 is south, down on the chart, as for the player's arrow.
            float fx = (float) -Math.sin(Math.toRadians(m.yaw()));
            float fy = (float) Math.cos(Math.toRadians(m.yaw()));
            // The wedge runs from a tip 12 pixels out along the facing to corners 4 pixels to
            // either side at 5 pixels out, with the base centre as the fourth point.
            ui.quad((float) x + fx * 12, (float) y + fy * 12, (float) x + fx * 5 - fy * 4, (float) y + fy * 5 + fx * 4,
                    (float) x + fx * 5, (float) y + fy * 5, (float) x + fx * 5 + fy * 4, (float) y + fy * 5 - fx * 4, edge);
            // A dark 12-pixel frame, then the team-coloured 10-pixel square, then the 8-pixel face
            // centred on it.
            ui.fill(x - 6, y - 6, x + 6, y + 6, 0xFF0B0E11);
            ui.fill(x - 5, y - 5, x + 5, y + 5, edge);
            ui.flush();
            RenderSystem.enableBlend();
            PlayerFaceRenderer.draw(ui.g, ClientTeam.skin(m.id()), (int) Math.round(x - 4), (int) Math.round(y - 4), 8);
            if (ui.hover(x - 6, y - 6, 12, 12)) {
                ui.tooltip(m.name());
            }
        }
    }

    /** The player: an arrow pointing where they look (yaw 0 is south, down on the chart). */
    private void arrow(double x, double y, double yaw) {
        // The same facing as for mates: yaw 0 gives (0, 1), down the screen, and a yaw of 90°
        // gives (-1, 0), to the left.
        float fx = (float) -Math.sin(yaw);
        float fy = (float) Math.cos(yaw);
        // The first pass draws a dark arrow 1.4 times larger as an outline; the light arrow is
        // drawn over it.
        for (int pass = 0; pass < 2; pass++) {
            float k = pass == 0 ? 1.4F : 1F;
            int c = pass == 0 ? 0xFF141414 : 0xFFF2F2F2;
            // The tip is 7 pixels ahead, the barbs 4 back and 5 to each side, with a notch 1.5
            // back between them.
            ui.quad((float) x + fx * 7 * k, (float) y + fy * 7 * k,
                    (float) x - fx * 4 * k - fy * 5 * k, (float) y - fy * 4 * k + fx * 5 * k,
                    (float) x - fx * 1.5F * k, (float) y - fy * 1.5F * k,
                    (float) x - fx * 4 * k + fy * 5 * k, (float) y - fy * 4 * k - fx * 5 * k, c);
        }
    }

    /** The tool row over the top left of the chart. */
    private void toolbar() {
        double x = ax0 + 6;
        double y = 6;
        ui.fill(x - 3, y - 3, x + 8 * 18 + 20, y + 19, AtlasUi.withAlpha(AtlasUi.color("panel"), 0xC0));
        Tool[] tools = Tool.values();
        // icons and tips are indexed like Tool.values(), so both arrays follow the enum's order.
        int[] icons = {AtlasIcons.MOVE, AtlasIcons.PENCIL, AtlasIcons.ERASER, AtlasIcons.PIN};
        String[] tips = {"Двигать карту", "Рисовать", "Стирать рисунки", "Поставить метку"};
        for (int i = 0; i < tools.length; i++) {
            if (ui.iconButton(icons[i], x, y, 16, 16, tool == tools[i], tips[i])) {
                tool = tools[i];
            }
            x += 18;
        }
        x += 6;
        if (ui.iconButton(AtlasIcons.UNDO, x, y, 16, 16, false, "Отменить штрих (Ctrl+Z)")) {
            undo();
        }
        if (ui.iconButton(AtlasIcons.TRASH, x + 18, y, 16, 16, false, "Стереть все рисунки")) {
            // This clears the shared list, so the map's drawings are also gone for later openings.
            strokes.clear();
            toast("Рисунки стёрты");
        }
        x += 42;
        if (ui.iconButton(AtlasIcons.TARGET, x, y, 16, 16, false, "К себе")) {
            LocalPlayer p = Minecraft.getInstance().player;
            if (p != null) {
                // Centres on the player without zooming out below one pixel per block.
                view(p.getX(), p.getZ(), Math.max(zoom, 1.0));
            }
        }
        if (ui.iconButton(AtlasIcons.PLUS, x + 18, y, 16, 16, false, "Приблизить")) {
            setZoom(zoom * 2);
        }
        if (ui.iconButton(AtlasIcons.MINUS, x + 36, y, 16, 16, false, "Отдалить")) {
            setZoom(zoom / 2);
        }
        if (ui.iconButton(AtlasIcons.GEAR, x + 54, y, 16, 16, false, "Оформление")) {
            open(new SettingsDialog(this));
        }
    }

    private void undo() {
        // Only finished strokes are undone; a stroke still being drawn is untouched.
        if (!strokes.isEmpty()) {
            strokes.removeLast();
        }
    }

    /** The left panel: the player's portrait, where they are, the discovery and the team. */
    private void left() {
        // Side 0 selects the left panel's background; right() passes 1.
        int side = 0;
        backgrounds.draw(ui, side, 0, 0, LEFT_W, ui.height, ClientConfig.ATLAS_PANEL_LEFT.get(),
                ClientConfig.ATLAS_PANEL_LEFT_FILE.get(), AtlasUi.color("panel"), ClientConfig.ATLAS_PANEL_LEFT_OPACITY.get());
        ui.fill(LEFT_W - 1, 0, LEFT_W, ui.height, AtlasUi.color("border"));
        ui.claim(0, 0, LEFT_W, ui.height);
        double x = 10;
        double w = LEFT_W - 20;
        double y = 10;
        portrait(ui, x, y, w, 96, ClientConfig.ATLAS_PORTRAIT_BACKDROP.get(), AtlasUi.color("portrait_top"),
                AtlasUi.color("portrait_bottom"), ClientConfig.ATLAS_PORTRAIT_YAW.get(), ClientConfig.ATLAS_PORTRAIT_PITCH.get());
        ui.outline(x, y, w, 96, AtlasUi.color("border"));
        y += 102;
        LocalPlayer p = Minecraft.getInstance().player;
        if (p != null) {
            ui.text(ui.fit(p.getName().getString(), w), x, y, AtlasUi.color("accent"));
            ui.text("X " + p.getBlockX() + "  Z " + p.getBlockZ(), x, y + 11, AtlasUi.color("text_dim"));
            y += 26;
        }
        int[] pr = payload.progress();
        // progress holds a found and a total count for islands, continents and seas, six ints in
        // all. With fewer ints, or with discovery off, the section is hidden.
        if (payload.discovery() && pr != null && pr.length >= 6) {
            ui.header("Найдено", x, y, w);
            String[] kinds = {"Острова", "Материки", "Моря"};
            for (int i = 0; i < 3; i++) {
                // A negative total shows as "??" rather than a number.
                String total = pr[i * 2 + 1] < 0 ? "??" : Integer.toString(pr[i * 2 + 1]);
                ui.text(kinds[i] + "  " + pr[i * 2] + " / " + total, x, y + 12 + i * 11, AtlasUi.color("text"));
            }
            y += 50;
        }
        TeamPayload team = ClientTeam.team();
        if (team.available() && !team.name().isEmpty()) {
            ui.header(ui.fit(team.name(), w - 20), x, y, w);
            y += 12;
            for (TeamPayload.Mate m : team.mates()) {
                // Rows stop once the next one would run off the bottom; the team list does not
                // scroll.
                if (y > ui.height - 14) {
                    break;
                }
                ui.flush();
                RenderSystem.enableBlend();
                PlayerFaceRenderer.draw(ui.g, ClientTeam.skin(m.id()), (int) x, (int) y, 8);
                // The distance text needs the local player and stays empty without one.
                String where = p == null ? "" : ClientTeam.where(m, p.getX(), p.getZ());
                ui.text(ui.fit(m.name(), w - 70), x + 12, y, m.online() ? AtlasUi.color("text") : AtlasUi.color("text_dim"));
                ui.textRight(where, x + w, y, AtlasUi.color("text_dim"));
                // Clicking a mate who is in the overworld centres the chart on them, at no less
                // than one pixel per block.
                if (m.where() == TeamPayload.OVERWORLD && ui.click(x, y - 1, w, 10)) {
                    view(m.x(), m.z(), Math.max(zoom, 1.0));
                }
                y += 12;
            }
        }
    }

    /** The right panel: the style and layers of the chart, its look, and the list of marks. */
    private void right() {
        double x0 = ui.width - RIGHT_W;
        backgrounds.draw(ui, 1, x0, 0, RIGHT_W, ui.height, ClientConfig.ATLAS_PANEL_RIGHT.get(),
                ClientConfig.ATLAS_PANEL_RIGHT_FILE.get(), AtlasUi.color("panel"), ClientConfig.ATLAS_PANEL_RIGHT_OPACITY.get());
        ui.fill(x0, 0, x0 + 1, ui.height, AtlasUi.color("border"));
        ui.claim(x0, 0, RIGHT_W, ui.height);
        double x = x0 + 10;
        double w = RIGHT_W - 20;
        double y = 10;
        ui.icon(AtlasIcons.LAYERS, x, y - 1, AtlasUi.color("accent"));
        ui.header("Стиль", x + 13, y, w - 13);
        AtlasPainter.Style style = ClientConfig.ATLAS_STYLE.get();
        for (int i = 0; i < STYLES.length; i++) {
            // i % 2 picks the column and i / 2 the row, each button just under half the panel
            // width.
            if (ui.button(STYLES[i], x + (i % 2) * (w / 2 + 1), y + 12 + (i / 2) * 18, w / 2 - 1, 16,
                    style.ordinal() == i ? AtlasUi.Kind.SELECTED : AtlasUi.Kind.NORMAL)) {
                ClientConfig.ATLAS_STYLE.set(AtlasPainter.Style.values()[i]);
            }
        }
        y += 52;
        ui.icon(AtlasIcons.EYE, x, y - 1, AtlasUi.color("accent"));
        ui.header("Показывать", x + 13, y, w - 13);
        toggle(ClientConfig.ATLAS_NAMES, "Названия", x, y + 12, w);
        toggle(ClientConfig.ATLAS_MARKS, "Метки", x, y + 26, w);
        toggle(ClientConfig.ATLAS_DRAWINGS, "Рисунки", x, y + 40, w);
        toggle(ClientConfig.ATLAS_GRID, "Сетка", x, y + 54, w);
        // The blocky toggle is not offered for the parchment style.
        if (style != AtlasPainter.Style.PARCHMENT) {
            toggle(ClientConfig.ATLAS_BLOCKY, "Кубическая", x, y + 68, w);
        }
        y += 86;
        ui.icon(AtlasIcons.SUN, x, y - 1, AtlasUi.color("accent"));
        ui.header("Вид", x + 13, y, w - 13);
        slide(ClientConfig.ATLAS_BRIGHTNESS, "br", "Яркость", x, y + 12, w, 0.5, 1.5);
        slide(ClientConfig.ATLAS_CONTRAST, "co", "Контраст", x, y + 36, w, 0.5, 1.5);
        slide(ClientConfig.ATLAS_RELIEF, "re", "Рельеф", x, y + 60, w, 0.0, 2.0);
        y += 88;
        ui.icon(AtlasIcons.PIN, x, y - 1, AtlasUi.color("accent"));
        ui.header("Метки " + marks.length + " / " + payload.maxMarks(), x + 13, y, w - 13);
        y += 12;
        // Rows of 14 pixels fit below the header with a 6-pixel margin; 200 pixels of room give
        // (200 − 6) / 14, or 13 rows.
        int rows = (int) Math.max(0, (ui.height - y - 6) / 14);
        // The clamp keeps the last page full. When every mark fits, marks.length − rows is
        // negative and the scroll becomes 0.
        listScroll = Math.max(0, Math.min(listScroll, marks.length - rows));
        for (int i = listScroll; i < marks.length && i < listScroll + rows; i++) {
            long m = marks[i];
            Appearance a = looks.getOrDefault(m, Appearance.PLAIN);
            // Unnamed marks are listed by their block coordinates.
            String name = a.name().isBlank() ? MapMarksPayload.x(m) + ", " + MapMarksPayload.z(m) : a.name();
            boolean hot = ui.hover(x, y, w - 16, 13);
            if (hot) {
                ui.fill(x, y, x + w - 16, y + 13, AtlasUi.color("button_hover"));
            }
            ui.fill(x + 2, y + 3, x + 9, y + 10, a.color());
            ui.text(ui.fit(name, w - 30), x + 13, y + 3, AtlasUi.color("text"));
            // The row's click area stops 16 pixels short, leaving the pencil button its own area,
            // so an edit does not also move the view.
            if (ui.click(x, y, w - 16, 13)) {
                view(MapMarksPayload.x(m), MapMarksPayload.z(m), Math.max(zoom, 1.0));
            }
            if (ui.iconButton(AtlasIcons.PENCIL, x + w - 14, y, 14, 13, false, "Изменить")) {
                edit(m);
            }
            y += 14;
        }
    }

    private void toggle(net.neoforged.neoforge.common.ModConfigSpec.BooleanValue value, String label, double x,
            double y, double w) {
        // The value is written only on a change, not every frame; the config is saved when the
        // screen closes.
        boolean now = ui.toggle(label, x, y, w, value.get());
        if (now != value.get()) {
            value.set(now);
        }
    }

    private void slide(net.neoforged.neoforge.common.ModConfigSpec.DoubleValue value, String id, String label, double x,
            double y, double w, double min, double max) {
        // The slider moves in steps of 0.05 and shows two decimals; as with the toggles, only a
        // changed value is written.
        double now = ui.slider(id, label, x, y, w, value.get(), min, max, 0.05, "%.2f");
        if (now != value.get()) {
            value.set(now);
        }
    }

    /** The tabs that fold and unfold the panels. */
    private void folds() {
        double y = ui.height / 2.0 - 10;
        // The tabs sit on the inner edges of the map area, so they move with the panels.
        if (ui.iconButton(leftOpen ? AtlasIcons.LEFT : AtlasIcons.RIGHT, ax0, y, 12, 20, false,
                leftOpen ? "Свернуть панель" : "Развернуть панель")) {
            leftOpen = !leftOpen;
        }
        if (ui.iconButton(rightOpen ? AtlasIcons.RIGHT : AtlasIcons.LEFT, ax1 - 12, y, 12, 20, false,
                rightOpen ? "Свернуть панель" : "Развернуть панель")) {
            rightOpen = !rightOpen;
        }
    }

    /** The cursor's world position and the scale under the chart; the toast over it. */
    private void status() {
        double y = ay1 - 12;
        // Below one pixel per block the scale reads blocks per pixel, rounded and at least 1, so
        // zoom 0.3 shows 3. Above 1 the next branch shows pixels per block instead.
        String line = String.format(Locale.ROOT, "%d бл. на точку", Math.max(1, Math.round(1 / zoom)));
        if (zoom > 1) {
            line = String.format(Locale.ROOT, "%.0f точек на блок", zoom);
        }
        if (inMap(ui.mx, ui.my)) {
            // Floor rather than truncation, so a cursor at x −0.5 reads as block −1.
            line = "X " + (int) Math.floor(wx(ui.mx)) + "  Z " + (int) Math.floor(wz(ui.my)) + "   " + line;
        }
        ui.fill(ax0 + (ax1 - ax0) / 2 - ui.font.width(line) / 2.0 - 4, y - 2,
                ax0 + (ax1 - ax0) / 2 + ui.font.width(line) / 2.0 + 4, y + 10, 0xA0000000);
        ui.textCentered(line, ax0 + (ax1 - ax0) / 2, y, AtlasUi.color("text"));
        // The toast goes away on time alone; nothing clears the text.
        if (!toast.isEmpty() && Util.getMillis() - toastAt < 2500) {
            double w = ui.font.width(toast) + 16;
            double x = ax0 + (ax1 - ax0 - w) / 2;
            ui.bevel(x, 30, w, 18, AtlasUi.color("dialog"), AtlasUi.color("accent"));
            ui.textCentered(toast, x + w / 2, 35, AtlasUi.color("text"));
        }
    }

    /** The context menu of a point of the chart. */
    private void menu() {
        double x = menu[0];
        double y = menu[1];
        // Entries 2 and 3 hold the world point of the right click; flooring gives its block.
        int bx = (int) Math.floor(menu[2]);
        int bz = (int) Math.floor(menu[3]);
        // The pin test uses the block's centre, the point where pins are drawn.
        long mark = markAt(sx(bx + 0.5), sy(bz + 0.5));
        boolean op = payload.canTeleport();
        // Three fixed items, plus teleport when the payload allows it.
        int items = 3 + (op ? 1 : 0);
        // Room for the icons left of the centred labels.
        double w = 166;
        // The window is moved so it stays inside the right and bottom edges of the screen.
        x = Math.min(x, ui.width - w - 2);
        y = Math.min(y, ui.height - items * 18 - 20);
        ui.window(x, y, w, items * 18 + 16, bx + ", " + bz);
        // Saved so the next click can tell whether it landed on the menu.
        menuBox = new double[] {x, y, x + w, y + items * 18 + 16};
        double iy = y + 14;
        boolean hasMark = mark != Long.MIN_VALUE;
        if (ui.button(hasMark ? "Изменить метку" : "Поставить метку", x + 4, iy, w - 8, 16, AtlasUi.Kind.NORMAL)) {
            menu = null;
            if (hasMark) {
                edit(mark);
            } else {
                addMark(bx, bz);
            }
            // Each action closes the menu and returns at once, so the later buttons are not drawn
            // or tested in that frame.
            return;
        }
        boolean copy = ui.button("Копировать координаты", x + 4, iy + 18, w - 8, 16, AtlasUi.Kind.NORMAL);
        ui.icon(AtlasIcons.COPY, x + 8, iy + 21.5, AtlasUi.color("text"));
        if (copy) {
            // Copied as "x ~ z", with ~ for the current height as in commands.
            Minecraft.getInstance().keyboardHandler.setClipboard(bx + " ~ " + bz);
            toast("Координаты скопированы");
            menu = null;
            return;
        }
        boolean share = ui.button("Отправить в чат", x + 4, iy + 36, w - 8, 16, AtlasUi.Kind.NORMAL);
        ui.icon(AtlasIcons.SHARE, x + 8, iy + 39.5, AtlasUi.color("text"));
        if (share) {
            LocalPlayer p = Minecraft.getInstance().player;
            if (p != null) {
                p.connection.sendChat("X " + bx + ", Z " + bz);
            }
            menu = null;
            return;
        }
        if (op && ui.button("Телепорт сюда", x + 4, iy + 54, w - 8, 16, AtlasUi.Kind.PRIMARY)) {
            LocalPlayer p = Minecraft.getInstance().player;
            if (p != null) {
                // Onto the highest block of the column.
                p.connection.sendCommand("spreadplayers " + bx + " " + bz + " 0 1 false @s");
            }
            // The atlas closes after a teleport whether or not the command could be sent.
            onClose();
        }
    }

    private void addMark(int x, int z) {
        // The limit is checked here only to warn early. The local list is not changed; it changes
        // only through setMarks.
        if (marks.length >= payload.maxMarks()) {
            toast("Больше меток нельзя: " + payload.maxMarks());
            return;
        }
        // The empty array fills the varargs for further payloads.
        PacketDistributor.sendToServer(new MapMarkPayload(true, x, z), new CustomPacketPayload[0]);
    }

    private void edit(long mark) {
        // editing is set before the dialog opens, so chart() can highlight that pin.
        editing = mark;
        open(new MarkerDialog(this, mark, looks.getOrDefault(mark, Appearance.PLAIN)));
    }

    /** The mark whose pin is under the point, or Long.MIN_VALUE. */
    private long markAt(double x, double y) {
        // Hidden marks cannot be hit, so a click falls through to the tool.
        if (!ClientConfig.ATLAS_MARKS.get()) {
            return Long.MIN_VALUE;
        }
        // The pin stands on its point: its head is about 21 pixels over it.
        for (int i = marks.length - 1; i >= 0; i--) {
            // The search runs from the last mark, the one drawn on top, so overlapping pins
            // resolve to the visible one.
            double px = sx(MapMarksPayload.x(marks[i]) + 0.5);
            double py = sy(MapMarksPayload.z(marks[i]) + 0.5);
            // The hit box is 14 pixels wide and runs from one pixel below the point to two pixels
            // above the pin's height.
            if (Math.abs(x - px) <= 7 && y <= py + 1 && y >= py - AtlasMarkers.H - 2) {
                return marks[i];
            }
        }
        return Long.MIN_VALUE;
    }

    /**
     * The player model over a backdrop: a gradient from the top to the bottom colour, the top
     * colour alone, or a grid of the top colour on the bottom one.
     */
    static void portrait(AtlasUi ui, double x, double y, double w, double h, ClientConfig.PortraitBackdrop pattern,
            int top, int bottom, double yaw, double pitch) {
        // GRID draws lines of the top colour every 8 pixels from the top-left corner, over the
        // bottom colour.
        switch (pattern) {
            case GRADIENT -> ui.gradient(x, y, x + w, y + h, top, bottom);
            case SOLID -> ui.fill(x, y, x + w, y + h, top);
            case GRID -> {
                ui.fill(x, y, x + w, y + h, bottom);
                for (double gx = x + 8; gx < x + w; gx += 8) {
                    ui.fill(gx, y, gx + 1, y + h, top);
                }
                for (double gy = y + 8; gy < y + h; gy += 8) {
                    ui.fill(x, gy, x + w, gy + 1, top);
                }
            }
        }
        LocalPlayer p = Minecraft.getInstance().player;
        if (p == null) {
            return;
        }
        ui.flush();
        ui.clip((int) x, (int) y, (int) w, (int) h);
        // The model turned by the yaw and tilted by the pitch, its own turn put back afterwards.
        float body = p.yBodyRot;
        float yRot = p.getYRot();
        float xRot = p.getXRot();
        float head = p.yHeadRot;
        float headO = p.yHeadRotO;
        // Body, head and previous head yaw are all set to the same value, so the head neither
        // turns against the body nor interpolates from its old angle.
        p.yBodyRot = 180F + (float) yaw;
        p.setYRot(180F + (float) yaw);
        p.setXRot((float) -pitch);
        p.yHeadRot = p.getYRot();
        p.yHeadRotO = p.getYRot();
        // A half turn about Z sets the model's pose, and the pitch tilt is applied to it and also
        // passed on as the camera orientation.
        Quaternionf pose = new Quaternionf().rotateZ((float) Math.PI);
        Quaternionf camera = new Quaternionf().rotateX((float) Math.toRadians(pitch));
        pose.mul(camera);
        InventoryScreen.renderEntityInInventory(ui.g, (float) (x + w / 2), (float) (y + h * 0.93), (float) (h * 0.42),
                new Vector3f(), pose, camera, p);
        // Every saved angle is restored, so the real player's rotation is unchanged once the
        // portrait is drawn.
        p.yBodyRot = body;
        p.setYRot(yRot);
        p.setXRot(xRot);
        p.yHeadRot = head;
        p.yHeadRotO = headO;
        ui.unclip();
    }

    /* --- Input --------------------------------------------------------------------------- */

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        double x = ui(mouseX);
        double y = ui(mouseY);
        // A click outside the menu is used up only to close it; a dialog open over the menu takes
        // precedence.
        if (menu != null && dialog == null
                && !(x >= menuBox[0] && y >= menuBox[1] && x < menuBox[2] && y < menuBox[3])) {
            // A click beside the menu only closes it.
            menu = null;
            return true;
        }
        // ui.pressed records left presses before any routing, for whichever buttons are drawn
        // next.
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            ui.pressed(x, y);
        }
        // An open dialog takes every click.
        if (dialog != null) {
            dialog.pressed(x, y, button);
            return true;
        }
        // With the menu open, a click inside it is left to the menu's buttons.
        if (menu != null) {
            return true;
        }
        // Clicks on panels and the toolbar, or outside the map area, go no further.
        if (ui.onWidget(x, y) || !inMap(x, y)) {
            return true;
        }
        double bx = wx(x);
        double bz = wz(y);
        if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
            menu = new double[] {x, y, bx, bz};
            return true;
        }
        // The middle or any other button pans, whatever the tool.
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            pan = new double[] {x, y, cx, cz};
            return true;
        }
        long mark = markAt(x, y);
        switch (tool) {
            // With the move tool, a click on a pin edits it instead of panning.
            case MOVE -> {
                if (mark != Long.MIN_VALUE) {
                    edit(mark);
                } else {
                    pan = new double[] {x, y, cx, cz};
                }
            }
            case PENCIL -> {
                // The stroke starts at the clicked point; mouseDragged appends more.
                stroke = new ArrayList<>(List.of((float) bx, (float) bz));
            }
            case ERASER -> erase(bx, bz);
            case PIN -> {
                if (mark != Long.MIN_VALUE) {
                    edit(mark);
                } else {
                    // New marks go on the floored block, the same block the menu offers.
                    addMark((int) Math.floor(bx), (int) Math.floor(bz));
                }
            }
        }
        return true;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        double x = ui(mouseX);
        double y = ui(mouseY);
        if (pan != null) {
            // The point under the first press stays under the cursor: a drag of 100 UI pixels to
            // the right at zoom 2 moves the centre 50 blocks to the left.
            cx = pan[2] - (x - pan[0]) / zoom;
            cz = pan[3] - (y - pan[1]) / zoom;
            // The centre is re-clamped to the painted region at an unchanged zoom.
            setZoom(zoom);
        } else if (stroke != null) {
            float bx = (float) wx(x);
            float bz = (float) wz(y);
            // A new point only once the pen has moved two UI pixels.
            float lx = stroke.get(stroke.size() - 2);
            float lz = stroke.get(stroke.size() - 1);
            // The world distance times zoom gives UI pixels, so at zoom 0.5 the pen must move 4
            // blocks.
            if (Math.hypot(bx - lx, bz - lz) * zoom >= 2) {
                stroke.add(bx);
                stroke.add(bz);
            }
        } else if (tool == Tool.ERASER && dialog == null && inMap(x, y)) {
            erase(wx(x), wz(y));
        }
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Any button's release ends a pan and finishes a stroke.
        ui.released();
        pan = null;
        if (stroke != null) {
            // A stroke needs two points, or four floats, so a single pencil click leaves nothing.
            if (stroke.size() >= 4) {
                float[] s = new float[stroke.size()];
                for (int i = 0; i < s.length; i++) {
                    s[i] = stroke.get(i);
                }
                strokes.add(s);
            }
            stroke = null;
        }
        return true;
    }

    /** Removes the strokes passing within six UI pixels of the point. */
    private void erase(double x, double z) {
        // Six pixels converted to blocks, so at zoom 2 the reach is 3 blocks. Only the stored
        // points are tested, not the lines between them.
        double reach = 6 / zoom;
        // Whole strokes are removed, never parts of one.
        strokes.removeIf(s -> {
            for (int i = 0; i + 1 < s.length; i += 2) {
                if (Math.hypot(s[i] - x, s[i + 1] - z) <= reach) {
                    return true;
                }
            }
            return false;
        });
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        double x = ui(mouseX);
        double y = ui(mouseY);
        if (dialog != null) {
            dialog.scrolled(x, y, scrollY);
            return true;
        }
        // Over the right panel, each notch moves the list one row, up for a positive scrollY;
        // right() clamps the result.
        if (rightOpen && x >= ui.width - RIGHT_W) {
            listScroll -= (int) Math.signum(scrollY);
            return true;
        }
        if (!inMap(x, y) || scrollY == 0) {
            return true;
        }
        // Zooms about the cursor: the block under it stays under it.
        double bx = wx(x);
        double bz = wz(y);
        // Steps of 1.25 in and 0.8 out undo each other exactly.
        setZoom(zoom * (scrollY > 0 ? 1.25 : 0.8));
        // The centre is solved from the saved block at the already clamped zoom; the second
        // setZoom then keeps that centre inside the region.
        cx = bx - (x - (ax0 + ax1) / 2) / zoom;
        cz = bz - (y - (ay0 + ay1) / 2) / zoom;
        setZoom(zoom);
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (dialog != null) {
            // A dialog takes every key. Escape is reported as handled, so it cannot close the
            // atlas under the dialog.
            return dialog.keyPressed(key, scan, mods) || key == GLFW.GLFW_KEY_ESCAPE;
        }
        if (menu != null && key == GLFW.GLFW_KEY_ESCAPE) {
            menu = null;
            return true;
        }
        // Ctrl+Z undoes the last stroke whenever no dialog is open.
        if (key == GLFW.GLFW_KEY_Z && (mods & GLFW.GLFW_MOD_CONTROL) != 0) {
            undo();
            return true;
        }
        // The map key closes the map as it opened it.
        if (ClientMap.KEY.matches(key, scan)) {
            onClose();
            return true;
        }
        // Other keys, Escape among them, go to Screen, which closes the atlas on Escape.
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public boolean charTyped(char c, int mods) {
        // Typed characters matter only to a dialog.
        return dialog != null && dialog.charTyped(c, mods);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running behind the atlas, so the player's and mates' positions stay
        // current.
        return false;
    }

    @Override
    public void removed() {
        // The dialog is told first, so it can tidy up before the screen drops it.
        if (dialog != null) {
            dialog.removed();
            dialog = null;
        }
        // The chart's own settings are written once, when it closes.
        ClientConfig.SPEC.save();
        if (tiles != null) {
            tiles.close();
        } else {
            // Tiles that were never picked up are closed whenever the build completes.
            building.thenAccept(AtlasTiles::close);
        }
        labels.close();
        markers.close();
        backgrounds.close();
        if (oil != null) {
            // The overlay texture registered by oil() is released under the same id.
            Minecraft.getInstance().getTextureManager().release(oil);
        }
    }

    /* --- DevShot ------------------------------------------------------------------------- */

    /** Every tile of the view is in. */
    boolean ready() {
        // True only once tiles exist, match the current style and look, and report that they have
        // settled.
        return tiles != null && tiles.ready(ClientConfig.ATLAS_STYLE.get(), look()) && tiles.settled();
    }

    String devState() {
        return String.format(Locale.ROOT, "zoom %.3f at %.0f, %.0f, tiles %s", zoom, cx, cz,
                tiles == null ? "being prepared" : tiles.state());
    }

    void devStyle(int style) {
        ClientConfig.ATLAS_STYLE.set(AtlasPainter.Style.values()[style]);
    }

    void devPanels(boolean left, boolean right) {
        leftOpen = left;
        rightOpen = right;
    }

    /** A wavy stroke through the middle of the view. */
    void devStroke() {
        // The stroke spans 60% of the view's width, centred: 21 points from cx − w to cx + w, on a
        // sine wave of amplitude 0.15 w.
        double w = (ax1 - ax0) / zoom * 0.3;
        float[] s = new float[42];
        for (int i = 0; i <= 20; i++) {
            s[i * 2] = (float) (cx - w + w * i / 10);
            s[i * 2 + 1] = (float) (cz + Math.sin(i * 0.6) * w * 0.15);
        }
        strokes.add(s);
    }

    void devMenu() {
        // Opens the menu at the middle of the map area for the point at the view's centre.
        menu = new double[] {(ax0 + ax1) / 2, (ay0 + ay1) / 2, cx, cz};
    }

    void devClose() {
        if (dialog != null) {
            dialog.close();
        }
        menu = null;
    }

    void devMarkerEditor() {
        // Does nothing when there are no marks.
        if (marks.length > 0) {
            edit(marks[0]);
        }
    }

    void devPortraitEditor() {
        open(new SettingsDialog(this));
    }

    void devSettingsTab(int tab) {
        // Ignored unless the open dialog is the settings one.
        if (dialog instanceof SettingsDialog s) {
            s.devTab(tab);
        }
    }

    /** Centres the chart on the point at the zoom, in UI pixels per block. */
    void view(double x, double z, double zoom) {
        // setZoom runs after the centre is set and clamps both, so near the region's edge the
        // point may end up off centre.
        cx = x;
        cz = z;
        setZoom(zoom);
    }

    double devFitPpb() {
        return fit();
    }
}
