// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client.gui;

import java.util.List;
import net.minecraft.client.StringSplitter;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/** Measures and splits text; with no glyphs loaded every width is 0. */
public class Font {
    public int width(String text) { return 0; }
    public int width(FormattedText text) { return 0; }
    public String plainSubstrByWidth(String text, int width) { return text; }
    /**
     * Empty here, so wrapped text has no lines.
     */
    public List<FormattedCharSequence> split(FormattedText text, int width) { return List.of(); }
    public StringSplitter getSplitter() { return new StringSplitter(); }
}
