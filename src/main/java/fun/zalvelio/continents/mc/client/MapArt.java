/*
 * Converts Java2D images to the game's NativeImage, shrinks icons and picks label fonts for the
 * atlas. Pixel conversion goes through a row-major ARGB int array, swapping red and blue for the
 * game's ABGR layout. Font choice starts from a logical family per weight. It falls back to the
 * first installed family that can show every character, and the family list is read once and
 * cached.
 */
package fun.zalvelio.continents.mc.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.image.BufferedImage;

/** Image helpers of the atlas: ARGB pictures to game images, icon downscales and label fonts. */
final class MapArt {
    /** Families tried, in order, when the wanted one cannot show a name. */
    private static String[] families;

    private MapArt() {}

    static NativeImage toNative(BufferedImage img) {
        int w = img.getWidth();
        int h = img.getHeight();
        // With a null array getRGB allocates one holding the whole picture; scan width w puts the
        // rows end to end.
        return toNative(img.getRGB(0, 0, w, h, null, 0, w), w, h);
    }

    /** Row-major ARGB pixels as a game image, which keeps its pixels as ABGR. */
    static NativeImage toNative(int[] argb, int w, int h) {
        NativeImage out = new NativeImage(w, h, false);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = argb[y * w + x];
                // Red and blue trade places; alpha and green stay.
                out.setPixelRGBA(x, y, c & 0xFF00FF00 | (c >> 16) & 0xFF | (c & 0xFF) << 16);
            }
        }
        return out;
    }

    /** A smooth downscale of the picture to a size x size square. */
    static BufferedImage scaled(BufferedImage src, int size) {
        BufferedImage out = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        var g = out.createGraphics();
        // Area averaging blends every source pixel into the result instead of sampling a few; a
        // non-square source is stretched to the square.
        g.drawImage(src.getScaledInstance(size, size, Image.SCALE_AREA_AVERAGING), 0, 0, null);
        g.dispose();
        return out;
    }

    /**
     * The label font: weight 0 a plain sans serif, 1 a bold one (continents, the spawn island),
     * 2 an italic serif (seas and oceans). When that family lacks a glyph of the text, the first
     * installed family that has them all is taken.
     */
    static Font font(String text, int weight, float size) {
        // Fonts are made at size 1 and sized only at the end, because which glyphs they can show
        // depends on family and style, not on size.
        Font font = switch (weight) {
            case 1 -> new Font(Font.SANS_SERIF, Font.BOLD, 1);
            case 2 -> new Font(Font.SERIF, Font.ITALIC, 1);
            default -> new Font(Font.SANS_SERIF, Font.PLAIN, 1);
        };
        // canDisplayUpTo gives -1 when every character can be shown, otherwise the index of the
        // first that cannot.
        if (font.canDisplayUpTo(text) >= 0) {
            for (String family : families()) {
                // The fallback keeps the weight's style; if no installed family covers the text,
                // the logical font stays.
                Font f = new Font(family, font.getStyle(), 1);
                if (f.canDisplayUpTo(text) < 0) {
                    font = f;
                    break;
                }
            }
        }
        return font.deriveFont(size);
    }

    /**
     * Synchronized lazy loading: the list is read on first use and the same array is returned
     * after.
     */
    private static synchronized String[] families() {
        if (families == null) {
            families = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        }
        return families;
    }
}
