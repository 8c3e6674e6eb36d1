// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;

/** A text's colour, boldness and font. */
public record Style(TextColor getColor, boolean isBold, ResourceLocation getFont) {
    public static final Style EMPTY = new Style(null, false, null);

    public Style withColor(ChatFormatting colour) { return new Style(TextColor.fromLegacyFormat(colour), isBold, getFont); }

    public Style withColor(int rgb) { return new Style(new TextColor(rgb), isBold, getFont); }

    public Style withBold(boolean bold) { return new Style(getColor, bold, getFont); }

    public Style withFont(ResourceLocation font) { return new Style(getColor, isBold, font); }

    public Style applyFormat(ChatFormatting f) {
        return f == ChatFormatting.BOLD ? new Style(getColor, true, getFont) : f.isColor() ? withColor(f) : this;
    }

    public boolean isEmpty() { return equals(EMPTY); }
}
