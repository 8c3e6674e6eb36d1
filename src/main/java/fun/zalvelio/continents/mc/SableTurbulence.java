package fun.zalvelio.continents.mc;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.neoforge.event.ForgeSablePrePhysicsTickEvent;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import fun.zalvelio.continents.core.Turbulence;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Storm turbulence applied to Sable sub-levels.
 *
 * Each pre-physics tick, every sub-level inside a storm and clear of the ground gets the change in
 * the gust field over the time step added to its linear and angular velocity. Past {@link #GUARD}
 * of tilt the tipping part of the gust spin is dropped and righting spin is added instead.
 */
final class SableTurbulence {
    private static final double GROUND_LOW = 4;   // blocks above the ground: turbulence fades out
    private static final double GROUND_FULL = 14;
    private static final double GUARD = Math.toRadians(25);
    private static final double RIGHTING = 2;   // righting spin target, rad/s per radian past the guard

    private SableTurbulence() {
    }

    static void init() {
        NeoForge.EVENT_BUS.addListener(SableTurbulence::onPrePhysics);
    }

    private static void onPrePhysics(ForgeSablePrePhysicsTickEvent event) {
        SubLevelPhysicsSystem system = event.getPhysicsSystem();
        ServerLevel level = system.getLevel();
        StormAir.Snapshot snap = StormAir.snapshot(level);
        if (snap == null) {
            return;
        }
        double dt = event.getTimeStep();
        // The clock advances before the switch-off check, so it keeps running while turbulence is
        // off.
        double t = StormAir.advance(dt); // shared turbulence clock, advanced by the physics step
        // Zero speed and zero rock mean gust() has nothing to add.
        if (snap.speed() <= 0 && snap.rock() <= 0) {
            return; // turbulence switched off
        }
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return;
        }
        double[] now = new double[6];
        double[] before = new double[6]; // same gust one step back, for the per-step difference
        for (ServerSubLevel ship : container.getAllSubLevels()) {
            if (ship.isRemoved()) {
                continue;
            }
            Vector3dc p = ship.logicalPose().position();
            double storm = snap.strength(p.x(), p.z());
            if (storm <= 0) {
                continue;
            }
            // Fades the storm to 0 near the ground and in unloaded chunks.
            storm *= airborne(level, p);
            if (storm <= 0) {
                continue;
            }
            RigidBodyHandle body = system.getPhysicsHandle(ship);
            if (body == null || !body.isValid()) {
                continue;
            }
            // Indices 0 to 2 are linear velocity and 3 to 5 angular; evaluating at t and t - dt
            // turns the gust into a per-step change.
            Turbulence.gust(snap.seed(), storm, p.x(), p.z(), t, snap.speed(), snap.rock(), now);
            Turbulence.gust(snap.seed(), storm, p.x(), p.z(), t - dt, snap.speed(), snap.rock(), before);
            Vector3d spin = new Vector3d(now[3] - before[3], now[4] - before[4], now[5] - before[5]);
            // guard edits spin in place, so it must run before the velocities are added.
            guard(ship, body, storm, dt, spin);
            // Only the change in the gust over this step is added, so the velocities follow the field.
            body.addLinearAndAngularVelocity(
                new Vector3d(now[0] - before[0], now[1] - before[1], now[2] - before[2]), spin);
        }
    }

    /** Past the guard angle, refuses spin that tips the ship further and adds righting spin. */
    private static void guard(ServerSubLevel ship, RigidBodyHandle body, double storm, double dt, Vector3d spin) {
        Vector3d up = ship.logicalPose().orientation().transform(new Vector3d(0, 1, 0));
        double tilt = Math.acos(Mth.clamp(up.y, -1, 1));
        if (tilt <= GUARD) {
            return;
        }
        Vector3d axis = new Vector3d(up.z, 0, -up.x); // cross(+Y, up): positive spin about it tips further
        if (axis.lengthSquared() < 1e-9) {
            return; // fully inverted: no defined tilt axis
        }
        axis.normalize();
        // Only the tipping component is removed; spin about other axes is kept.
        double push = spin.dot(axis);
        if (push > 0) {
            spin.fma(-push, axis);
        }
        // Relax the current spin about the tilt axis toward a righting target that grows with the
        // tilt past the guard, scaled by storm strength and time step.
        double turning = body.getAngularVelocity(new Vector3d()).dot(axis);
        // Target grows with the overshoot: 35° of tilt is 10° past the guard, 0.1745 rad, giving
        // -0.349 rad/s.
        double back = -RIGHTING * (tilt - GUARD);
        if (turning > back) {
            // Each factor is capped at 1; with storm 1 and dt 0.05 the spin closes 20% of the gap
            // per step.
            spin.fma((back - turning) * Math.min(1, storm) * Math.min(1, 4 * dt), axis);
        }
    }

    /** 0 near the ground or in an unloaded chunk, rising to 1 from {@link #GROUND_FULL} blocks up. */
    private static double airborne(ServerLevel level, Vector3dc p) {
        int x = Mth.floor(p.x());
        int z = Mth.floor(p.z());
        if (!level.hasChunk(x >> 4, z >> 4)) {
            return 0;
        }
        // Height above the motion-blocking surface; 9 blocks up gives smoothstep(4, 14, 9) = 0.5.
        double height = p.y() - level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
        return StormAir.smoothstep(GROUND_LOW, GROUND_FULL, height);
    }
}
