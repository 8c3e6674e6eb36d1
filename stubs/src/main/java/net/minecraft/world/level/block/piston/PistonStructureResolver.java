// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

/** The blocks a piston would push and destroy. */
public class PistonStructureResolver {
    private final List<BlockPos> toPush = new ArrayList<>(), toDestroy = new ArrayList<>();

    public PistonStructureResolver(Level level, BlockPos pistonPos, Direction direction, boolean extending) {
        this.pushDirection = extending ? direction : direction.getOpposite();
    }

    /**
     * Always true with both lists empty, unlike Minecraft, which gathers the blocks to push and
     * destroy and returns false for immovable blocks or too many blocks.
     */
    public boolean resolve() { return true; }
    public List<BlockPos> getToPush() { return toPush; }
    public List<BlockPos> getToDestroy() { return toDestroy; }

    private Direction pushDirection;

    public Direction getPushDirection() { return pushDirection; }
}
