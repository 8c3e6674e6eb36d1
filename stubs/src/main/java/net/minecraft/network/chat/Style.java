// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.network.chat;

import net.minecraft.resources.ResourceLocation;

/** A text style: colour, boldness and font; each change makes a new style. */
public record Style(Integer color, boolean bold, ResourceLocation font) {
    public static final Style EMPTY = new Style(null, false, null);

    public Style withColor(int rgb) { return new Style(rgb, bold, font); }
    public Style withBold(boolean b) { return new Style(color, b, font); }
    public Style withFont(ResourceLocation f) { return new Style(color, bold, f); }
}
