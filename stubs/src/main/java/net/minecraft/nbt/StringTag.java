// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.nbt;

public final class StringTag implements Tag {
    private final String value;
    private StringTag(String value) { this.value = value; }
    public static StringTag valueOf(String value) { return new StringTag(value); }
    public String getAsString() { return value; }
}
