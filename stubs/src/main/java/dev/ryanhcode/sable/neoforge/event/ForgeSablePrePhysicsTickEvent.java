// Stand-in for Sable: only what this project calls; no game logic.
package dev.ryanhcode.sable.neoforge.event;

import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import net.neoforged.bus.api.Event;

/** Posted before each physics step. */
public class ForgeSablePrePhysicsTickEvent extends Event {
    private final SubLevelPhysicsSystem system;
    private final double timeStep;

    public ForgeSablePrePhysicsTickEvent(SubLevelPhysicsSystem system, double timeStep) {
        this.system = system;
        this.timeStep = timeStep;
    }

    public SubLevelPhysicsSystem getPhysicsSystem() { return system; }

    public double getTimeStep() { return timeStep; }
}
