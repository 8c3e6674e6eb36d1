// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.nbt;

/** A value of named binary data. */
public interface Tag {
    int TAG_COMPOUND = 10;
}
