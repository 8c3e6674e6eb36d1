/*
 * Runs a timed turbulence probe on two Sable rafts in the overworld. launch builds each raft,
 * stores its start point in AT and the start tick in started, and registers onTick only once.
 * Every ten server ticks, onTick re-finds each raft through nearest, moves AT to the raft's new
 * position and appends a seven-value sample to SAMPLES. Once thirty seconds of ticks have passed,
 * report prints per-raft statistics and started goes back to -1, so onTick returns at once until
 * the next launch.
 */
package fun.zalvelio.continents.mc;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import fun.zalvelio.continents.core.SeaStorms;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.slf4j.Logger;

/**
 * Dev turbulence check. Assembles a small Sable raft above the world spawn and another above the
 * sea storm nearest to it, samples their height, tilt, speed and spin every half second for
 * {@link #SECONDS} seconds, and logs a summary for each.
 *
 * Each raft is tracked by the sub-level closest to where it was last seen, so the probe follows
 * the raft as it drifts.
 */
public final class SableDevCheck {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final int HEIGHT = 190;
    private static final int SECONDS = 30;
    private static final String[] LABELS = {"calm", "storm"};
    /**
     * One entry per raft slot, indexed like LABELS and holding x, y, z; each stays null until
     * launch fills it, so at() returns null before then.
     */
    private static final double[][] AT = new double[2][];
    private static final List<List<double[]>> SAMPLES = List.of(new ArrayList<>(), new ArrayList<>());
    /**
     * Server tick at which the current run began; -1 means no run is active.
     */
    private static long started = -1;
    /**
     * Keeps repeated launches from adding onTick to the event bus more than once.
     */
    private static boolean listening;

    private SableDevCheck() {
    }

    /** Craft slot i: 0 = calm raft, 1 = storm raft. */
    public static double[] at(int i) {
        return AT[i];
    }

