// Stand-in for Sable: only what this project calls; no game logic.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.api.math.Pose3dc;

/** A ship: a sub-level with its pose in the level. */
public class ServerSubLevel {
    /**
     * Null here; Sable gives the ship's pose.
     */
    public Pose3dc logicalPose() { return null; }

    public boolean isRemoved() { return false; }
}
