// Stand-in for Sable: only what this project calls; no game logic.
package dev.ryanhcode.sable.api.physics.handle;

import org.joml.Vector3d;

/** A ship's rigid body in the physics engine. */
public class RigidBodyHandle {
    /**
     * Always false in this stub; Sable gives true for live bodies.
     */
    public boolean isValid() { return false; }

    public Vector3d getLinearVelocity(Vector3d out) { return out; }

    public Vector3d getAngularVelocity(Vector3d out) { return out; }

    public void addLinearAndAngularVelocity(Vector3d linear, Vector3d angular) {}
}
