// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.network.chat;

/** Text that can be laid out. */
public interface FormattedText {
    String getString();

    /** Receives one styled run of text; a value stops the walk. */
    interface StyledContentConsumer<T> {
        java.util.Optional<T> accept(Style style, String text);
    }
}
