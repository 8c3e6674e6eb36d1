// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public abstract class Screen {
    protected final Component title;
    /**
     * Set on construction here, whereas Minecraft assigns minecraft, font, width and height when
     * init(Minecraft, int, int) runs; width and height stay 0 in this stub.
     */
    protected Minecraft minecraft = Minecraft.getInstance();
    protected Font font = minecraft.font;
    public int width;
    public int height;
    private final List<GuiEventListener> children = new ArrayList<>();

    protected Screen(Component title) { this.title = title; }

    public Component getTitle() { return title; }

    protected void init() {}
    public void tick() {}
    public void onClose() { minecraft.setScreen(null); }
    public boolean isPauseScreen() { return true; }
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) { return false; }
    public boolean mouseClicked(double mouseX, double mouseY, int button) { return false; }
    public boolean mouseReleased(double mouseX, double mouseY, int button) { return false; }
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) { return false; }
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) { return false; }

    protected <T extends GuiEventListener> T addRenderableWidget(T widget) {
        children.add(widget);
        return widget;
    }
    protected void clearWidgets() { children.clear(); }
    protected void rebuildWidgets() {
        clearWidgets();
        init();
    }
    protected void setInitialFocus(GuiEventListener listener) {}

    /**
     * Always an empty list here; Minecraft builds the item's tooltip lines.
     */
    public static List<Component> getTooltipFromItem(Minecraft minecraft, ItemStack stack) { return new ArrayList<>(); }
    public boolean charTyped(char c, int modifiers) { return false; }
    public void removed() {}
    public List<? extends GuiEventListener> children() { return children; }
}
