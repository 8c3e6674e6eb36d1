// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client;

import java.util.List;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class StringSplitter {
    /**
     * One unsplit line here; width is ignored.
     */
    public List<FormattedText> splitLines(String text, int width, Style style) { return List.of(() -> text); }
}
