// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private final List<ChatFormatting> style = new ArrayList<>();

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    /** The text itself, or for a translatable text its key followed by its arguments (no language files here). */
    @Override
    public String getString() {
        StringBuilder b = new StringBuilder();
        if (key == null) b.append(text);
        else {
            b.append(key);
            for (Object a : args) b.append(' ').append(a instanceof Component c ? c.getString() : String.valueOf(a));
        }
        for (Component s : siblings) b.append(s.getString());
        return b.toString();
    }

    public String getKey() { return key; }

    public List<Component> getSiblings() { return siblings; }

    public MutableComponent append(Component c) { siblings.add(c); return this; }

    public MutableComponent append(String s) { return append(Component.literal(s)); }

    public MutableComponent withStyle(ChatFormatting... f) { style.addAll(Arrays.asList(f)); return this; }
    private Style explicit = Style.EMPTY;
    public MutableComponent setStyle(Style s) { explicit = s; style.clear(); return this; }
    @Override public Style getStyle() {
        Style s = explicit;
        for (ChatFormatting f : style) s = s.applyFormat(f);
        return s;
    }

    /**
     * Style is ignored here, while Minecraft's equality also compares style.
     */
    @Override public boolean equals(Object o) {
        return o instanceof MutableComponent m && Objects.equals(m.text, text) && Objects.equals(m.key, key)
            && Arrays.equals(m.args, args) && m.siblings.equals(siblings);
    }
    @Override public int hashCode() { return Objects.hash(text, key, Arrays.hashCode(args), siblings); }
    @Override public String toString() { return getString(); }

    /**
     * Replaces the explicit style, unlike Minecraft, which merges the given style over the current
     * one.
     */
    public MutableComponent withStyle(Style s) { explicit = s; return this; }
    public MutableComponent withStyle(java.util.function.UnaryOperator<Style> change) { explicit = change.apply(explicit); return this; }
    /**
     * Only the explicit style changes, so an earlier colour format from withStyle still wins; in
     * Minecraft the later call wins.
     */
    public MutableComponent withColor(int rgb) { explicit = explicit.withColor(rgb); return this; }
    @Override public ComponentContents getContents() { return key == null ? Component.super.getContents() : new net.minecraft.network.chat.contents.TranslatableContents(key); }
}
