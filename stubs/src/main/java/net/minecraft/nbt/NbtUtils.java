// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.nbt;

public final class NbtUtils {
    public static int getDataVersion(CompoundTag tag, int fallback) { return tag.contains("DataVersion") ? tag.getInt("DataVersion") : fallback; }
}
