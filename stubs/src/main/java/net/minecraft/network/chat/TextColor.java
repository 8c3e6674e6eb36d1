// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** A text colour. */
public record TextColor(int getValue) {
    private static final int[] LEGACY = {0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
            0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF};

    /** The colour of a formatting code, null for one that is not a colour. */
    public static TextColor fromLegacyFormat(ChatFormatting f) { return f.isColor() ? new TextColor(LEGACY[f.ordinal()]) : null; }
}
