// Stand-in for Create: only what this project calls; no game logic.
package com.simibubi.create.api.contraption;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Checks Create asks before a contraption moves a block. */
public final class BlockMovementChecks {
    /**
     * Only collected here and never asked, where Create consults these checks before moving a
     * block.
     */
    private static final List<MovementAllowedCheck> MOVEMENT_ALLOWED = new ArrayList<>();

    private BlockMovementChecks() {}

    public static void registerMovementAllowedCheck(MovementAllowedCheck check) { MOVEMENT_ALLOWED.add(check); }

    @FunctionalInterface
    public interface MovementAllowedCheck {
        CheckResult isMovementAllowed(BlockState state, Level level, BlockPos pos);
    }

    public enum CheckResult { SUCCESS, FAIL, PASS }
}
