package fun.zalvelio.continents.mc.client;

import com.mojang.blaze3d.systems.RenderSystem;

import fun.zalvelio.continents.mc.ModRegistries;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

/**
 * Markers drawn as map pins: a teardrop with a white glyph on its head, anchored at its tip.
 *
 * <p>The pin and glyph images are generated once per UI pixel size, antialiased, and drawn as
 * ordinary textures tinted with the marker's colour.
 */
final class AtlasMarkers implements AutoCloseable {

    /** The number of icons a marker can carry. */
    static final int COUNT = 12;

    /** Display names of the icons, in Russian. */
    static final String[] NAMES =
            {"Крест", "Место", "Дом", "Флаг", "Крепость", "Сундук", "Опасность", "Звезда", "Пещера",
                    "Ресурсы", "Маяк", "Порт"};

    /** Resource names of the glyphs under textures/map/icon; null icons are drawn by hand. */
    private static final String[] FILES = {null, null, "cabin", "pirate-flag", "fort", "chest",
            "skull", "star", "cave", "coins", "lighthouse", "anchor"};

    /** Pin colours, with full alpha. */
    static final int[] PALETTE = {-3651781, -1861069, -1519798, -8867766, -12605541, -11696432,
            -7508785, -2988378, -7706040, -1448744, -10787216, -14013648};

    /** The pin's size in UI units. */
    static final double W = 14F;
    static final double H = 19F;

    private int px;
    private ResourceLocation body;
    private ResourceLocation edge;
    private ResourceLocation ring;
    private final ResourceLocation[] signs = new ResourceLocation[COUNT];
    private int tw;
    private int th;
    private int sign;
    /**
     * Shared by all instances, so every registered texture id is distinct.
     */
    private static int serial;

    /**
     * Makes sure the pin textures exist at the given pixel size, generating them the first time.
     * Every later call is a single comparison.
     */
    private void ensure(int uiPx) {
        // body is null after close(), so a closed instance regenerates even at the same size.
        if (uiPx == px && body != null) {
            return;
        }
        // Releases the textures of the previous size before new ids are registered.
        close();
        px = uiPx;
        // tw and th must be set before pin() runs, which sizes its image from them. 18 by 23 units
        // hold the pin plus the ring's 2.1-unit half stroke: the ring spans 0.4 to 17.6 units
        // across and 0.4 to 22.8 down. At uiPx 2 the textures are 36 by 46.
        tw = (int) Math.ceil(18 * (double) uiPx);
        th = (int) Math.ceil(23 * (double) uiPx);
        body = upload(pin(uiPx, 0, false));
        edge = upload(pin(uiPx, 1, false));
        ring = upload(pin(uiPx, 2, false));
        // The glyph square is 9 units a side, 18 pixels at uiPx 2.
        sign = Math.round(9 * uiPx);
        for (int i = 0; i < COUNT; i++) {
            signs[i] = upload(sign(i, sign, uiPx));
        }
    }

    private ResourceLocation upload(BufferedImage img) {
        DynamicTexture t = new DynamicTexture(MapArt.toNative(img));
        t.setFilter(true, false);
        ResourceLocation id = ModRegistries.id("world_map/atlas_pin_" + serial++);
        Minecraft.getInstance().getTextureManager().register(id, t);
        return id;
    }

    /**
     * The pin in its own image pixels, the box spanning from (0, 0). Round top, straight sides
     * meeting in a point at the bottom, the tip marking the anchor.
     */
    private static Path2D shape(int k) {
        double m = 2 * k;         // margin around the pin for the shadow and the ring
        double r = 6.5 * k;       // the round part's radius
        double cx = m + 7 * k;
        double cy = m + r + 0.5 * k;
        double tip = m + 18.7 * k; // the anchor
        // Each side leaves the circle 32° below the horizontal. The arc starts there at 212° and
        // runs 244° clockwise to -32°, the mirror point. That leaves the 116° at the bottom to the
        // straight sides.
        double a = Math.toRadians(32);
        Path2D p = new Path2D.Double();
        p.moveTo(cx, tip);
        // The left side, straight from the tip up to the head.
        p.lineTo(cx - r * Math.cos(a), cy + r * Math.sin(a));
        // The top going over the centre, down the other side.
        p.append(new Arc2D.Double(cx - r, cy - r, 2 * r, 2 * r, 212, -244, Arc2D.OPEN), true);
        p.lineTo(cx, tip);
        p.closePath();
        return p;
    }

