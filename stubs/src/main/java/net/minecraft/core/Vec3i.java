// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.core;

/** An integer position. */
public class Vec3i implements Comparable<Vec3i> {
    /**
     * Final here; Minecraft's fields are not, as BlockPos.MutableBlockPos changes them through
     * protected setters.
     */
    private final int x, y, z;

    public Vec3i(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    public double distSqr(Vec3i o) {
        double dx = x - o.getX(), dy = y - o.getY(), dz = z - o.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    @Override public boolean equals(Object o) {
        return o instanceof Vec3i v && v.getX() == x && v.getY() == y && v.getZ() == z;
    }
    @Override public int hashCode() { return (y + z * 31) * 31 + x; }
    @Override public int compareTo(Vec3i o) {
        return y != o.getY() ? Integer.compare(y, o.getY()) : z != o.getZ() ? Integer.compare(z, o.getZ()) : Integer.compare(x, o.getX());
    }
    @Override public String toString() { return "[" + x + ", " + y + ", " + z + "]"; }
}
