// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import java.util.stream.Stream;

public class ChunkPos {
    public final int x;
    public final int z;
    public ChunkPos(int x, int z) { this.x = x; this.z = z; }
    public ChunkPos(BlockPos pos) { this(pos.getX() >> 4, pos.getZ() >> 4); }
    public static long asLong(int x, int z) { return x & 0xFFFFFFFFL | (z & 0xFFFFFFFFL) << 32; }
    public long toLong() { return asLong(x, z); }
    public int getMinBlockX() { return x << 4; }
    public int getMinBlockZ() { return z << 4; }
    public int getMaxBlockX() { return (x << 4) + 15; }
    public int getMaxBlockZ() { return (z << 4) + 15; }
    public int getMiddleBlockX() { return (x << 4) + 8; }
    public int getMiddleBlockZ() { return (z << 4) + 8; }
    @Override public boolean equals(Object o) { return o instanceof ChunkPos p && p.x == x && p.z == z; }
    /**
     * Plain 31*x+z hash, unlike Minecraft's mixed hash; equality is unaffected.
     */
    @Override public int hashCode() { return 31 * x + z; }
    @Override public String toString() { return "[" + x + ", " + z + "]"; }
    /**
     * Lists z fastest within each x; Minecraft's stream advances x fastest.
     */
    public static Stream<ChunkPos> rangeClosed(ChunkPos centre, int radius) {
        java.util.List<ChunkPos> out = new java.util.ArrayList<>();
        for (int i = -radius; i <= radius; i++) for (int j = -radius; j <= radius; j++) out.add(new ChunkPos(centre.x + i, centre.z + j));
        return out.stream();
    }
    public static int getX(long pos) { return (int) pos; }
    public static int getZ(long pos) { return (int) (pos >>> 32); }
    public net.minecraft.core.BlockPos getMiddleBlockPosition(int y) { return new net.minecraft.core.BlockPos(getMiddleBlockX(), y, getMiddleBlockZ()); }
}
