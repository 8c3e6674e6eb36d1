package fun.zalvelio.continents.mc.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fun.zalvelio.continents.mc.ClientConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;

/**
 * The atlas toolkit: pixel-scaled drawing, per-frame hit testing, clipping, icons and
 * widgets.
 *
 * <p>Hit testing works in scaled UI pixels. {@link #begin} starts a frame, scales the
 * pose and converts the cursor into that space; {@link #end} draws the pending tooltip,
 * restores the pose and keeps the rectangles claimed this frame for {@link #onWidget}.
 * {@link #beginHud} starts the same kind of frame as a HUD overlay, where
 * {@link #blocked} is set so no hover or click ever registers.
 */
final class AtlasUi {
    int px = 2;
    int width;
    int height;
    double mx;
    double my;

    GuiGraphics g;
    final Font font = Minecraft.getInstance().font;

    private boolean down;
    private boolean press;
    private double pressX;
    private double pressY;
    @Nullable String active; // id of the dragged slider, so the drag survives the cursor
    private List<float[]> rects = new ArrayList<>();
    private List<float[]> lastRects = new ArrayList<>();
    @Nullable private String tooltip;
    // When set, hover and click never register (the HUD frame).
    boolean blocked;
    // Stack of clip rectangles so that nesting one scissor inside the other is possible.
    private final Deque<int[]> clips = new ArrayDeque<>();

    /**
     * The screen pixels per UI pixel for this frame: the configured scale if set,
     * otherwise derived from the GUI scale, reduced until the window is at least
     * 560 UI pixels wide.
     */
    static int pixels(double guiScale, int windowWidth) {
        int configured = ClientConfig.ATLAS_UI_SCALE.get();
        int k = configured > 0 ? configured : guiScale <= 2
                ? (int) Math.round(guiScale)
                : (int) Math.round(guiScale) - 1;
        // The width rule applies to a configured scale too. Example: guiScale 4 and window width
        // 1000 give k = 3, then 1000 / 3 = 333 < 560 drops it to 2, and 500 < 560 drops it to 1.
        while (k > 1 && windowWidth / k < 560) {
            k--;
        }
        return Math.max(1, k);
    }

    /** Starts the frame and switches the chrome into a freshly chosen pixel space. */
    void begin(GuiGraphics graphics, int windowWidth, int windowHeight, double guiScale, double guiMouseX,
               double guiMouseY) {
        g = graphics;
        px = pixels(guiScale, windowWidth);
        width = windowWidth / px; // coordinates are in UI pixels
        height = windowHeight / px;
        // GUI coordinates times guiScale give window pixels, and dividing by px gives UI pixels.
        mx = guiMouseX * guiScale / px;
        my = guiMouseY * guiScale / px;
        tooltip = null;
        blocked = false;
        // The pose already works in GUI units, so scaling by px / guiScale makes one unit one UI
        // pixel. Example: guiScale 3 and px 2 give k = 2/3.
        float k = (float) (px / guiScale);
        g.pose().pushPose();
        g.pose().scale(k, k, 1f);
    }

    /**
     * Starts a HUD overlay frame at the rounded GUI scale. The cursor is placed off-area
     * and hit testing is blocked.
     */
    void beginHud(GuiGraphics graphics, int windowWidth, int windowHeight, double guiScale) {
        g = graphics;
        px = Math.max(1, (int) Math.round(guiScale));
        width = windowWidth / px;
        height = windowHeight / px;
        // Off-area: a negative mouse cannot land on a button.
        my = mx = -1;
        tooltip = null;
        blocked = true;
        float k = (float) (px / guiScale);
        g.pose().pushPose();
        g.pose().scale(k, k, 1f);
    }

    /** Draws a tooltip on top of everything and rolls the pose back. */
    void end() {
        if (tooltip != null) {
            drawTooltip(tooltip);
        }
        g.pose().popPose();
        // Input arrives between frames, so onWidget must test the rectangles the finished frame
        // claimed, not the half-built list.
        lastRects = rects;
        rects = new ArrayList<>();
        // A press that no widget took is dropped here and never fires in a later frame.
        press = false;
    }

