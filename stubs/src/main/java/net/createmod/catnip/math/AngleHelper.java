// Stand-in for Create (catnip): only what this project calls; no game logic.
package net.createmod.catnip.math;

import net.minecraft.core.Direction;

public final class AngleHelper {
    private AngleHelper() {}

    /** The yaw, in degrees, at which a horizontal direction faces (south 0, west 90, north 180, east 270). */
    public static float horizontalAngle(Direction d) {
        return switch (d) {
            case SOUTH -> 0; case WEST -> 90; case NORTH -> 180; case EAST -> 270; default -> 0;
        };
    }
}
