// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

/** A widget with bounds and a message. */
public abstract class AbstractWidget implements GuiEventListener {
    private int x, y, width, height;
    private Component message;
    public boolean active = true;
    public boolean visible = true;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public void setX(int x) { this.x = x; }
    public void setY(int y) { this.y = y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public void setWidth(int width) { this.width = width; }
    public void setHeight(int height) { this.height = height; }
    public Component getMessage() { return message; }
    /**
     * Both are fixed at false here, whereas Minecraft's widget tracks hover and focus.
     */
    public boolean isHoveredOrFocused() { return false; }
    public boolean isFocused() { return false; }
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (visible) renderWidget(graphics, mouseX, mouseY, partialTick);
    }
    protected abstract void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);
    /**
     * Draws nothing here; Minecraft draws the message, scrolling it when it is wider than the
     * widget.
     */
    protected void renderScrollingString(GuiGraphics graphics, Font font, int margin, int colour) {}
}