    /** Registers a press at the given UI position, to be taken by the next widget hit. */
    void pressed(double x, double y) {
        down = true;
        press = true;
        pressX = x;
        pressY = y;
    }

    /** Registers a release and ends any slider drag. */
    void released() {
        down = false;
        active = null;
    }

    /** Whether the mouse button is held. */
    boolean isDown() {
        return down;
    }

    /** Whether the last frame claimed a widget rectangle at this position. */
    boolean onWidget(double x, double y) {
        for (float[] r : lastRects) {
            if (x >= r[0] && y >= r[1] && x < r[2] && y < r[3])
                return true;
        }
        return false;
    }

    /** Claims a rectangle in the chrome for the hit test of the next frame. */
    void claim(double x, double y, double w, double h) {
        rects.add(new float[] { (float) x, (float) y, (float) (x + w), (float) (y + h) });
    }

    /** Whether the cursor is inside the rectangle and the visible part of the current clip. */
    boolean hover(double x, double y, double w, double h) {
        return !blocked && mx >= x && my >= y && mx < x + w && my < y + h && inClip(mx, my);
    }

    /** Whether this frame's pending press landed on the rectangle; the press is then consumed. */
    boolean click(double x, double y, double w, double h) {
        // The rectangle is claimed even when blocked or missed, so onWidget still sees the widget.
        claim(x, y, w, h);
        if (!blocked && press && pressX >= x && pressY >= y && pressX < x + w && pressY < y + h && inClip(pressX,
                pressY)) {
            press = false; // consumed, so only one widget takes it
            return true;
        }
        return false;
    }

    void tooltip(String text) {
        tooltip = text;
    }

    /// Clipping ///

    /** Limits drawing and hit testing until the matching {@link #unclip}. */
    void clip(int x, int y, int w, int h) {
        int[] r = { x, y, x + w, y + h };
        // A nested clip is intersected with its parent so it can never widen the visible area. The
        // result may be empty, with right below left.
        int[] top = clips.peek();
        if (top != null) {
            r = new int[] {
                    Math.max(r[0], top[0]), Math.max(r[1], top[1]),
                    Math.min(r[2], top[2]), Math.min(r[3], top[3]) };
        }
        clips.push(r);
        apply(r);
    }

    void unclip() {
        // Each clip must be paired with exactly one unclip. Popping an empty stack throws.
        clips.pop();
        int[] top = clips.peek();
        if (top == null) {
            // Flushing before the scissor goes off keeps the queued geometry clipped.
            g.flush(); // the pending batch is still drawn under the scissor
            RenderSystem.disableScissor();
        } else
            apply(top);
    }

    private void apply(int[] r) {
        // Flushing first makes already queued geometry keep the previous scissor.
        g.flush();
        // The scissor works in window pixels with the origin at the bottom left.
        int windowHeight = Minecraft.getInstance().getWindow().getHeight();
        // The scissor origin is bottom left. Example: window height 1080, px 2 and bottom edge 100
        // give y = 1080 - 200 = 880. Empty intersections are clamped to zero size.
        RenderSystem.enableScissor(r[0] * px, windowHeight - r[3] * px,
                Math.max(0, (r[2] - r[0]) * px), Math.max(0, (r[3] - r[1]) * px));
    }

    /** Whether the point is in the visible part of the current clip. */
    private boolean inClip(double x, double y) {
        int[] r = clips.peek();
        // An empty intersection never contains a point, so nothing under it can be hovered or
        // clicked.
        return r == null || (x >= r[0] && y >= r[1] && x < r[2] && y < r[3]);
    }

    /// Paint ///

    private static final Map<String, Integer> COLOURS = new HashMap<>();

    /** Colour overrides, consulted before the configuration when set. */
    @Nullable static Map<String, Integer> draft;

    /** Colour for a colour key, from the overrides or else the cached configuration. */
    static int color(String key) {
        // Overrides are never cached, so edits to draft show on the next read. Only configuration
        // values are cached.
        if (draft != null) {
            Integer d = draft.get(key);
            if (d != null)
                return d;
        }
        return COLOURS.computeIfAbsent(key, ClientConfig::atlasColor).intValue();
    }

    /** Forgets the cached colours; the next read takes the value from config. */
    static void reloadColours() {
        COLOURS.clear();
    }

