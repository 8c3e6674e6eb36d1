// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape BLOCK = new VoxelShape(new AABB(0, 0, 0, 1, 1, 1));
    private static final VoxelShape EMPTY = new VoxelShape(new AABB(0, 0, 0, 0, 0, 0));

    private Shapes() {}

    public static VoxelShape block() { return BLOCK; }

    public static VoxelShape empty() { return EMPTY; }

    /** The union of shapes, as their common bounding box. */
    public static VoxelShape or(VoxelShape first, VoxelShape... others) {
        double x1 = first.bounds().minX, y1 = first.bounds().minY, z1 = first.bounds().minZ;
        double x2 = first.bounds().maxX, y2 = first.bounds().maxY, z2 = first.bounds().maxZ;
        for (VoxelShape s : others) {
            x1 = Math.min(x1, s.bounds().minX); y1 = Math.min(y1, s.bounds().minY); z1 = Math.min(z1, s.bounds().minZ);
            x2 = Math.max(x2, s.bounds().maxX); y2 = Math.max(y2, s.bounds().maxY); z2 = Math.max(z2, s.bounds().maxZ);
        }
        // Minecraft keeps the exact union instead, so gaps between shapes count as filled only
        // here.
        return new VoxelShape(new net.minecraft.world.phys.AABB(x1, y1, z1, x2, y2, z2));
    }
}
