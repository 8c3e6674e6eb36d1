// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.nbt;

/** A value of named binary data. */
public interface Tag {
    int TAG_COMPOUND = 10;
    int TAG_DOUBLE = 6;
    int TAG_STRING = 8;
    int TAG_ANY_NUMERIC = 99;
}