    /** Draws out the pending batch. */
    void flush() {
        g.flush();
    }

    void fill(double x0, double y0, double x1, double y1, int c) {
        fillF((float) x0, (float) y0, (float) x1, (float) y1, c);
    }

    void fillF(float x0, float y0, float x1, float y1, int c) {
        Matrix4f m = g.pose().last().pose();
        VertexConsumer v = g.bufferSource().getBuffer(RenderType.gui());
        v.addVertex(m, x0, y0, 0).setColor(c);
        v.addVertex(m, x0, y1, 0).setColor(c);
        v.addVertex(m, x1, y1, 0).setColor(c);
        v.addVertex(m, x1, y0, 0).setColor(c);
    }

    void gradient(double x0, double y0, double x1, double y1, int top, int bottom) {
        Matrix4f m = g.pose().last().pose();
        VertexConsumer v = g.bufferSource().getBuffer(RenderType.gui());
        v.addVertex(m, (float) x0, (float) y0, 0).setColor(top);
        v.addVertex(m, (float) x0, (float) y1, 0).setColor(bottom);
        v.addVertex(m, (float) x1, (float) y1, 0).setColor(bottom);
        v.addVertex(m, (float) x1, (float) y0, 0).setColor(top);
    }

    /** One convex quadrilateral, wound as the chrome's own quads are. */
    void quad(float ax, float ay, float bx, float by, float cx, float cy, float dx, float dy, int c) {
        Matrix4f m = g.pose().last().pose();
        VertexConsumer v = g.bufferSource().getBuffer(RenderType.gui());
        // The sign of the cross product of a→b and a→c gives the turning direction. fillF's order
        // turns negative, so a positive quad is emitted as a, d, c, b to match.
        float cross = (bx - ax) * (cy - ay) - (by - ay) * (cx - ax);
        if (cross > 0) {
            v.addVertex(m, ax, ay, 0).setColor(c);
            v.addVertex(m, dx, dy, 0).setColor(c);
            v.addVertex(m, cx, cy, 0).setColor(c);
            v.addVertex(m, bx, by, 0).setColor(c);
        } else {
            v.addVertex(m, ax, ay, 0).setColor(c);
            v.addVertex(m, bx, by, 0).setColor(c);
            v.addVertex(m, cx, cy, 0).setColor(c);
            v.addVertex(m, dx, dy, 0).setColor(c);
        }
    }

    void outline(double x, double y, double w, double h, int c) {
        // The side strips stop one pixel short at each end, so no corner pixel is drawn twice.
        // That matters for translucent colours.
        fill(x, y, x + w, y + 1, c);
        fill(x, y + h - 1, x + w, y + h, c);
        fill(x, y + 1, x + 1, y + h - 1, c);
        fill(x + w - 1, y + 1, x + w, y + h - 1, c);
    }

    /** A three-dimensional face: fill under a bright lip and a shadowed foot, one border. */
    void bevel(double x, double y, double w, double h, int fill, int border) {
        fill(x, y, x + w, y + h, fill);
        // The glare and shadow sit one pixel inside the outline, so the border stays uniform.
        fill(x + 1, y + 1, x + w - 1, y + 2, 0x14FFFFFF); // Interior glare
        fill(x + 1, y + h - 2, x + w - 1, y + h - 1, 0x30000000); // Interior shadows
        outline(x, y, w, h, border);
    }

    void text(String s, double x, double y, int c) {
        g.drawString(font, s, (int) Math.round(x), (int) Math.round(y), c, false);
    }

    void textShadow(String s, double x, double y, int c) {
        g.drawString(font, s, (int) Math.round(x), (int) Math.round(y), c, true);
    }

    void textCentered(String s, double cx, double y, int c) {
        // The half pixel is kept here and rounded once in text.
        text(s, cx - font.width(s) / 2.0, y, c);
    }

    void textRight(String s, double right, double y, int c) {
        text(s, right - font.width(s), y, c);
    }

