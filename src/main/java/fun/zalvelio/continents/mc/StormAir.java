package fun.zalvelio.continents.mc;

import fun.zalvelio.continents.core.ContinentGenerator;
import fun.zalvelio.continents.core.SeaStorms;
import fun.zalvelio.continents.core.StormIsland;
import fun.zalvelio.continents.core.Turbulence;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Storm turbulence state: a periodically refreshed snapshot of the overworld's storms and the
 * turbulence config, the shared turbulence clock, and the air pressure inside storms.
 */
public final class StormAir {
    /** Pressure is untouched at or below this height and fully affected from {@link #AIR_FULL} up. */
    static final double AIR_LOW = 70;
    static final double AIR_FULL = 86;

    private static final double MIN_PRESSURE = 0.05; // storm air thins, never chokes

    /**
     * Each reader copies this into a local first, so all its checks see one snapshot.
     */
    private static volatile Snapshot snapshot;
    private static volatile boolean everywhere;
    private static volatile double clock;

    record Snapshot(ServerLevel level, ContinentGenerator gen, StormIsland storm, SeaStorms seas,
                    double wall, double sea, double depth, double speed, double rock) {
        /** Storm strength at a position: the stronger of the island storm wall and the sea storms. */
        double strength(double x, double z) {
            if (everywhere) {
                return 1;
            }
            double s = 0;
            if (storm != null && wall > 0) {
                s = wall * storm.rain(gen.stormDistance(x, z));
            }
            if (seas != null && sea > 0) {
                s = Math.max(s, sea * seas.intensity(x, z));
            }
            return s;
        }

        long seed() {
            return gen.seed();
        }
    }

    private StormAir() {
    }

    static void onServerTick(ServerTickEvent.Post event) {
        if (!Config.TURBULENCE_ENABLED.get()) {
            // Turning the config off clears the snapshot, and every snapshot() call then returns
            // null.
            snapshot = null;
            return;
        }
        // Refreshed once a second.
        if (snapshot != null && event.getServer().getTickCount() % 20 != 0) {
            return;
        }
        ServerLevel level = event.getServer().overworld();
        ContinentsAccess.Found found = ContinentsAccess.find(level);
        if (found == null) {
            snapshot = null;
            return;
        }
        ContinentGenerator gen = found.generator();
        snapshot = new Snapshot(level, gen, gen.storm(), ContinentsAccess.seaStorms(gen),
                Config.TURBULENCE_WALL.get(), Config.TURBULENCE_SEA.get(),
                Config.TURBULENCE_POCKETS.get(), Config.TURBULENCE_SPEED.get(),
                Math.toRadians(Config.TURBULENCE_ROCK.get()));
    }

    static void onServerStopped(ServerStoppedEvent event) {
        snapshot = null;
        // Resets the dev force-on so it does not carry into the next server started in this
        // process.
        everywhere = false;
    }

    /** Dev force-on: full storm strength everywhere. */
    static void forceEverywhere(boolean on) {
        everywhere = on;
    }

    /** The current snapshot if it belongs to {@code level}, else null. */
    static Snapshot snapshot(Level level) {
        Snapshot s = snapshot;
        // Any other level, for example another dimension, gets null.
        return s != null && s.level == level ? s : null;
    }

    /** Advances the turbulence clock by {@code dt} and returns the new time. */
    static double advance(double dt) {
        double t = clock + dt;
        clock = t;
        return t;
    }

    /** Air pressure multiplier at a point; 1 outside storms and below {@link #AIR_LOW}. */
    public static double pressure(Level level, double x, double y, double z) {
        Snapshot s = snapshot;
        // Zero depth turns storm pressure off.
        if (s == null || s.level != level || s.depth <= 0 || y <= AIR_LOW) {
            return 1;
        }
        double storm = s.strength(x, z);
        if (storm <= 0) {
            return 1;
        }
        // Storm effect ramps with height; y 78 gives smoothstep(70, 86, 78) = 0.5 of the strength.
        double air = Turbulence.pressure(s.seed(), storm * smoothstep(AIR_LOW, AIR_FULL, y),
                x, z, clock, s.depth);
        return Math.max(MIN_PRESSURE, air);
    }

    static double smoothstep(double a, double b, double x) {
        // x at a gives 0, x at b gives 1, the midpoint gives 0.5, and values outside clamp.
        double t = (x - a) / (b - a);
        t = t < 0 ? 0 : t > 1 ? 1 : t;
        return t * t * (3 - 2 * t);
    }
}
