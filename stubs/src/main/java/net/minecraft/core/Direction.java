// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.core;

import net.minecraft.util.StringRepresentable;

public enum Direction implements StringRepresentable {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    private final int x, y, z;

    Direction(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    public int getStepX() { return x; }
    public int getStepY() { return y; }
    public int getStepZ() { return z; }

    public Axis getAxis() { return x != 0 ? Axis.X : y != 0 ? Axis.Y : Axis.Z; }

    public AxisDirection getAxisDirection() { return x + y + z > 0 ? AxisDirection.POSITIVE : AxisDirection.NEGATIVE; }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP; case UP -> DOWN; case NORTH -> SOUTH; case SOUTH -> NORTH; case WEST -> EAST; case EAST -> WEST;
        };
    }

    /** Turned clockwise about the vertical axis, seen from above; up and down stay. */
    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH; default -> this;
        };
    }


    public static Direction get(AxisDirection dir, Axis axis) {
        for (Direction d : values()) if (d.getAxis() == axis && d.getAxisDirection() == dir) return d;
        return UP;
    }

    @Override public String getSerializedName() { return name().toLowerCase(java.util.Locale.ROOT); }

    public enum Axis implements StringRepresentable {
        X, Y, Z;


        @Override public String getSerializedName() { return name().toLowerCase(java.util.Locale.ROOT); }
    }

    public enum AxisDirection {
        POSITIVE(1), NEGATIVE(-1);

        private final int step;

        AxisDirection(int step) { this.step = step; }

    }

    /** The four horizontal directions. */
    public enum Plane implements Iterable<Direction> {
        HORIZONTAL;

        @Override public java.util.Iterator<Direction> iterator() { return java.util.List.of(NORTH, EAST, SOUTH, WEST).iterator(); }
    }
    public String getName() { return name().toLowerCase(java.util.Locale.ROOT); }
    /**
     * For a zero vector, DOWN wins here, since its dot of 0 beats negative infinity and later ties
     * don't replace it; Minecraft starts from a tiny positive bound and keeps NORTH.
     */
    public static Direction getNearest(double x, double y, double z) {
        Direction best = NORTH;
        double max = Double.NEGATIVE_INFINITY;
        for (Direction d : values()) {
            double dot = x * d.x + y * d.y + z * d.z;
            if (dot > max) { max = dot; best = d; }
        }
        return best;
    }
    /**
     * Wraps negatives with floorMod, so -1 gives EAST; Minecraft takes the absolute remainder,
     * giving WEST.
     */
    public static Direction from2DDataValue(int value) { return new Direction[]{SOUTH, WEST, NORTH, EAST}[Math.floorMod(value, 4)]; }
}
