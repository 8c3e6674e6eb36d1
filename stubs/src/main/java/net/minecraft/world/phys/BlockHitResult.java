// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockHitResult extends HitResult {
    private final Direction direction;
    private final BlockPos blockPos;
    private final boolean miss;

    /**
     * Drops the inside flag, which Minecraft stores and reports through isInside.
     */
    public BlockHitResult(Vec3 location, Direction direction, BlockPos blockPos, boolean inside) { this(true, location, direction, blockPos); }

    private BlockHitResult(boolean hit, Vec3 location, Direction direction, BlockPos blockPos) {
        super(location);
        this.miss = !hit;
        this.direction = direction;
        this.blockPos = blockPos;
    }

    public static BlockHitResult miss(Vec3 location, Direction direction, BlockPos pos) { return new BlockHitResult(false, location, direction, pos); }

    public BlockPos getBlockPos() { return blockPos; }
    @Override public Type getType() { return miss ? Type.MISS : Type.BLOCK; }
}
