// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.nbt;

public final class IntArrayTag implements Tag {
    private final int[] values;
    public IntArrayTag(int[] values) { this.values = values; }
    public int[] getAsIntArray() { return values; }
    public int size() { return values.length; }
}