    /** Cuts {@code s} down to {@code w} px, ending it on `…` if it needs to be. */
    String fit(String s, double w) {
        if (font.width(s) <= w)
            return s;
        // The width is clamped at zero so a box narrower than the ellipsis still yields just "…".
        String cut = font.plainSubstrByWidth(s, (int) Math.max(0, w - font.width("…")));
        return cut + "…";
    }

    void icon(int icon, double x, double y, int c) {
        AtlasIcons.draw(this, icon, (int) Math.round(x), (int) Math.round(y), c);
    }

    /** A coloured heading with a rule filling the rest of the width. */
    void header(String label, double x, double y, double w) {
        text(label, x, y, color("accent"));
        double tx = x + font.width(label) + 5;
        // The rule is left out when the label already fills the width.
        if (tx < x + w)
            fill(tx, y + 4, x + w, y + 5, color("border"));
    }

    /// Widgets ///

    /** Button styles. */
    static enum Kind {
        NORMAL, SELECTED, PRIMARY, DANGER
    }

    /** Button. Returns true on the frame it was clicked. */
    boolean button(String label, double x, double y, double w, double h, Kind kind) {
        boolean hot = hover(x, y, w, h);
        boolean hit = click(x, y, w, h);
        int fill;
        int border;
        int ink;
        switch (kind) {
            case SELECTED -> {
                fill = color("selected");
                border = color("accent");
                ink = color("accent");
            }
            case PRIMARY -> {
                fill = hot ? lighten(color("accent"), .12) : color("accent");
                border = darken(color("accent"), .35);
                ink = 0xFF1E1408;
            }
            case DANGER -> {
                fill = hot ? 0xFF6A2620 : 0xFF4A1C18;
                border = 0xFFB0493A;
                ink = 0xFFF2C2B4;
            }
            default -> {
                fill = color(hot ? "button_hover" : "button");
                border = hot ? color("accent") : color("border");
                ink = color("text");
            }
        }
        bevel(x, y, w, h, fill, border);
        String s = fit(label, w - 6);
        // This centres an 8 pixel tall band of text vertically in the button.
        textCentered(s, x + w / 2.0, y + (h - 8) / 2.0 + .5, ink);
        return hit;
    }

    /** A square icon button with an optional tooltip. */
    boolean iconButton(int icon, double x, double y, double w, double h, boolean selected, @Nullable String tip) {
        boolean hot = hover(x, y, w, h);
        boolean hit = click(x, y, w, h);
        int fill = selected ? color("selected") : color(hot ? "button_hover" : "button");
        int border = selected || hot ? color("accent") : color("border");
        bevel(x, y, w, h, fill, border);
        icon(icon, x + (w - AtlasIcons.SIZE) / 2.0, y + (h - AtlasIcons.SIZE) / 2.0, selected ? color("accent") : color("text"));
        if (hot && tip != null)
            tooltip(tip);
        return hit;
    }

    /** A checkbox: the box fills and gets a check when set, the label sits beside it. */
    boolean toggle(String label, double x, double y, double w, boolean value) {
        // The hit area spans the label as well as the box.
        boolean hot = hover(x, y, w, 12);
        boolean hit = click(x, y, w, 12);
        if (hit)
            value = !value;
        int box = 10;
        bevel(x, y + 1, box, box, value ? color("selected") : color("field_background"),
                hot || value ? color("accent") : color("border"));
        if (value)
            icon(AtlasIcons.CHECK, x + 1 - 0.5 + .5, y + 1 + .5 - 0.5, color("accent")); // check mark inside the box
        text(fit(label, w - box - 5), x + box + 5, y + 2, hot ? color("accent") : color("text"));
        // The caller must store the returned value, because the argument is not changed in place.
        return value;
    }

