// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.network.chat;

/** A chat text: literal or translatable, with siblings. */
public interface Component extends FormattedText {
    /** Walks the text's styled runs until the consumer returns a value; a plain text here is one run. */
    default <T> java.util.Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) { return consumer.accept(style, getString()); }

    String getString();

    default Style getStyle() { return Style.EMPTY; }

    default java.util.List<Component> getSiblings() { return java.util.List.of(); }

    static MutableComponent literal(String text) { return new MutableComponent(text, null, new Object[0]); }

    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(null, key, args); }

    static MutableComponent empty() { return literal(""); }

    default ComponentContents getContents() { return new ComponentContents() {}; }

    default MutableComponent copy() {
        // Unlike Minecraft's copy, which keeps contents, style and siblings, this gives a plain
        // literal of getString.
        MutableComponent c = literal(getString());
        return c;
    }
}
