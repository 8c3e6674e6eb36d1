// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.nbt;

public final class DoubleTag implements Tag {
    private final double value;
    private DoubleTag(double value) { this.value = value; }
    public static DoubleTag valueOf(double value) { return new DoubleTag(value); }
    public double getAsDouble() { return value; }
}
