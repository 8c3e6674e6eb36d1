// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.util;

/** Laid-out text, ready to draw. */
public interface FormattedCharSequence {
    /**
     * Has no methods here, unlike Minecraft's, which feeds its characters to a sink.
     */
    FormattedCharSequence EMPTY = new FormattedCharSequence() {};
}
