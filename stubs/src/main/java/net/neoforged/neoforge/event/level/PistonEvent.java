// Stand-in for NeoForge: only what this project calls; no game logic.
package net.neoforged.neoforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class PistonEvent extends BlockEvent {
    private final Direction direction;
    private final PistonMoveType moveType;

    protected PistonEvent(Level level, BlockPos pos, Direction direction, PistonMoveType moveType) {
        super(level, pos);
        this.direction = direction;
        this.moveType = moveType;
    }

    public BlockPos getFaceOffsetPos() { return getPos().relative(direction); }

    /** The blocks the piston would move and destroy; null when the level is not a Level. */
    public PistonStructureResolver getStructureHelper() {
        LevelAccessor level = getLevel();
        if (!(level instanceof Level l)) return null;
        return new PistonStructureResolver(l, getPos(), direction, moveType == PistonMoveType.EXTEND);
    }

    public enum PistonMoveType { EXTEND, RETRACT }

    public static class Pre extends PistonEvent implements ICancellableEvent {
        public Pre(Level level, BlockPos pos, Direction direction, PistonMoveType moveType) { super(level, pos, direction, moveType); }
    }
}
