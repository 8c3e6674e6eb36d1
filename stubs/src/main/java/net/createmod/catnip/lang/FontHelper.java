// Stand-in for Create (catnip): only what this project calls; no game logic.
package net.createmod.catnip.lang;

public final class FontHelper {
    private FontHelper() {}

    /** The colours of a tooltip's text and highlights. */
    public record Palette(int primary, int highlight) {
        public static final Palette STANDARD_CREATE = new Palette(0xC7954B, 0xEEDA78);
    }
}
