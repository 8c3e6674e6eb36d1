// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

/** A block's shape, as its bounding box. */
public class VoxelShape {
    private final AABB bounds;

    public VoxelShape(AABB bounds) { this.bounds = bounds; }

    /**
     * Returns the zero box for an empty shape, unlike Minecraft, which throws.
     */
    public AABB bounds() { return bounds; }

    public java.util.List<AABB> toAabbs() { return isEmpty() ? java.util.List.of() : java.util.List.of(bounds); }

    public boolean isEmpty() { return bounds.getXsize() <= 0 || bounds.getYsize() <= 0 || bounds.getZsize() <= 0; }

    public double max(net.minecraft.core.Direction.Axis axis) {
        return switch (axis) { case X -> bounds.maxX; case Y -> bounds.maxY; case Z -> bounds.maxZ; };
    }
}
