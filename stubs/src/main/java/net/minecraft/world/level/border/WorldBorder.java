// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.border;

public class WorldBorder {
    public double getMinX() { return -2.9999984E7; }
    public double getMinZ() { return -2.9999984E7; }
    public double getMaxX() { return 2.9999984E7; }
    public double getMaxZ() { return 2.9999984E7; }
    /**
     * Ignored here, so the bounds above stay fixed, unlike Minecraft's border, which moves and
     * resizes.
     */
    public void setCenter(double x, double z) {}
    public void setSize(double size) {}
    public Settings createSettings() { return new Settings(); }
    public static class Settings {}
}
