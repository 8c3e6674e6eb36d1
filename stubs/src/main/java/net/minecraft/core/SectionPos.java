// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.core;

public class SectionPos {
    public static long asLong(int x, int y, int z) { return ((long) x & 0x3FFFFFL) << 42 | ((long) y & 0xFFFFFL) | ((long) z & 0x3FFFFFL) << 20; }
    public static SectionPos of(net.minecraft.world.level.ChunkPos pos, int y) { return new SectionPos(); }
    /**
     * Always the zero position; Minecraft gives the section's lowest corner.
     */
    public net.minecraft.core.BlockPos origin() { return net.minecraft.core.BlockPos.ZERO; }
}