    public static void launch(MinecraftServer server) {
        ServerLevel level = server.overworld();
        ContinentsAccess.Found found = ContinentsAccess.find(level);
        SeaStorms seas = found == null ? null : ContinentsAccess.seaStorms(found.generator());
        if (seas == null || seas.storms().isEmpty()) {
            LOGGER.warn("TURBULENCE no sea storm in this world");
            return;
        }
        BlockPos spawn = level.getSharedSpawnPos();
        // Linear scan for the storm with the smallest horizontal distance to spawn; ties keep the
        // earlier storm, and the check above guarantees the list is not empty.
        SeaStorms.Storm near = seas.storms().getFirst();
        for (SeaStorms.Storm s : seas.storms()) {
            if (Math.hypot(s.x() - spawn.getX(), s.z() - spawn.getZ())
                    < Math.hypot(near.x() - spawn.getX(), near.z() - spawn.getZ())) {
                near = s;
            }
        }
        // The cast truncates toward zero, so a storm at x = -12.7 gives block x = -12.
        int[][] spots = {{spawn.getX(), spawn.getZ()}, {(int) near.x(), (int) near.z()}};
        for (int i = 0; i < 2; i++) {
            int x = spots[i][0];
            int z = spots[i][1];
            // The arithmetic shift floors to the chunk coordinate, so x = -1 lands in chunk -1;
            // forcing the chunk keeps the raft loaded for the whole run.
            level.setChunkForced(x >> 4, z >> 4, true);
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    // Builds a 5 by 5 end stone deck centred on the spot; flag 3 updates
                    // neighbours and sends the change to clients.
                    level.setBlock(new BlockPos(x + dx, HEIGHT, z + dz), Blocks.END_STONE.defaultBlockState(), 3);
                }
            }
            level.setBlock(new BlockPos(x, HEIGHT + 1, z), Blocks.OAK_PLANKS.defaultBlockState(), 3);
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack(),
                    "sable assemble connected " + x + " " + HEIGHT + " " + z);
            // Starting guess for nearest, at the centre of the deck column, so x = 100 becomes
            // 100.5.
            AT[i] = new double[]{x + 0.5, HEIGHT, z + 0.5};
            StormAir.Snapshot snap = StormAir.snapshot(level);
            LOGGER.info("TURBULENCE {} raft at {} {} {}, storm {}", LABELS[i], x, HEIGHT, z,
                    snap == null ? "?" : String.format(Locale.ROOT, "%.2f", snap.strength(x, z)));
        }
        // Resetting the start tick restarts the timing, so a second launch begins again at t = 0.
        started = server.getTickCount();
        if (!listening) {
            listening = true;
            NeoForge.EVENT_BUS.addListener(SableDevCheck::onTick);
        }
    }

    private static void onTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Samples every 10 ticks, which is half a second at 20 ticks per second, at offsets 0, 10,
        // 20 and so on; does nothing while started is -1.
        if (started < 0 || (server.getTickCount() - started) % 10 != 0) {
            return;
        }
        ServerLevel level = server.overworld();
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return;
        }
        double seconds = (server.getTickCount() - started) / 20.0;
        for (int i = 0; i < 2; i++) {
            // Looks the raft up from its previous position so the probe follows its drift; if no
            // sub-level is in range, the slot logs "no raft" and AT keeps its last value.
            ServerSubLevel ship = nearest(container, AT[i]);
            if (ship == null) {
                LOGGER.info("TURBULENCE {} t={}s no raft", LABELS[i], seconds);
                continue;
            }
            Vector3dc p = ship.logicalPose().position();
            AT[i] = new double[]{p.x(), p.y(), p.z()};
            Vector3d up = ship.logicalPose().orientation().transform(new Vector3d(0, 1, 0));
            // Tilt is the angle between the raft's up vector and world +Y; the clamp keeps acos
            // defined when rounding pushes up.y past ±1. For example, up.y = 0.5 gives 60°.
            double tilt = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, up.y))));
            RigidBodyHandle body = container.physicsSystem().getPhysicsHandle(ship);
            Vector3d v = body.getLinearVelocity(new Vector3d());
            Vector3d w = body.getAngularVelocity(new Vector3d());
            StormAir.Snapshot snap = StormAir.snapshot(level);
            double storm = snap == null ? 0 : snap.strength(p.x(), p.z());
            double air = StormAir.pressure(level, p.x(), p.y(), p.z());
            // Layout: height, tilt in degrees, horizontal speed, vertical velocity, spin in
            // degrees per second, storm strength, air pressure.
            double[] sample = {p.y(), tilt, Math.hypot(v.x, v.z), v.y, Math.toDegrees(w.length()), storm, air};
            SAMPLES.get(i).add(sample);
            // Logs a line every 40 ticks, that is every 2 seconds, while samples are still taken
            // every half second.
            if ((server.getTickCount() - started) % 40 == 0) {
                LOGGER.info(String.format(Locale.ROOT,
                        "TURBULENCE %s t=%.0fs y=%.1f tilt=%.1f° speed=%.2f vy=%.2f spin=%.1f°/s storm=%.2f air=%.2f",
                        LABELS[i], seconds, sample[0], sample[1], sample[2], sample[3], sample[4], sample[5], sample[6]));
            }
        }
        // At 20 ticks per second, the run ends at offset 600 ticks, which is exactly 30.0 seconds.
        if (seconds >= SECONDS) {
            report();
            started = -1;
        }
    }

    private static ServerSubLevel nearest(ServerSubLevelContainer container, double[] at) {
        ServerSubLevel best = null;
        // Because the best distance starts at 48, only sub-levels within 48 blocks horizontally
        // can match; height is ignored, and the strict comparison below keeps the first of equally
        // distant ones.
        double bestD = 48;
        for (ServerSubLevel s : container.getAllSubLevels()) {
            if (s.isRemoved()) {
                continue;
            }
            Vector3dc p = s.logicalPose().position();
            double d = Math.hypot(p.x() - at[0], p.z() - at[2]);
            if (d < bestD) {
                bestD = d;
                best = s;
            }
        }
        return best;
    }

    private static void report() {
        for (int i = 0; i < 2; i++) {
            List<double[]> s = SAMPLES.get(i);
            if (s.isEmpty()) {
                LOGGER.info("TURBULENCE summary {}: no samples", LABELS[i]);
                continue;
            }
            double yMin = Double.POSITIVE_INFINITY, yMax = Double.NEGATIVE_INFINITY;
            // airMin starts at 1, so the reported minimum air never exceeds 1.
            double tiltMax = 0, tilt = 0, speed = 0, vy = 0, spin = 0, air = 0, airMin = 1;
            for (double[] a : s) {
                yMin = Math.min(yMin, a[0]);
                yMax = Math.max(yMax, a[0]);
                tiltMax = Math.max(tiltMax, a[1]);
                tilt += a[1];
                speed += a[2];
                // Vertical velocity is averaged as a magnitude, so rising and sinking do not
                // cancel out.
                vy += Math.abs(a[3]);
                spin += a[4];
                air += a[6];
                airMin = Math.min(airMin, a[6]);
            }
            int n = s.size();
            LOGGER.info(String.format(Locale.ROOT,
                    "TURBULENCE summary %s (%d samples): y %.1f..%.1f, tilt mean %.1f° max %.1f°, speed %.2f, |vy| %.2f, spin %.1f°/s, air mean %.2f min %.2f",
                    LABELS[i], n, yMin, yMax, tilt / n, tiltMax, speed / n, vy / n, spin / n, air / n, airMin));
        }
    }
}
