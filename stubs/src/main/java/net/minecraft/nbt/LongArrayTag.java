// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.nbt;

public final class LongArrayTag implements Tag {
    private final long[] values;
    public LongArrayTag(long[] values) { this.values = values; }
}
