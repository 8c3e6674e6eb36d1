// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.core;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** A block's position. */
public class BlockPos extends Vec3i {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);
    public static final StreamCodec<ByteBuf, BlockPos> STREAM_CODEC = StreamCodec.of((b, p) -> b.writeLong(p.asLong()), b -> of(b.readLong()));

    public BlockPos(int x, int y, int z) { super(x, y, z); }

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /**
     * Always builds a new position; Minecraft returns this for a zero offset, and relative does
     * the same for a distance of zero.
     */
    public BlockPos offset(int dx, int dy, int dz) { return new BlockPos(getX() + dx, getY() + dy, getZ() + dz); }
    public BlockPos offset(Vec3i o) { return offset(o.getX(), o.getY(), o.getZ()); }
    public BlockPos relative(Direction d) { return relative(d, 1); }
    public BlockPos relative(Direction d, int n) { return offset(d.getStepX() * n, d.getStepY() * n, d.getStepZ() * n); }
    public BlockPos above() { return relative(Direction.UP); }
    public BlockPos above(int n) { return relative(Direction.UP, n); }
    public BlockPos below() { return relative(Direction.DOWN); }
    public BlockPos below(int n) { return relative(Direction.DOWN, n); }
    public BlockPos north() { return relative(Direction.NORTH); }
    public BlockPos south() { return relative(Direction.SOUTH); }
    public BlockPos west() { return relative(Direction.WEST); }
    public BlockPos east() { return relative(Direction.EAST); }
    public BlockPos east(int n) { return relative(Direction.EAST, n); }
    public BlockPos immutable() { return this; }

    public long asLong() {
        return ((long) getX() & 0x3FFFFFFL) << 38 | ((long) getZ() & 0x3FFFFFFL) << 12 | ((long) getY() & 0xFFFL);
    }

    public static BlockPos of(long packed) {
        return new BlockPos((int) (packed >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38));
    }

    public double distToCenterSqr(net.minecraft.world.phys.Vec3 v) {
        double dx = getX() + 0.5 - v.x, dy = getY() + 0.5 - v.y, dz = getZ() + 0.5 - v.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public String toShortString() { return getX() + ", " + getY() + ", " + getZ(); }

    /** A position that can be moved in place. */
    public static class MutableBlockPos extends BlockPos {
        private int mx, my, mz;

        public MutableBlockPos() { this(0, 0, 0); }

        public MutableBlockPos(int x, int y, int z) {
            super(x, y, z);
            set(x, y, z);
        }

        public MutableBlockPos set(int x, int y, int z) { mx = x; my = y; mz = z; return this; }
        public MutableBlockPos move(int dx, int dy, int dz) { return set(mx + dx, my + dy, mz + dz); }
        @Override public int getX() { return mx; }
        @Override public int getY() { return my; }
        @Override public int getZ() { return mz; }
        @Override public BlockPos immutable() { return new BlockPos(mx, my, mz); }
        @Override public boolean equals(Object o) { return o instanceof Vec3i v && v.getX() == mx && v.getY() == my && v.getZ() == mz; }
        @Override public int hashCode() { return (my + mz * 31) * 31 + mx; }
        @Override public String toString() { return "[" + mx + ", " + my + ", " + mz + "]"; }
    }

    public static BlockPos containing(net.minecraft.world.phys.Vec3 v) { return containing(v.x, v.y, v.z); }
    public static long asLong(int x, int y, int z) { return new BlockPos(x, y, z).asLong(); }
    public BlockPos atY(int y) { return new BlockPos(getX(), y, getZ()); }
    public BlockPos north(int n) { return relative(Direction.NORTH, n); }
    public BlockPos south(int n) { return relative(Direction.SOUTH, n); }
    public BlockPos west(int n) { return relative(Direction.WEST, n); }
    public net.minecraft.world.phys.Vec3 getCenter() { return net.minecraft.world.phys.Vec3.atCenterOf(this); }
    /** Every position of the box between the two corners, x fastest. */
    public static Iterable<BlockPos> betweenClosed(BlockPos a, BlockPos b) {
        java.util.List<BlockPos> out = new java.util.ArrayList<>();
        // Yields fresh positions with y outermost, then z; Minecraft reuses one mutable position
        // and steps x, then y, then z.
        for (int y = Math.min(a.getY(), b.getY()); y <= Math.max(a.getY(), b.getY()); y++)
            for (int z = Math.min(a.getZ(), b.getZ()); z <= Math.max(a.getZ(), b.getZ()); z++)
                for (int x = Math.min(a.getX(), b.getX()); x <= Math.max(a.getX(), b.getX()); x++) out.add(new BlockPos(x, y, z));
        return out;
    }
}