    /**
     * One of the three pin textures for the current size: 0 the white pin that takes the marker's
     * colour, 1 its dark outline with a shadow under it, 2 the white ring around the selected one.
     */
    private BufferedImage pin(int k, int part, boolean unused) {
        BufferedImage img = new BufferedImage(tw, th, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

        Path2D s = shape(k);
        switch (part) {
            case 0 -> {
                g.setColor(Color.WHITE);
                g.fill(s);
            }
            case 1 -> {
                // The shadow is the pin's fill shifted 0.7 units right and 1 down at 80/255 alpha.
                // The transform is undone before the outline is drawn.
                g.translate(0.7 * k, 1.0 * k);
                g.setColor(new Color(0, 0, 0, 80));
                g.fill(s);
                g.translate(-0.7 * k, -1.0 * k);
                g.setColor(new Color(22, 17, 12, 235));
                // Stroked then filled, this is a dark silhouette reaching 1 unit past the pin on
                // every side. The body drawn over it leaves that margin as the outline.
                g.setStroke(new BasicStroke(2F * k, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.draw(s);
                g.fill(s);
            }
            default -> {
                g.setColor(Color.WHITE);
                // Reaches 2.1 units past the pin. It is drawn under the outline, which covers the
                // inner unit, so a band about 1.1 units wide shows.
                g.setStroke(new BasicStroke(4.2F * k, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.draw(s);
            }
        }
        g.dispose();
        return img;
    }

    /**
     * The white glyph for an icon: a cross, a dot, or the icon's picture as a white silhouette.
     */
    private static BufferedImage sign(int icon, int size, int k) {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g.setColor(Color.WHITE);
        if (icon == 0) {
            g.setStroke(new BasicStroke(1.7F * k, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // The cross runs between 20% and 80% of the square on both diagonals.
            double a = size * 0.2;
            double b = size * 0.8;
            g.draw(new Line2D.Double(a, a, b, b));
            g.draw(new Line2D.Double(a, b, b, a));
        } else if (icon == 1 || FILES[icon] == null) {
            double r = size * 0.24;
            g.fill(new Ellipse2D.Double(size / 2D - r, size / 2D - r, r * 2, r * 2));
        } else {
            BufferedImage src = ClientMap.image("textures/map/icon/" + FILES[icon] + ".png");
            if (src != null) {
                BufferedImage scaled = MapArt.scaled(src, size);
                for (int y = 0; y < size; y++) {
                    for (int x = 0; x < size; x++) {
                        // Only the picture's alpha is kept, so the glyph is white and takes its
                        // colour from the tint. If the picture can't be read, the glyph stays
                        // empty.
                        int a = scaled.getRGB(x, y) >>> 24;
                        img.setRGB(x, y, (a << 24) | 0xFFFFFF);
                    }
                }
            }
        }
        g.dispose();
        return img;
    }

    /**
     * A marker with its tip at (x, y), at the given scale of an unscaled marker. The glyph is drawn
     * over the pin's head; the selected one also gets a ring in the accent colour around it.
     */
    void draw(AtlasUi ui, double x, double y, int icon, int colour, boolean chosen, double scale) {
        ensure(ui.px);
        double w = tw / (double) ui.px * scale;
        double h = th / (double) ui.px * scale;
        // The texture's tip lies 9 units from its left and 20.7 from its top. These offsets put it
        // on (x, y) to within 0.3 units times the scale.
        double left = x - 9 * scale;
        double top = y - 21 * scale;

        ui.flush();
        RenderSystem.enableBlend();

        // Order matters: ring, outline, body, glyph, each drawn over the last.
        if (chosen) {
            tint(AtlasUi.color("accent"));
            blit(ui, ring, left, top, w, h);
        }
        // The outline and shadow, untinted.
        tint(0xFFFFFFFF);
        blit(ui, edge, left, top, w, h);

        // The pin in the marker's colour; light colours get a dark glyph, the rest a white one.
        tint(colour);
        blit(ui, body, left, top, w, h);
        int r = (colour >> 16) & 0xFF;
        int g = (colour >> 8) & 0xFF;
        int b = colour & 0xFF;
        // Rec. 601 luma weights. 0xFFE9E4D8 from the palette gives 228 and a dark glyph;
        // 0xFFC8473B gives 108 and a white one.
        boolean light = 0.30 * r + 0.59 * g + 0.11 * b > 175;
        tint(light ? 0xFF2A2218 : 0xFFFFFFFF);
        double s = sign / (double) ui.px * scale;
        // The head's centre lies 9 units below the texture's top, straight above the tip.
        double headY = top + 9 * scale;
        // floorMod maps any icon number into 0..11, so -1 picks icon 11.
        blitSquare(ui, signs[Math.floorMod(icon, COUNT)], x - s / 2, headY - s / 2, s, sign);
        // Resets the shader colour so later drawing is untinted.
        tint(0xFFFFFFFF);
    }

    /**
     * >>> keeps the alpha byte unsigned. 0xFF2A2218 becomes alpha 1 with red 42/255.
     */
    private static void tint(int c) {
        RenderSystem.setShaderColor(((c >> 16) & 0xFF) / 255F, ((c >> 8) & 0xFF) / 255F,
                (c & 0xFF) / 255F, (c >>> 24) / 255F);
    }

    private void blit(AtlasUi ui, ResourceLocation id, double x, double y, double w, double h) {
        ui.g.pose().pushPose();
        ui.g.pose().translate((float) x, (float) y, 0);
        // Maps the tw by th texture pixels onto w by h UI units.
        ui.g.pose().scale((float) (w / tw), (float) (h / th), 1);
        ui.g.blit(id, 0, 0, 0, 0, tw, th, tw, th);
        ui.g.pose().popPose();
    }

    private static void blitSquare(AtlasUi ui, @Nullable ResourceLocation id, double x, double y,
            double size, int texSize) {
        if (id == null) {
            return;
        }
        ui.g.pose().pushPose();
        ui.g.pose().translate((float) x, (float) y, 0);
        ui.g.pose().scale((float) (size / texSize), (float) (size / texSize), 1);
        ui.g.blit(id, 0, 0, 0, 0, texSize, texSize, texSize, texSize);
        ui.g.pose().popPose();
    }

    @Override
    public void close() {
        TextureManager tm = Minecraft.getInstance().getTextureManager();
        for (ResourceLocation id : new ResourceLocation[]{body, edge, ring}) {
            if (id != null) {
                tm.release(id);
            }
        }
        for (int i = 0; i < COUNT; i++) {
            if (signs[i] != null) {
                tm.release(signs[i]);
                signs[i] = null;
            }
        }
        // px is kept; the null body makes the next ensure() regenerate.
        body = edge = ring = null;
    }
}
