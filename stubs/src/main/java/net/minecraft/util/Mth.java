// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    public static int clamp(int v, int min, int max) { return Math.min(Math.max(v, min), max); }
    public static float clamp(float v, float min, float max) { return Math.min(Math.max(v, min), max); }
    public static double clamp(double v, double min, double max) { return Math.min(Math.max(v, min), max); }
    public static int floor(double v) { return (int) Math.floor(v); }
    public static double lerp(double t, double a, double b) { return a + t * (b - a); }
    public static float lerp(float t, float a, float b) { return a + t * (b - a); }
    public static float sqrt(float v) { return (float) Math.sqrt(v); }

    public static final float DEG_TO_RAD = (float) (Math.PI / 180);
    public static final float RAD_TO_DEG = (float) (180 / Math.PI);

    /**
     * Exact Math.sin and Math.cos here, unlike Minecraft's Mth.sin and Mth.cos, which read a
     * lookup table and give slightly rounded values.
     */
    public static float sin(float v) { return (float) Math.sin(v); }
    public static float cos(float v) { return (float) Math.cos(v); }
    public static double atan2(double y, double x) { return Math.atan2(y, x); }
    public static int ceil(float v) { return (int) Math.ceil(v); }
    public static int ceil(double v) { return (int) Math.ceil(v); }
    public static float square(float v) { return v * v; }

    /** A position's hash, stable for the same position. */
    public static long getSeed(net.minecraft.core.Vec3i pos) {
        long l = (long) (pos.getX() * 3129871) ^ (long) pos.getZ() * 116129781L ^ (long) pos.getY();
        l = l * l * 42317861L + l * 11L;
        return l >> 16;
    }
    public static final float PI = (float) Math.PI;
    public static final float HALF_PI = PI / 2;
    public static final float TWO_PI = PI * 2;

    /** Lerp from a to b with t clamped to [0, 1]. */
    public static double clampedLerp(double a, double b, double t) { return t < 0 ? a : t > 1 ? b : lerp(t, a, b); }

    /** The angle folded into [-180, 180). */
    public static float wrapDegrees(float degrees) {
        float d = degrees % 360;
        if (d >= 180) d -= 360;
        if (d < -180) d += 360;
        return d;
    }
}
