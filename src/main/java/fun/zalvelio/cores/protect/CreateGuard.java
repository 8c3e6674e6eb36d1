package fun.zalvelio.cores.protect;

import com.simibubi.create.api.contraption.BlockMovementChecks;

/**
 * Keeps Create's contraptions from moving blocks inside protected regions. Kept in its own class so
 * the Create classes it names are only loaded when it is used.
 */
public final class CreateGuard {

    private CreateGuard() {}

    /** Register with Create's movement-allowed check: protected blocks fail, everything else passes. */
    public static void register() {
        // Every block a contraption would take passes through this check, and FAIL stops it. On a
        // client level protectedAt is always false, so the check always passes there.
        BlockMovementChecks.registerMovementAllowedCheck((state, level, pos) ->
                StructureGuard.protectedAt(level, pos)
                        ? BlockMovementChecks.CheckResult.FAIL
                        : BlockMovementChecks.CheckResult.PASS);
    }
}
