// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.network.chat;

/** A chat text: literal or translatable, with siblings. */
public interface Component {
    String getString();

    default Style getStyle() { return Style.EMPTY; }

    default java.util.List<Component> getSiblings() { return java.util.List.of(); }

    static MutableComponent literal(String text) { return new MutableComponent(text, null, new Object[0]); }

    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(null, key, args); }

    static MutableComponent empty() { return literal(""); }

    default MutableComponent copy() {
        MutableComponent c = literal(getString());
        return c;
    }
}
