// Stand-in for Minecraft (blaze3d): only what this project calls; no game logic.
package com.mojang.blaze3d.platform;

public class Window {
    private int width = 854, height = 480;

    public int getWidth() { return width; }
    public int getHeight() { return height; }

    public void setWindowed(int width, int height) {
        this.width = width;
        this.height = height;
    }
    /**
     * Always 0, unlike Minecraft's scaled size.
     */
    public int getGuiScaledHeight() { return 0; }
    public int getGuiScaledWidth() { return 0; }
    public double getGuiScale() { return 1.0; }
}