    /**
     * A labelled slider. A press on it makes it the active one, so dragging keeps
     * answering no matter where the cursor goes. Returns the (possibly changed) value.
     */
    double slider(String id, String label, double x, double y, double w, double value, double min, double max,
                  double step, String format) {
        boolean hot = hover(x, y, w, 20);
        if (click(x, y, w, 20))
            active = id;
        // The drag holds while the button is down, even after the cursor leaves the slider.
        // released clears active.
        boolean dragging = id.equals(active) && down;
        if (dragging) {
            // The track is inset 2 pixels on each side, so t runs over w - 4 pixels.
            double t = Math.max(0, Math.min(1, (mx - x - 2) / (w - 4)));
            // The value snaps to whole steps from min. Example: min 0, max 10, step 0.5 and t =
            // 0.37 give round(7.4) = 7, so the value is 3.5. Step must be non-zero.
            value = min + Math.round(t * (max - min) / step) * step;
        }
        text(label, x, y, color("text"));
        String shown = String.format(Locale.ROOT, format, value);
        textRight(shown, x + w, y, color("accent"));
        double ty = y + 13;
        // min and max must differ, or t and the knob position become NaN.
        double t = (value - min) / (max - min);
        double knob = x + 2 + t * (w - 4);
        fill(x, ty, x + w, ty + 3, color("field_background"));
        outline(x, ty - 1, w, 5, color("border"));
        fill(x + 1, ty, knob, ty + 3, darken(color("accent"), .25));
        int k = dragging || hot ? lighten(color("accent"), .15) : color("accent");
        fill(knob - 2, ty - 3, knob + 2, ty + 6, 0xFF0B0E11);
        fill(knob - 1, ty - 2, knob + 1, ty + 5, k);
        return value;
    }

    /** One swatch in a palette grid; a chosen or hovered one gets a ring. */
    boolean swatch(int c, double x, double y, int size, boolean chosen) {
        boolean hot = hover(x, y, size, size);
        boolean hit = click(x, y, size, size);
        if (chosen || hot)
            outline(x - 2, y - 2, size + 4, size + 4, chosen ? color("accent") : color("border"));
        fill(x, y, x + size, y + size, 0xFF0B0E11);
        // The colour is forced opaque, so a plain RGB value from a palette works.
        fill(x + 1, y + 1, x + size - 1, y + size - 1, 0xFF000000 | c);
        return hit;
    }

    /** Draws a window: a drop shadow, the body, a lit title band and the title. */
    void window(double x, double y, double w, double h, String title) {
        fill(x + 3, y + 3, x + w + 3, y + h + 3, 0x60000000);
        fill(x, y, x + w, y + h, color("dialog"));
        // The lit header band fades downwards into nothing.
        gradient(x, y, x + w, y + 22, 0x18FFFFFF, 0x00FFFFFF);
        outline(x, y, w, h, color("border"));
        fill(x + 1, y + 21, x + w - 1, y + 22, color("border")); // under the titlebar
        fill(x + 1, y + 1, x + w - 1, y + 2, withAlpha(color("accent"), 0x90));
        textShadow(title, x + 9, y + 8, color("accent"));
        // The whole window is claimed, so a click on its empty body still counts as on a widget.
        claim(x, y, w, h);
    }

    private void drawTooltip(String text) {
        int w = font.width(text) + 8;
        // The tooltip sits right of the cursor but is pulled back to stay 2 pixels inside the
        // right edge. It is never placed above y = 2.
        double x = Math.min(width - w - 2, mx + 9);
        double y = Math.max(2, my - 14);
        // Lifted above everything else drawn this frame.
        g.pose().pushPose();
        // Its z of 500 puts it in front of everything drawn earlier in the frame.
        g.pose().translate(0, 0, 500);
        fill(x, y, x + w, y + 13, 0xF00E1216);
        outline(x, y, w, 13, color("border"));
        text(text, x + 4, y + 3, color("text"));
        g.pose().popPose();
    }

    /// Colours ///

    static int withAlpha(int c, int alpha) {
        // Alpha is expected to be 0 to 255. Higher bits would shift out past the sign bit.
        return alpha << 24 | c & 0xFFFFFF;
    }

    static int lighten(int c, double t) {
        return mixRgb(c, 0xFFFFFFFF, t);
    }

    static int darken(int c, double t) {
        return mixRgb(c, 0xFF000000, t);
    }

    static int mixRgb(int a, int b, double t) {
        // The channels are truncated, not rounded, and a's alpha is kept. Example:
        // lighten(0xFF804020, .5) gives 191, 159, 143, which is 0xFFBF9F8F.
        int r = (int) (((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int gr = (int) (((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int bl = (int) ((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return (a & 0xFF000000) | (r << 16) | (gr << 8) | bl;
    }
}
