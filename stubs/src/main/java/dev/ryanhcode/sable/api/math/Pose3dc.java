// Stand-in for Sable: only what this project calls; no game logic.
package dev.ryanhcode.sable.api.math;

import org.joml.Quaterniondc;
import org.joml.Vector3dc;

public interface Pose3dc {
    Vector3dc position();
    Quaterniondc orientation();
}
