// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.core;

public final class QuartPos {
    public static int fromBlock(int block) { return block >> 2; }
}
