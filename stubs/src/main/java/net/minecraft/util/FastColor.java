// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.util;

public class FastColor {
    /** Colours packed as alpha, red, green, blue bytes. */
    public static class ARGB32 {
        public static int color(int a, int r, int g, int b) { return a << 24 | r << 16 | g << 8 | b; }
        public static int colorFromFloat(float a, float r, float g, float b) {
            return color(Math.round(a * 255), Math.round(r * 255), Math.round(g * 255), Math.round(b * 255));
        }
    }
}
