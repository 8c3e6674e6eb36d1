// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A one-line text field that keeps its value and tells its responder of changes. */
public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public String getValue() { return value; }
    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) responder.accept(value);
    }
    /**
     * Unlike Minecraft, the current value is not cut down when the limit shrinks; only later
     * setValue calls apply it.
     */
    public void setMaxLength(int length) { maxLength = length; }
    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public void setHint(Component hint) {}
    public void setBordered(boolean bordered) {}
    public void setTextColor(int colour) {}
    @Override protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}
    private boolean focused;
    @Override public boolean isFocused() { return focused; }
    public void setFocused(boolean focused) { this.focused = focused; }
    /**
     * Keys and clicks are ignored here, while Minecraft edits the text and moves the cursor.
     */
    public boolean keyPressed(int key, int scan, int mods) { return false; }
    public boolean charTyped(char c, int mods) { return false; }
    public boolean mouseClicked(double x, double y, int button) { return false; }
    /**
     * Unlike Minecraft's check, active and visible are ignored.
     */
    public boolean isMouseOver(double x, double y) { return x >= getX() && y >= getY() && x < getX() + getWidth() && y < getY() + getHeight(); }
}
