// Stand-in for Minecraft (blaze3d): only what this project calls; no game logic.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public enum Type { KEYSYM }

    /** A key of a kind with its code. */
    public record Key(Type type, int value) {}
}
