// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;
import java.util.Optional;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

/** Draws the GUI; nothing is drawn here. It keeps a pose stack so transforms can be pushed and popped. */
public class GuiGraphics {
    private final PoseStack pose = new PoseStack();

    public PoseStack pose() { return pose; }
    /**
     * A new source per call; Minecraft returns one shared source.
     */
    public MultiBufferSource.BufferSource bufferSource() { return new MultiBufferSource.BufferSource(); }
    /**
     * Zero here; Minecraft gives the scaled screen size, so layout centred on these lands at 0.
     */
    public int guiWidth() { return 0; }
    public int guiHeight() { return 0; }
    public void fill(int x0, int y0, int x1, int y1, int argb) {}
    public void fillGradient(int x0, int y0, int x1, int y1, int top, int bottom) {}
    /**
     * Return 0 here; Minecraft returns the x after the text.
     */
    public int drawString(Font font, String text, int x, int y, int colour, boolean shadow) { return 0; }
    public int drawString(Font font, Component text, int x, int y, int colour, boolean shadow) { return 0; }
    public int drawString(Font font, FormattedCharSequence text, int x, int y, int colour, boolean shadow) { return 0; }
    public void drawCenteredString(Font font, String text, int x, int y, int colour) {}
    public void drawCenteredString(Font font, Component text, int x, int y, int colour) {}
    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int texWidth, int texHeight) {}
    public void blit(ResourceLocation texture, int x, int y, int z, float u, float v, int width, int height, int texWidth, int texHeight) {}
    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {}
    public void drawManaged(Runnable draw) { draw.run(); }
    public void flush() {}
    public void setColor(float r, float g, float b, float a) {}
    public void enableScissor(int x0, int y0, int x1, int y1) {}
    public void disableScissor() {}
    public void renderItem(ItemStack stack, int x, int y) {}
    public void renderFakeItem(ItemStack stack, int x, int y) {}
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {}
    public void renderTooltip(Font font, ItemStack stack, int x, int y) {}
    public void renderComponentTooltip(Font font, List<Component> lines, int x, int y) {}
    public void renderTooltip(Font a0, List<Component> a1, Object/*?ItemStack.getTooltipImage*/ a2, ItemStack a3, int a4, int a5) {}
    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight, int texWidth, int texHeight) {}
    public void renderTooltip(Font font, List<Component> lines, Optional<TooltipComponent> image, ItemStack stack, int x, int y) {}
}
