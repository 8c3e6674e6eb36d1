// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.nbt;

import java.io.DataInput;

public final class NbtIo {
    /**
     * Reads nothing and returns an empty tag; Minecraft's parses the input.
     */
    public static CompoundTag read(DataInput input, NbtAccounter accounter) { return new CompoundTag(); }
}
