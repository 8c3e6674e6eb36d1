package fun.zalvelio.cores;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Pure geometry and pacing for the {@link HeartProtocol} stages from Time Stop through Nexus: stage
 * plans, timings, hazard tests and seeded layouts.
 */
public final class HeartAbsolute {

    private HeartAbsolute() {}

    static final float PI = (float) Math.PI;
    static final float TWO_PI = (float) (Math.PI * 2);

    /** Whether the kind is one of the stages handled here. */
    public static boolean owns(HeartProtocol.Kind k) {
        // Membership depends on enum declaration order: every kind declared from TIMESTOP through
        // VINES, inclusive, counts as owned. Reordering HeartProtocol.Kind changes this test. A
        // null kind is never owned.
        return k != null && k.ordinal() >= HeartProtocol.Kind.TIMESTOP.ordinal()
                && k.ordinal() <= HeartProtocol.Kind.VINES.ordinal();
    }

    /** The stages that drop shards; {@link HeartProtocol.Kind#NEXUS} never does. */
    public static boolean shards(HeartProtocol.Kind k) {
        return owns(k) && k != HeartProtocol.Kind.NEXUS;
    }

    /** The eight stages a plan is dealt from; Nexus is always added last. */
    private static final HeartProtocol.Kind[] POOL = {
        HeartProtocol.Kind.TIMESTOP, HeartProtocol.Kind.EYE, HeartProtocol.Kind.SILENT,
        HeartProtocol.Kind.PULSAR, HeartProtocol.Kind.VINES, HeartProtocol.Kind.STORM,
        HeartProtocol.Kind.SIGIL, HeartProtocol.Kind.MATRIX
    };

    /** The stages for one seed: six of the pool shuffled without repeats, then Nexus. */
    public static HeartProtocol.Kind[] plan(int seed) {
        // The pool is cloned so the shuffle never reorders the shared POOL array.
        HeartProtocol.Kind[] pool = POOL.clone();
        // The seed is widened to long before multiplying, so large seeds do not overflow int. The
        // same seed always deals the same plan, and the two stages left at the end of the shuffle
        // are skipped.
        Random r = new Random(seed * 5303L + 11);
        // Fisher–Yates shuffle: each position from the end swaps with a random index at or below
        // it.
        for (int i = pool.length - 1; i > 0; i--) {
            int j = r.nextInt(i + 1);
            HeartProtocol.Kind k = pool[i];
            pool[i] = pool[j];
            pool[j] = k;
        }
        // Only the first six shuffled stages are kept, and Nexus is always last, at index 6.
        HeartProtocol.Kind[] plan = new HeartProtocol.Kind[7];
        System.arraycopy(pool, 0, plan, 0, 6);
        plan[6] = HeartProtocol.Kind.NEXUS;
        return plan;
    }

    // ------------------------------------------------------------------
    // Timing and damage.
    // ------------------------------------------------------------------

    public static final int STAGE_LENGTH = 1400;
    public static final int NEXUS_LENGTH = 1200;

    public static final float DAMAGE_SCALE = 1.25f;

    public static final float HAZARD_DAMAGE = 8.0f;
    public static final float STRIKE_DAMAGE = 9.0f;
    public static final float PUNISH_DAMAGE = 10.0f;
    public static final float VOID_DAMAGE = 7.0f;
    public static final float BURST_DAMAGE = 9.0f;
    public static final float BURST_SPLASH = 6.0f;

    public static int length(HeartProtocol.Kind k) {
        // Nexus runs 1200 ticks and every other stage 1400.
        return k == HeartProtocol.Kind.NEXUS ? NEXUS_LENGTH : STAGE_LENGTH;
    }

    // ==================================================================
    // Seeded randomness, so every side derives the same layout.
    // ==================================================================

    private static Random random(int seed, int a, int b) {
        // The arithmetic is done in long, so negative or large seeds cannot overflow. Each (a, b)
        // pair gives a separate stream for the same seed, so features salted differently never
        // share draws. Every side must keep the same salts and draw order to derive identical
        // layouts.
        return new Random(seed * 2654435761L + a * 73771L + b * 9781L + 25214903917L);
    }

    private static float cosOf(float a) { return (float) Math.cos(a); }
    private static float sinOf(float a) { return (float) Math.sin(a); }

    /** Smoothstep, clamped to [0, 1]. */
    public static float smooth(float q) {
        // Inputs below 0 give 0 and inputs above 1 give 1. For example, smooth(0.25) = 0.15625 and
        // smooth(0.5) = 0.5.
        q = Math.max(0, Math.min(1, q));
        return q * q * (3 - 2 * q);
    }

    private static final Map<Long, Object> CACHE = new ConcurrentHashMap<>();

    private static <T> T cached(int seed, int slot, Supplier<T> make) {
        // The slot sits in the high 32 bits and the seed in the low 32. The mask stops a negative
        // seed from sign-extending into the slot bits. Each kind of value needs its own slot
        // range, because the stored object is cast back unchecked.
        long key = ((long) slot << 32) ^ (seed & 0xffffffffL);
        Object v = CACHE.get(key);
        if (v == null) {
            // The whole cache is dropped past 1024 entries to bound memory. Builders depend only
            // on seed and slot, so a dropped value is rebuilt identically.
            if (CACHE.size() > 1024) CACHE.clear();
            v = make.get();
            // When two threads race to build the same key, the first stored value wins and both
            // callers get that single instance.
            Object was = CACHE.putIfAbsent(key, v);
            if (was != null) v = was;
        }
        // This cast is unchecked, so one slot must always hold the same type.
        @SuppressWarnings("unchecked") T typed = (T) v;
        return typed;
    }

    /** Perpendicular distance from a point to the line through (ax, az) along {@code a}. */
    public static float lineDistance(float ax, float az, float a, float x, float z) {
        // This is the cross product with the unit direction (cos a, sin a). It measures distance
        // to the whole infinite line, so points behind (ax, az) are measured too.
        return Math.abs((x - ax) * sinOf(a) - (z - az) * cosOf(a));
    }

    // ==================================================================
    // Shards and pylons.
    // ==================================================================

    public static final int SHARDS = 3;
    public static final int SHARD_FROM = 90, SHARD_GAP = 50;
    public static final int PYLONS = 4, BREAK_HOLD = 40;
    public static final float SHARD_PICK = 1.4f, PYLON_REACH = 2.4f, PYLON_R = 21.5f;
    public static final int TAG_SHARD = 7000, TAG_CARRY = 7100, TAG_PYLON = 7200, TAG_BREAK = 7300, TAG_PUNISH = 7310;

    public static final int HUNT_EVERY = 45, HUNT_TELL = 18, TAG_HUNT = 7320, HUNTS = 40;
    public static final float HUNT_R = 1.8f;

    public static float[] pylon(int seed, HeartProtocol.Kind kind, int k, float a) {
        if (kind == HeartProtocol.Kind.SPLIT) {
            // On Split each pylon follows island k, 3 units beyond the island's centre distance.
            float angle = islandAngle(seed, k, a);
            float d = islandDistance(a) + 3.0f;
            return new float[] {cosOf(angle) * d, sinOf(angle) * d};
        }
        // Other stages place their pylons on the diagonals.
        float angle = PI / 4 + k * PI / 2;
        // k = 0 sits at 45°. With PYLON_R 21.5 that is about (15.20, 15.20).
        return new float[] {cosOf(angle) * PYLON_R, sinOf(angle) * PYLON_R};
    }

    /** A shard's position; on Split it is relative to its island, on Vines it is a maze cell. */
    public static float[] shardSpot(int seed, HeartProtocol.Kind kind, int n) {
        // The salt includes the stage ordinal, so each stage gets its own shard layout, and n
        // picks the shard.
        Random r = random(seed, 900 + kind.ordinal(), n);
        if (kind == HeartProtocol.Kind.SPLIT) {
            float angle = r.nextFloat() * TWO_PI;
            // The radius is under 2.4, so the shard stays well inside ISLAND_R 5.5 of its island.
            float d = r.nextFloat() * 2.4f;
            return new float[] {cosOf(angle) * d, sinOf(angle) * d};
        }
        if (kind == HeartProtocol.Kind.VINES) {
            for (;;) {
                // Rejection sampling over cells -5..5 until one lies inside the maze disc and is
                // not the centre cell or one of its four neighbours (i² + j² ≥ 2). Cells such as
                // (2, 0) qualify, so the loop always ends.
                int i = r.nextInt(11) - 5, j = r.nextInt(11) - 5;
                if (leafInner(i, j) && i * i + j * j >= 2) {
                    return new float[] {i * LEAF_CELL, j * LEAF_CELL};
                }
            }
        }
        float angle = r.nextFloat() * TWO_PI;
        // Other stages use a ring from 7 to 17 from the centre.
        float d = 7.0f + r.nextFloat() * 10.0f;
        return new float[] {cosOf(angle) * d, sinOf(angle) * d};
    }

    /** The world position of a shard spot; on Split it follows the island it sits on. */
    public static float[] shardAt(int seed, HeartProtocol.Kind kind, int n, float mx, float mz, float a) {
        if (kind != HeartProtocol.Kind.SPLIT) return new float[]{mx, mz};
        // Shard n rides island (n + 1) mod ISLANDS, so shard 0 is on island 1 and shard 2 on
        // island 3.
        float[] island = island(seed, Math.floorMod(n + 1, ISLANDS), a);
        return new float[] {island[0] + mx, island[1] + mz};
    }

    // ==================================================================
    // Hazard tests.
    // ==================================================================

    /** Whether a body at this point is hit by the stage's hazards at stage time {@code a}. */
    public static boolean hits(HeartProtocol.Kind k, int seed, float a, float x, float z, float feet, float height) {
        // Times before 0 or from the stage length on never hit.
        if (a < 0 || a >= length(k)) return false;
        return switch (k) {
            case TIMESTOP -> orbHit(seed, a, x, z, feet, height) || tsRingHit(a, x, z, feet);
            case EYE -> shadowHit(seed, a, x, z, feet);
            case PULSAR -> pulsarHit(seed, a, x, z, feet, PULSAR_ON);
            case SPLIT -> splitVoid(seed, a, x, z, feet) || islandRingHit(seed, a, x, z, feet);
            case VINES -> leafHit(seed, a, x, z, feet);
            case STORM -> stormRim(a, x, z, feet) || randomBoltHit(seed, a, x, z, feet);
            case MATRIX -> matrixBurns(seed, a, x, z, feet);
            case NEXUS -> nexusHit(seed, a, x, z, feet, height);
            // Silent, Sigil and any other kind have no positional hazard in this test.
            default -> false;
        };
    }

    /** Whether the point is over the void on stages that have one. */
    public static boolean voidHit(HeartProtocol.Kind k, int seed, float a, float x, float z, float feet) {
        // Unlike hits, this applies no stage-length window.
        return switch (k) {
            case SPLIT -> splitVoid(seed, a, x, z, feet);
            case NEXUS -> nexusVoid(a, x, z, feet);
            default -> false;
        };
    }

    // ==================================================================
    // Time Stop: orbs that move only while time flows, and rings.
    // ==================================================================

    /** A lead-in, then cycles of freeze followed by flow. */
    public static final int TS_START = 60, TS_CYCLE = 100, TS_FREEZE = 60, TS_FLOW = 40;

    public static final int ORBS = 26;
    public static final float ORB_SPEED = 0.34f, ORB_R = 0.7f, ORB_Y = 1.1f, ORB_WALL = 23f;

    public static final float TS_RING_SPEED = 0.6f, TS_RING_HALF = 0.5f;

    public static final int EYE_OPEN = 60, GAZE_LIMIT = 9, TEAR_EVERY = 28, TEAR_TELL = 24, BLINK_TELL = 26;
    public static final float GAZE_COS = 0.97f, EYE_Y = 22f, EYE_ORBIT = 11f, EYE_SPIN = 0.011f;
    public static final float SHADOW_R = 3.6f, TEAR_R = 2.4f, BLINK_R = 2.6f;
    public static final int TAG_TEAR = 7450, TAG_BLINK = 7400;

    /**
     * Before TS_START the cycle is clamped to 0 instead of going negative.
     */
    public static int tsCycle(float a) { return Math.max(0, (int) Math.floor((a - TS_START) / TS_CYCLE)); }

    /** Progress through the current flow window in [0, 1), or -1 while frozen or before the start. */
    public static float tsFlow(float a) {
        if (a < TS_START) return -1f;
        // For example, a = 180 gives p = 20, still frozen. a = 240 gives p = 80, so the flow
        // progress is (80 − 60) / 40 = 0.5.
        float p = (a - TS_START) % TS_CYCLE;
        return p < TS_FREEZE ? -1f : (p - TS_FREEZE) / TS_FLOW;
    }

    /**
     * One orb's path during one flow window: from the start to the bounce point, then to the end.
     * {@code split} is the fraction of the window spent before the bounce.
     */
    public record OrbLeg(float sx, float sz, float bx, float bz, float ex, float ez, float split) {
        public float[] at(float q) {
            // For q in [0, split) the orb moves toward the bounce point, then toward the end. A
            // leg without a bounce has split 1 and an identical bounce point and end.
            if (q <= 0) return new float[] {sx, sz};
            if (q >= 1) return new float[] {ex, ez};
            if (q < split) {
                return new float[] {sx + (bx - sx) * q / split, sz + (bz - sz) * q / split};
            }
            // The floor on 1 − split only guards a split just under 1 from a huge division.
            float k = (q - split) / Math.max(1.0e-4f, 1 - split);
            return new float[] {bx + (ex - bx) * k, bz + (ez - bz) * k};
        }
    }

    /**
     * Every orb's legs for every cycle. An orb that reaches the wall reflects off it once; each leg
     * starts where the previous one ended.
     */
    public static OrbLeg[][] orbs(int seed) {
        return cached(seed, 1, () -> {
            // 16 cycles × 100 ticks plus the 60-tick lead-in covers past the 1400-tick stage.
            // Later cycles reuse the last leg, because orbAt clamps.
            int cycles = 16;
            OrbLeg[][] out = new OrbLeg[cycles][ORBS];
            Random r = random(seed, 1, 1);
            float[] x = new float[ORBS], z = new float[ORBS];
            for (int i = 0; i < ORBS; i++) {
                // Orbs start 3 to 21 from the centre, inside the 23-unit wall.
                float angle = r.nextFloat() * TWO_PI, d = 3 + r.nextFloat() * 18;
                x[i] = cosOf(angle) * d;
                z[i] = sinOf(angle) * d;
            }
            // Each flow window moves an orb 40 × 0.34 = 13.6 units.
            float len = TS_FLOW * ORB_SPEED;
            for (int cy = 0; cy < cycles; cy++) {
                for (int i = 0; i < ORBS; i++) {
                    // Draws go per cycle, then per orb, in this order. Changing the order changes
                    // every layout, and all sides must agree on it.
                    float dir = r.nextFloat() * TWO_PI;
                    float dx = cosOf(dir), dz = sinOf(dir);
                    // Distance along the ray to the wall circle.
                    float b = x[i] * dx + z[i] * dz, cc = x[i] * x[i] + z[i] * z[i] - ORB_WALL * ORB_WALL;
                    // This solves |p + t·d| = ORB_WALL for the forward root. Since the orb is
                    // inside the wall, the product term is negative and the hit is positive. The
                    // max(0, ...) only absorbs rounding.
                    float hit = -b + (float) Math.sqrt(Math.max(0, b * b - cc));
                    OrbLeg leg;
                    if (hit < len) {
                        // Reflect across the wall's outward normal for the rest of the leg.
                        float bx = x[i] + dx * hit, bz = z[i] + dz * hit, l = (float) Math.hypot(bx, bz);
                        float nx = bx / l, nz = bz / l, dot = dx * nx + dz * nz;
                        // Reflection r = d − 2(d·n)n about the wall normal at the bounce point.
                        float rx = dx - 2 * dot * nx, rz = dz - 2 * dot * nz;
                        float ex = bx + rx * (len - hit), ez = bz + rz * (len - hit);
                        float el = (float) Math.hypot(ex, ez);
                        // Only one bounce is modelled per leg, so an end that still lands outside
                        // is pulled back to 0.5 inside the wall.
                        if (el > ORB_WALL - 0.5f) { ex *= (ORB_WALL - 0.5f) / el; ez *= (ORB_WALL - 0.5f) / el; }
                        leg = new OrbLeg(x[i], z[i], bx, bz, ex, ez, hit / len);
                    } else {
                        float ex = x[i] + dx * len, ez = z[i] + dz * len;
                        leg = new OrbLeg(x[i], z[i], ex, ez, ex, ez, 1);
                    }
                    out[cy][i] = leg;
                    // The next leg starts from this possibly clamped end, so legs always chain
                    // without gaps.
                    x[i] = leg.ex();
                    z[i] = leg.ez();
                }
            }
            return out;
        });
    }

    public static float[] orbAt(int seed, int i, float a) {
        OrbLeg[][] legs = orbs(seed);
        int cy = Math.min(legs.length - 1, tsCycle(a));
        float q = tsFlow(a);
        // While frozen the orb rests at the start of the current cycle's leg, which is where the
        // previous leg ended.
        return legs[cy][i].at(q < 0 ? 0 : q);
    }

    private static boolean orbHit(int seed, float a, float x, float z, float feet, float height) {
        // Orbs cannot hit during the first 40 ticks.
        if (a < 40) return false;
        // Skip the per-orb checks when the body is entirely above or below the orbs' height band.
        if (feet > 1.8f || feet + height < ORB_Y - ORB_R) return false;
        for (int i = 0; i < ORBS; i++) {
            float[] o = orbAt(seed, i, a);
            if ((o[0] - x) * (o[0] - x) + (o[1] - z) * (o[1] - z) < 0.96040004f) return true;
        }
        return false;
    }

    /** Rings appear from the third cycle on, every other cycle. */
    public static boolean tsRings(int cycle) { return cycle >= 3 && cycle % 2 == 1; }

    /** The expanding ring's radius during a flow window, or {@code NaN} when there is none. */
    public static float tsRing(float a) {
        float q = tsFlow(a);
        if (q < 0 || !tsRings(tsCycle(a))) return Float.NaN;
        // The radius grows to 40 × 0.6 = 24 by the end of a flow window.
        return q * TS_FLOW * TS_RING_SPEED;
    }

    private static boolean tsRingHit(float a, float x, float z, float feet) {
        float r = tsRing(a);
        // Only feet below 0.75 are hit, so a jump clears the ring.
        return !Float.isNaN(r) && feet < 0.75f && Math.abs(Math.hypot(x, z) - r) < 0.78f;
    }

    // ------------------------------------------------------------------
    // Eye: an orbiting eye that punishes standing under it and looking at it.
    // ------------------------------------------------------------------

    public static float[] eye(int seed, float a) {
        // The eye orbits at radius 11 and height 22. At 0.011 rad per tick one orbit takes about
        // 571 ticks.
        float angle = random(seed, 2, 0).nextFloat() * TWO_PI + EYE_SPIN * a;
        return new float[] {cosOf(angle) * EYE_ORBIT, EYE_Y, sinOf(angle) * EYE_ORBIT};
    }

    /**
     * The eye opens over the first 60 ticks.
     */
    public static float eyeOpen(float a) { return smooth(a / EYE_OPEN); }

    /** Standing in the eye's shadow once it is open. */
    private static boolean shadowHit(int seed, float a, float x, float z, float feet) {
        if (a < EYE_OPEN || feet > 4) return false;
        float[] e = eye(seed, a);
        return (e[0] - x) * (e[0] - x) + (e[2] - z) * (e[2] - z) < 15.0543995f;
    }

    /** Whether a player at (px, py, pz) looking along (lx, ly, lz) is looking at the eye. */
    public static boolean gazing(int seed, float a, float px, float py, float pz, float lx, float ly, float lz) {
        if (a < EYE_OPEN) return false;
        float[] e = eye(seed, a);
        float dx = e[0] - px, dy = e[1] - py, dz = e[2] - pz;
        float l = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // This assumes (lx, ly, lz) is unit length. A cosine above 0.97 means within about 14° of
        // the eye. The length check avoids dividing by zero when standing at the eye.
        return l > 1.0e-3f && (dx * lx + dy * ly + dz * lz) / l > GAZE_COS;
    }

    /** The stage time at which tear {@code n} locks its target. */
    public static int tearLock(int n) { return 80 + n * TEAR_EVERY; }

    public static int tears() { return 46; }

    // ------------------------------------------------------------------
    // Silent: a noise meter fed by movement and shriekers.
    // ------------------------------------------------------------------

    public static final float NOISE_MAX = 100f, NOISE_WALK = 1.1f, NOISE_SPRINT = 2.8f, NOISE_SNEAK = 0.15f;
    public static final float NOISE_JUMP = 14f, NOISE_DECAY = 0.7f, NOISE_AFTER = 45f, NOISE_SHRIEKER = 1.6f;
    public static final float SHRIEKER_R = 3.2f, SONIC_HALF = 1.5f;
    public static final int SONIC_TELL = 20, SHRIEKERS = 6, SHRIEKER_PERIOD = 200;
    public static final int TAG_SONIC = 7500, TAG_NOISE = 7550;

    /** The noise level after one tick, from what the player did that tick. */
    public static float noise(float noise, float speed, boolean sneaking, boolean sprinting, boolean jumped, boolean nearShrieker) {
        // Speed under 0.03 counts as standing still. Sneaking takes precedence over sprinting, and
        // sprinting over walking.
        float gain = speed < 0.03f ? 0 : sneaking ? NOISE_SNEAK : sprinting ? NOISE_SPRINT : NOISE_WALK;
        if (jumped) gain += NOISE_JUMP;
        if (nearShrieker) gain += NOISE_SHRIEKER;
        // Decay applies every tick. For example, walking nets +0.4 a tick, sneaking nets −0.55,
        // and a jump adds 14 at once. The result is clamped to [0, 100].
        return Math.max(0, Math.min(NOISE_MAX, noise + gain - NOISE_DECAY));
    }

    /** Where shrieker {@code k} stands; the layout changes every shrieker period. */
    public static float[] shrieker(int seed, float a, int k) {
        // (int) a is divided by the period with integer division. For example, a = 450 is period
        // 2, giving stream 16 + k. Each period reserves 8 indices, but only 6 are used.
        Random r = random(seed, 3, (int) a / SHRIEKER_PERIOD * 8 + k);
        // Shrieker k stays within the first 0.6 of its sixth of the circle, 5 to 19 from the
        // centre, so shriekers never swap sectors.
        float angle = (k + r.nextFloat() * 0.6f) * TWO_PI / SHRIEKERS, d = 5 + r.nextFloat() * 14;
        return new float[] {cosOf(angle) * d, sinOf(angle) * d};
    }

    public static boolean nearShrieker(int seed, float a, float x, float z) {
        for (int k = 0; k < SHRIEKERS; k++) {
            float[] p = shrieker(seed, a, k);
            if ((p[0] - x) * (p[0] - x) + (p[1] - z) * (p[1] - z) < SHRIEKER_R * SHRIEKER_R) return true;
        }
        return false;
    }

    /** Distance from a point to the sonic beam aimed through (mx, mz). */
    public static float sonicDistance(float mx, float mz, float x, float z) {
        return HeartProtocol.beamDistance((float) Math.atan2(mz, mx), x, z);
    }

    // ------------------------------------------------------------------
    // Pulsar: a rotating beam from an orbiting source, floor heat, and mint zones.
    // ------------------------------------------------------------------

    private static float pulsarBase(int seed) { return random(seed, 4, 0).nextFloat() * TWO_PI; }
    /**
     * The beam's turn direction, +1 or −1, fixed per seed.
     */
    private static float pulsarTurn(int seed) { return random(seed, 4, 1).nextBoolean() ? 1 : -1; }

    public static final int PULSAR_ON = 60;

    public static final int HEAT_WINDOW = 28;

    /** The beam source on its orbit of radius {@code r}. */
    public static float[] source(int seed, float a, float r) {
        // The source orbits at 0.008 rad per tick, while the beam turns at its own spin rate,
        // independent of the source's position.
        float angle = pulsarBase(seed) + SOURCE_SPIN * a;
        return new float[] {cosOf(angle) * r, sinOf(angle) * r};
    }

    public static float pulsarAngle(int seed, float a, float spin) {
        return pulsarBase(seed) * 2 + pulsarTurn(seed) * spin * a;
    }

    public static final float SOURCE_R = 9f, SOURCE_SPIN = 0.008f, BEAM_SPIN = 0.048f;
    public static final float PULSAR_HALF = 0.55f, PULSAR_TOP = 0.9f, HEAT_MAX = 100f;
    public static final float HEAT_HOT = 3f, HEAT_COOL = 0.8f, HEAT_MINT = 6f, HEAT_AFTER = 30f, BURST_R = 4f;
    public static final float MINT_R = 2.8f, MINT_ORBIT = 15f, MINT_SPIN = -0.006f;
    public static final int TAG_HEAT = 7600, TAG_BURST = 7650;

    private static boolean pulsarHit(int seed, float a, float x, float z, float feet, int on) {
        if (a < on || feet >= PULSAR_TOP) return false;
        float[] src = source(seed, a, SOURCE_R);
        return lineDistance(src[0], src[1], pulsarAngle(seed, a, BEAM_SPIN), x, z) < 0.83000004f;
    }

    /** Whether a floor spot lies in the area the beam swept over the last heat window. */
    public static boolean hot(int seed, float a, float x, float z) {
        if (a < PULSAR_ON) return false;
        float[] src = source(seed, a, SOURCE_R);
        float theta = (float) Math.atan2(z - src[1], x - src[0]);
        float phi = pulsarAngle(seed, a, BEAM_SPIN);
        // The beam line extends both ways from the source, so angles are compared modulo π. Java's
        // % keeps the dividend's sign, so a negative remainder is shifted up. d is how far the
        // point trails the beam in its turning direction.
        float d = (pulsarTurn(seed) * (phi - theta)) % PI;
        if (d < 0) d += PI;
        // The swept arc grows until a full window: 0.048 × 28 ≈ 1.34 rad.
        return d <= BEAM_SPIN * Math.min(HEAT_WINDOW, a - PULSAR_ON);
    }

    /** The heat after one tick: mint cools fast, a hot floor heats, anything else cools slowly. */
    public static float heat(int seed, float a, float heat, float x, float z, boolean onFloor) {
        // Mint is checked first, so it cools even on a hot floor. From full heat, 100 / 6 means
        // about 17 ticks to clear.
        if (inMint(seed, a, x, z)) return Math.max(0, heat - HEAT_MINT);
        // From 0, a hot floor reaches 100 in 34 ticks.
        if (onFloor && hot(seed, a, x, z)) return Math.min(HEAT_MAX, heat + HEAT_HOT);
        return Math.max(0, heat - HEAT_COOL);
    }

    public static float[] mint(int seed, float a, int k) {
        // There are two zones opposite each other (k × π), a quarter turn off the pulsar base,
        // orbiting against the positive spin.
        float angle = pulsarBase(seed) + PI / 2 + k * PI + MINT_SPIN * a;
        return new float[] {cosOf(angle) * MINT_ORBIT, sinOf(angle) * MINT_ORBIT};
    }

    public static boolean inMint(int seed, float a, float x, float z) {
        for (int k = 0; k < 2; k++) {
            float[] m = mint(seed, a, k);
            if ((m[0] - x) * (m[0] - x) + (m[1] - z) * (m[1] - z) < MINT_R * MINT_R) return true;
        }
        return false;
    }

    // ------------------------------------------------------------------
    // Split: four rotating islands over a void that periodically draw together.
    // ------------------------------------------------------------------

    public static final int ISLANDS = 4;

    public static final float ISLAND_R = 5.5f, APART = 15f, TOUCH = 7.4f, ISLAND_SPIN = 0.006f;
    public static final int SPLIT_WARN = 80, SPLIT_CYCLE = 230;
    public static final float ISLAND_RING_SPEED = 0.25f, ISLAND_RING_HALF = 0.45f;
    public static final int ISLAND_RING_EVERY = 65;

    /** The islands' distance from the centre, shrinking from APART towards TOUCH late in each cycle. */
    public static float islandDistance(float a) {
        // Islands hold 15 from the centre until 170, then ease to 7.4 by 190, hold until 240 and
        // ease back out by 260.
        float p = splitTime(a);
        float k = p < 170 ? 0 : p < 190 ? smooth((p - 170) / 20f)
                : p < 240 ? 1 : 1 - smooth((p - 240) / 20f);
        return APART + (TOUCH - APART) * k;
    }

    /** Whether the islands count as touching at this time. */
    public static boolean touching(float a) {
        float p = splitTime(a);
        return p >= 186 && p < 244;
    }

    /**
     * The time within a 230-tick cycle, carried on past 230 through the first 30 ticks of the
     * next cycle, while the islands of the cycle before ease apart.
     */
    private static float splitTime(float a) {
        float p = Math.max(0, a) % SPLIT_CYCLE;
        return a >= SPLIT_CYCLE && p < 260 - SPLIT_CYCLE ? p + SPLIT_CYCLE : p;
    }

    public static float islandAngle(int seed, int k, float a) {
        Random r = random(seed, 5, 0);
        float base = r.nextFloat() * TWO_PI;
        float turn = r.nextBoolean() ? 1 : -1;
        // All islands share one base angle and one turn direction, a quarter turn apart, so the
        // formation rotates rigidly.
        return base + k * PI / 2 + turn * ISLAND_SPIN * a;
    }

    public static float[] island(int seed, int k, float a) {
        float angle = islandAngle(seed, k, a);
        float d = islandDistance(a);
        return new float[] {cosOf(angle) * d, sinOf(angle) * d};
    }

    /** The island under a point, or -1. */
    public static int islandOf(int seed, float a, float x, float z) {
        for (int k = 0; k < ISLANDS; k++) {
            float[] i = island(seed, k, a);
            // At 7.4 from the centre, neighbouring centres are about 10.47 apart, under 2 ×
            // ISLAND_R, so discs can overlap. The lowest index wins.
            if ((i[0] - x) * (i[0] - x) + (i[1] - z) * (i[1] - z) < ISLAND_R * ISLAND_R) return k;
        }
        return -1;
    }

    private static boolean splitVoid(int seed, float a, float x, float z, float feet) {
        // Feet at 0.6 or higher never count as over the void, and nothing is void before
        // SPLIT_WARN.
        if (a < SPLIT_WARN || feet >= 0.6f) return false;
        // Points 26.5 or more from the centre are not handled by this test.
        if (x * x + z * z >= 26.5f * 26.5f) return false;
        return islandOf(seed, a, x, z) < 0;
    }

    /** The radius of the ring expanding from island {@code k}, or {@code NaN} when there is none. */
    public static float islandRing(float a, int k) {
        if (a < SPLIT_WARN) return Float.NaN;
        // Ring k runs 20 ticks behind ring k − 1 and repeats every 65 ticks, growing 0.25 a tick.
        // For example, a = 140, k = 0 gives (140 % 65) × 0.25 = 2.5. A ring vanishes on reaching
        // 5.5, after 22 ticks.
        float r = (a + k * 20) % ISLAND_RING_EVERY * ISLAND_RING_SPEED;
        return r < ISLAND_R ? r : Float.NaN;
    }

    private static boolean islandRingHit(int seed, float a, float x, float z, float feet) {
        if (feet >= 0.75f) return false;
        for (int k = 0; k < ISLANDS; k++) {
            float r = islandRing(a, k);
            if (Float.isNaN(r)) continue;
            float[] i = island(seed, k, a);
            if (Math.abs(Math.hypot(x - i[0], z - i[1]) - r) < 0.73f) return true;
        }
        return false;
    }

    // ------------------------------------------------------------------
    // Vines: a hedge maze regrown each round, with a blight front sweeping across it.
    // ------------------------------------------------------------------

    public static final int LEAF_ROUND = 460, LEAF_GROW = 26, LEAF_WITHER = 16, LEAF_N = 5, BLIGHT_FROM = 56;

    public static final float LEAF_CELL = 4f, LEAF_INNER = 18.5f, LEAF_HALF = 0.5f, LEAF_TOP = 3.2f;
    public static final float LEAF_PHANTOM = 0.22f, LEAF_LOOPS = 0.2f;
    public static final float BLIGHT_SPEED = 0.075f, BLIGHT_START = -26f, BLIGHT_RETREAT = 1.2f;
    public static final int LEAF_GATES = 6;

    /**
     * Cell (4, 2) is inner: its centre is 17.89 from the origin. Cell (4, 3) is not: its centre is
     * 20 away.
     */
    public static boolean leafInner(int i, int j) { return Math.abs(i) <= LEAF_N && Math.abs(j) <= LEAF_N && Math.hypot(i * LEAF_CELL, j * LEAF_CELL) <= LEAF_INNER; }

    /** Which maze round a stage time falls in, or -1 before the stage starts. */
    public static int leafRound(float a) { return a < 0 ? -1 : (int) (a / LEAF_ROUND); }

    /** How far the hedges have grown at round time {@code p}: rising at the start, withering at the end. */
    public static float leafRise(float p) {
        int solid = LEAF_ROUND - LEAF_WITHER;
        // Hedges rise over the first 26 ticks and wither over the last 16, from 444 to 460.
        return p >= solid ? 1 - (p - solid) / LEAF_WITHER : Math.min(1, p / (float) LEAF_GROW);
    }

    /** Whether the hedges are fully grown and damaging at round time {@code p}. */
    public static boolean leafSolid(float p) { return p >= LEAF_GROW && p < LEAF_ROUND - LEAF_WITHER; }

    /** Wall grids indexed by cell offset by {@code LEAF_N + 1}; {@code v} walls are on +i, {@code h} walls on +j. */
    public record LeafMaze(byte[][] v, byte[][] h) {
        public byte vertical(int i, int j) { return at(v, i, j); }
        public byte horizontal(int i, int j) { return at(h, i, j); }
        private static byte at(byte[][] g, int i, int j) {
            int a = i + LEAF_N + 1, b = j + LEAF_N + 1;
            // Grids are 13 wide, covering cells −6..6. Indices off the grid read as no wall.
            return a < 0 || b < 0 || a >= g.length || b >= g.length ? NO_WALL : g[a][b];
        }
    }

    public static final byte NO_WALL = 0, HEDGE = 1, PHANTOM = 2;

    /**
     * Recursive backtracker over the cells inside the disc. Afterwards some interior walls are
     * removed to make loops, a few rim walls are opened as gates, and some remaining walls become
     * phantoms. Cached per seed and round.
     */
    public static LeafMaze leafMaze(int seed, int round) {
        return cached(seed, 1600 + round, () -> {
            Random r = random(seed, 1600, round);
            int size = LEAF_N * 2 + 3;
            byte[][] v = new byte[size][size], h = new byte[size][size];
            boolean[][] seen = new boolean[size][size];
            List<int[]> rim = new ArrayList<>();
            // Walls between two inner cells, and between inner and outer cells (the rim).
            for (int i = -LEAF_N - 1; i <= LEAF_N; i++)
                for (int j = -LEAF_N - 1; j <= LEAF_N; j++) {
                    boolean in = leafInner(i, j);
                    // A wall on the +i side exists wherever inside/outside changes (a rim wall) or
                    // both cells are inner. Rim walls are also listed so gates can be opened
                    // later.
                    if (in != leafInner(i + 1, j) || (in && leafInner(i + 1, j))) {
                        v[i + LEAF_N + 1][j + LEAF_N + 1] = HEDGE;
                        if (in != leafInner(i + 1, j)) rim.add(new int[] {0, i, j});
                    }
                    if (in != leafInner(i, j + 1) || (in && leafInner(i, j + 1))) {
                        h[i + LEAF_N + 1][j + LEAF_N + 1] = HEDGE;
                        if (in != leafInner(i, j + 1)) rim.add(new int[] {1, i, j});
                    }
                }
            ArrayDeque<int[]> stack = new ArrayDeque<>();
            // Carving starts from the centre cell, which is always inner. Each random choice
            // consumes a draw, so draw order fixes the layout.
            stack.push(new int[] {0, 0});
            seen[LEAF_N + 1][LEAF_N + 1] = true;
            int[][] steps = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
            while (!stack.isEmpty()) {
                int[] c = stack.peek();
                List<int[]> open = new ArrayList<>();
                for (int[] d : steps) {
                    int ni = c[0] + d[0], nj = c[1] + d[1];
                    if (!leafInner(ni, nj) || seen[ni + LEAF_N + 1][nj + LEAF_N + 1]) continue;
                    open.add(new int[] {ni, nj, d[0], d[1]});
                }
                if (open.isEmpty()) { stack.pop(); continue; }
                int[] n = open.get(r.nextInt(open.size()));
                carve(v, h, c[0], c[1], n[2], n[3]);
                seen[n[0] + LEAF_N + 1][n[1] + LEAF_N + 1] = true;
                stack.push(new int[] {n[0], n[1]});
            }
            // Knock out some interior walls so the maze has loops.
            for (int i = -LEAF_N; i <= LEAF_N; i++)
                for (int j = -LEAF_N; j <= LEAF_N; j++) {
                    if (!leafInner(i, j)) continue;
                    // Each interior hedge has a one-in-five chance of being removed here. Rim
                    // walls are excluded, because the neighbour must be inner.
                    if (leafInner(i + 1, j) && v[i + LEAF_N + 1][j + LEAF_N + 1] == HEDGE && r.nextFloat() < 0.2f) v[i + LEAF_N + 1][j + LEAF_N + 1] = NO_WALL;
                    if (leafInner(i, j + 1) && h[i + LEAF_N + 1][j + LEAF_N + 1] == HEDGE && r.nextFloat() < 0.2f) h[i + LEAF_N + 1][j + LEAF_N + 1] = NO_WALL;
                }
            // Open a few random gates in the rim.
            Collections.shuffle(rim, r);
            // When there are fewer rim walls than LEAF_GATES, they all open.
            for (int g = 0; g < Math.min(LEAF_GATES, rim.size()); g++) {
                int[] w = rim.get(g);
                (w[0] == 0 ? v : h)[w[1] + LEAF_N + 1][w[2] + LEAF_N + 1] = NO_WALL;
            }
            // Some remaining walls become phantoms.
            for (byte[][] grid : new byte[][][] {v, h})
                for (byte[] row : grid)
                    for (int k = 0; k < row.length; k++)
                        if (row[k] == HEDGE && r.nextFloat() < LEAF_PHANTOM) row[k] = PHANTOM;
            // Phantoms come from any wall still standing as HEDGE after loops and gates, including
            // rim walls.
            return new LeafMaze(v, h);
        });
    }

    private static void carve(byte[][] v, byte[][] h, int i, int j, int di, int dj) {
        // A step toward −i or −j clears the wall stored on the neighbour's + side, because each
        // cell stores only its + walls.
        if (di == 1) v[i + LEAF_N + 1][j + LEAF_N + 1] = NO_WALL;
        else if (di == -1) v[i - 1 + LEAF_N + 1][j + LEAF_N + 1] = NO_WALL;
        else if (dj == 1) h[i + LEAF_N + 1][j + LEAF_N + 1] = NO_WALL;
        else h[i + LEAF_N + 1][j - 1 + LEAF_N + 1] = NO_WALL;
    }

    /** Distance to the nearest solid hedge segment near the point, or 99 if none is near. */
    public static float hedgeDistance(LeafMaze m, float x, float z) {
        // The 4 × 4 window of cells around the point covers every segment that can be within a
        // cell of it.
        int ci = Math.round(x / LEAF_CELL), cj = Math.round(z / LEAF_CELL);
        float best = 99, c = LEAF_CELL;
        for (int i = ci - 2; i <= ci + 1; i++)
            for (int j = cj - 2; j <= cj + 1; j++) {
                // Only HEDGE counts, so phantom walls never block or hit here. The vertical wall
                // of cell (i, j) lies at x = (i + 0.5)·c, from z = (j − 0.5)·c to (j + 0.5)·c.
                if (m.vertical(i, j) == HEDGE) best = Math.min(best, segment((i + 0.5f) * c, (j - 0.5f) * c, (i + 0.5f) * c, (j + 0.5f) * c, x, z));
                if (m.horizontal(i, j) == HEDGE) best = Math.min(best, segment((i - 0.5f) * c, (j + 0.5f) * c, (i + 0.5f) * c, (j + 0.5f) * c, x, z));
            }
        return best;
    }

    private static float segment(float ax, float az, float bx, float bz, float x, float z) {
        float dx = bx - ax, dz = bz - az, l = dx * dx + dz * dz;
        // A degenerate segment is treated as its start point. Otherwise the projection is clamped
        // to the segment's ends.
        float q = l < 1.0e-6f ? 0 : Math.max(0, Math.min(1, ((x - ax) * dx + (z - az) * dz) / l));
        float px = ax + dx * q - x, pz = az + dz * q - z;
        return (float) Math.sqrt(px * px + pz * pz);
    }

    /** The direction the blight advances from in this round. */
    public static float blightAngle(int seed, int round) {
        return random(seed, 1500, round).nextFloat() * TWO_PI;
    }

    /**
     * The blight front's position along its direction at round time {@code p}, or {@code NaN} before
     * it starts. It advances until the hedges wither, then retreats.
     */
    public static float blightFront(float p) {
        if (p < BLIGHT_FROM) return Float.NaN;
        float end = LEAF_ROUND - LEAF_WITHER;
        // The front starts at −26 on tick 56 and reaches −26 + 0.075 × 388 = 3.1 at tick 444. It
        // then falls 1.2 a tick.
        float front = BLIGHT_START + BLIGHT_SPEED * (Math.min(p, end) - BLIGHT_FROM);
        return p < end ? front : front - (p - end) * BLIGHT_RETREAT;
    }

    public static boolean blighted(int seed, float a, float x, float z) {
        int round = leafRound(a);
        float front = blightFront(a - round * LEAF_ROUND);
        if (Float.isNaN(front)) return false;
        float angle = blightAngle(seed, round);
        // Points whose projection onto the angle's direction lies below the front are blighted, so
        // the covered side grows toward the angle as the front rises.
        return x * cosOf(angle) + z * sinOf(angle) < front;
    }

    private static boolean leafHit(int seed, float a, float x, float z, float feet) {
        if (a >= STAGE_LENGTH) return false;
        int round = leafRound(a);
        float p = a - round * LEAF_ROUND;
        // Blight is tested before hedges, so it hits low feet even while hedges are growing or
        // withering.
        if (feet < 1.0f && blighted(seed, a, x, z)) return true;
        return leafSolid(p) && feet < LEAF_TOP && hedgeDistance(leafMaze(seed, round), x, z) < LEAF_HALF + 0.3f;
    }

    // ------------------------------------------------------------------
    // Storm: wind, covers whose lee shelters from it, the rim, and bolts.
    // ------------------------------------------------------------------

    public static final int STORM_ON = 50, BOLT_EVERY = 36, BOLT_TELL = 18;
    public static final int RANDOM_EVERY = 22, RANDOM_TELL = 20, COVERS = 8;

    public static final float WIND_MIN = 0.03f, WIND_GUST = 0.035f, LEE_DEPTH = 4.5f, LEE_HALF = 1.6f;
    public static final float RIM = 23.4f, RANDOM_R = 2.6f;

    /** The wind as {dirX, dirZ, strength}: a slowly turning direction with gusts, ramping up after the start. */
    public static float[] wind(int seed, float a) {
        // Before the storm starts, the strength is 0. The direction is only a placeholder.
        if (a < STORM_ON) return new float[] {1, 0, 0};
        Random r = random(seed, 6, 0);
        float angle = r.nextFloat() * TWO_PI + (r.nextBoolean() ? 1 : -1) * 0.0045f * a;
        float phase = r.nextFloat() * TWO_PI;
        float gust = Math.max(0, sinOf(a * 0.045f + phase));
        float ramp = smooth((a - STORM_ON) / 40f);
        // Gusts use the squared positive half of a sine. At full ramp, strength runs from 0.03 to
        // 0.065.
        return new float[] {cosOf(angle), sinOf(angle), (WIND_MIN + WIND_GUST * gust * gust) * ramp};
    }

    /** The covers for a seed. */
    public static HeartProtocol.Cover[] stormCovers(int seed) {
        return cached(seed, 6, () -> {
            Random r = random(seed, 6, 1);
            float base = r.nextFloat() * TWO_PI;
            HeartProtocol.Cover[] out = new HeartProtocol.Cover[COVERS];
            for (int k = 0; k < COVERS; k++) {
                // Evenly spread around the ring with a little jitter.
                float angle = base + k * TWO_PI / COVERS + (r.nextFloat() - 0.5f) * 0.3f;
                // Covers alternate between 9 and 15 from the centre, with up to ±0.15 rad of
                // jitter.
                float dist = k % 2 == 0 ? 9f : 15f;
                out[k] = new HeartProtocol.Cover(angle, dist, 20, 1405);
            }
            return out;
        });
    }

    /** Sheltered: downwind of a standing cover, within its lee. */
    public static boolean lee(int seed, float a, float x, float z) {
        float[] w = wind(seed, a);
        for (HeartProtocol.Cover cover : stormCovers(seed)) {
            if (!cover.stands(a)) continue;
            for (float[] cell : cover.cells()) {
                float vx = cell[0] - x, vz = cell[1] - z;
                // up > 0 means the cell lies upwind of the point, since the wind vector (cos, sin)
                // has unit length. The point is sheltered when within 4.5 downwind and 1.6 across.
                float up = -(vx * w[0] + vz * w[1]);
                float across = Math.abs(vx * w[1] - vz * w[0]);
                if (up > 0 && up < LEE_DEPTH && across < LEE_HALF) return true;
            }
        }
        return false;
    }

    private static boolean stormRim(float a, float x, float z, float feet) {
        // 547.56 is RIM squared (23.4²).
        return a >= STORM_ON && feet < 3 && x * x + z * z > RIM * RIM;
    }

    /** The stage time at which bolt {@code n} locks its target. */
    public static int boltLock(int n) { return 80 + n * BOLT_EVERY; }

    public static int bolts() { return 36; }

    public static final float BOLT_R = 2.2f;
    public static final int TAG_BOLT = 7700;

    /** Random bolt {@code m} as {x, z, strike time}. */
    public static float[] randomBolt(int seed, int m) {
        Random r = random(seed, 7, m);
        float angle = r.nextFloat() * TWO_PI, d = 4 + r.nextFloat() * 16;
        // The strike time is 80 + 22m. Bolt 59, the last of randomBolts(), strikes at 1378.
        return new float[] {cosOf(angle) * d, sinOf(angle) * d, 60 + m * RANDOM_EVERY + RANDOM_TELL};
    }

    public static int randomBolts() { return 60; }

    private static boolean randomBoltHit(int seed, float a, float x, float z, float feet) {
        if (a < 80 || feet > 4) return false;
        // This equals (a − 80) / 22: the latest bolt struck at or before a. The a < 80 guard keeps
        // m from going negative. For example, a = 124 gives m = 2, which hits on ticks 124 and
        // 125.
        int m = (int) ((a - STORM_ON - 10 - RANDOM_TELL) / RANDOM_EVERY);
        float[] b = randomBolt(seed, m);
        return a >= b[2] && a < b[2] + 2 && (b[0] - x) * (b[0] - x) + (b[1] - z) * (b[1] - z) < 8.294399f;
    }

    // ------------------------------------------------------------------
    // Sigil: runes to stand on.
    // ------------------------------------------------------------------

    public static final int SIGIL_CYCLE = 225, RUNE_SHOW = 20, SEAL_CLOSE = 180;
    public static final float RUNE_R = 1.9f, RUNE_SPIN = 0.006f;
    public static final int TAG_SEAL_OK = 7800, TAG_SEAL_FAIL = 7850;

    /** The position of rune {@code slot} in a round; with a single player it circles the centre. */
    public static float[] rune(int seed, int round, int slot, int players, float p) {
        float[][] spots = cached(seed, 100 + round, () -> {
            Random r = random(seed, 8, round);
            float[][] out = new float[4][];
            for (int k = 0; k < 4; k++) {
                // Try to keep the runes apart; the last attempt is kept either way.
                for (int tries = 0; tries < 40; tries++) {
                    // Spots lie 6 to 18 from the centre. The attempt count is capped, so the loop
                    // always ends.
                    float angle = r.nextFloat() * TWO_PI, d = 6 + r.nextFloat() * 12;
                    float[] spot = {cosOf(angle) * d, sinOf(angle) * d};
                    boolean apart = true;
                    for (int j = 0; j < k; j++)
                        apart &= Math.hypot(spot[0] - out[j][0], spot[1] - out[j][1]) > 8.0;
                    out[k] = spot;
                    if (apart) break;
                }
            }
            return out;
        });
        // floorMod maps any slot, including negative ones, onto the four spots.
        float[] spot = spots[Math.floorMod(slot, 4)];
        if (players > 1) return spot;
        float d = (float) Math.hypot(spot[0], spot[1]);
        // Alone, the rune starts circling after RUNE_SHOW, reversing direction on odd rounds. At p
        // = 120 it has turned 0.006 × 100 = 0.6 rad.
        float angle = (float) Math.atan2(spot[1], spot[0]) + RUNE_SPIN * Math.max(0, p - RUNE_SHOW) * (round % 2 == 0 ? 1 : -1);
        return new float[] {cosOf(angle) * d, sinOf(angle) * d};
    }

    public static boolean onRune(int seed, int round, int slot, int players, float p, float x, float z) {
        float[] r = rune(seed, round, slot, players, p);
        return (r[0] - x) * (r[0] - x) + (r[1] - z) * (r[1] - z) < 4.4099994f;
    }

    // ------------------------------------------------------------------
    // Matrix: a sum to solve; every tile but the answer's burns.
    // ------------------------------------------------------------------

    public static final int MATRIX_CYCLE = 220, MATRIX_SHOW = 10, MATRIX_BURN = 20;

    /** The round time at which the tiles burn; earlier each round, down to a floor. */
    public static int matrixClose(int round) { return Math.max(130, 175 - 15 * round); }

    public static final float TILE = 9f;
    public static final int MUL = 0, MUL_ADD = 1, MUL_SUB = 2, SUM_MUL = 3, DIV_ADD = 4, SQUARE_SUB = 5, MUL_DIFF = 6, TEMPLATES = 7;

    /** The tile of the 3x3 grid a point stands on, or -1 outside it. */
    public static int tileOf(float x, float z) {
        // The grid spans −13.5 to 13.5 on both axes, and tile 4 is the centre. tileCentre is the
        // inverse.
        int i = (int) Math.floor(x / TILE + 1.5f), j = (int) Math.floor(z / TILE + 1.5f);
        return i < 0 || i > 2 || j < 0 || j > 2 ? -1 : j * 3 + i;
    }

    public static float[] tileCentre(int n) { return new float[] {(n % 3 - 1) * TILE, (n / 3 - 1) * TILE}; }

    /**
     * A round's question as {a, kind, b, answer, answer tile, c}. The answer tile never repeats the
     * previous round's.
     */
    public static int[] question(int seed, int round) {
        return cached(seed, 200 + round, () -> {
            Random r = random(seed, 9, round);
            // Round 0 is always MUL and round 1 is MUL_ADD or MUL_SUB. Later rounds draw kinds 1
            // to 6, never plain MUL.
            int kind = round == 0 ? MUL : round == 1 ? 1 + r.nextInt(2) : 1 + r.nextInt(6);
            // From round 3, operands run up to 3 + 9 instead of 3 + 6.
            int c = 0, top = round >= 3 ? 10 : 7;
            int a, b;
            switch (kind) {
                case MUL -> { a = 3 + r.nextInt(7); b = 3 + r.nextInt(7); }
                case MUL_ADD -> { a = 3 + r.nextInt(top); b = 3 + r.nextInt(top); c = 2 + r.nextInt(18); }
                // a·b ≥ 9 keeps the bound positive, and c ≤ a·b − 5 keeps the answer at least 5.
                case MUL_SUB -> { a = 3 + r.nextInt(top); b = 3 + r.nextInt(top); c = 2 + r.nextInt(Math.min(18, a * b - 6)); }
                case SUM_MUL -> { a = 2 + r.nextInt(8); b = 2 + r.nextInt(8); c = 2 + r.nextInt(5); }
                // a is a multiple of b so the division is exact.
                case DIV_ADD -> { b = 2 + r.nextInt(8); a = b * (3 + r.nextInt(top)); c = 2 + r.nextInt(18); }
                // a ≥ 4 keeps the bound positive, and b ≤ a² − 1 keeps the answer at least 1.
                case SQUARE_SUB -> { a = 4 + r.nextInt(9); b = 1 + r.nextInt(Math.min(30, a * a - 1)); }
                // b ≥ c + 2, so b − c ≥ 2 and the answer is at least 4.
                default -> { a = 2 + r.nextInt(8); c = 1 + r.nextInt(8); b = c + 2 + r.nextInt(8); }
            }
            int answer = evaluate(kind, a, b, c);
            // The previous round is built (and cached) first. Rounds chain back to 0, so the tile
            // rule holds across every round.
            int last = round > 0 ? question(seed, round - 1)[4] : -1;
            int tile;
            do {
                // With nine tiles and at most one excluded, this loop always ends.
                tile = r.nextInt(9);
            } while (tile == last);
            return new int[] {a, kind, b, answer, tile, c};
        });
    }

    public static int evaluate(int kind, int a, int b, int c) {
        return switch (kind) {
            case MUL -> a * b;
            case MUL_ADD -> a * b + c;
            case MUL_SUB -> a * b - c;
            case SUM_MUL -> (a + b) * c;
            case DIV_ADD -> a / b + c;
            case SQUARE_SUB -> a * a - b;
            default -> a * (b - c);
        };
    }

    /** The question as shown to players. */
    public static String expression(int[] q) {
        int a = q[0], b = q[2], c = q[5];
        String body = switch (q[1]) {
            case MUL -> a + " \u00d7 " + b;
            case MUL_ADD -> a + " \u00d7 " + b + " + " + c;
            case MUL_SUB -> a + " \u00d7 " + b + " \u2212 " + c;
            case SUM_MUL -> "(" + a + " + " + b + ") \u00d7 " + c;
            case DIV_ADD -> a + " \u00f7 " + b + " + " + c;
            case SQUARE_SUB -> a + "\u00b2 \u2212 " + b;
            default -> a + " \u00d7 (" + b + " \u2212 " + c + ")";
        };
        return body + " = ?";
    }

    /** Plausible wrong answers: an order-of-operations mistake, a slip, and near misses. */
    private static int[] traps(int[] q) {
        int a = q[0], b = q[2], c = q[5], x = q[3];
        int order = switch (q[1]) {
            case MUL_ADD -> a * (b + c);
            case MUL_SUB -> a * (b - c);
            case SUM_MUL -> a + b * c;
            case DIV_ADD -> x - c;
            case SQUARE_SUB -> 2 * a - b;
            case MUL_DIFF -> a * b - c;
            default -> a + b;
        };
        int slip = switch (q[1]) {
            case MUL, MUL_ADD, MUL_SUB -> x + b;
            case SUM_MUL -> x + c;
            case DIV_ADD -> a - b + c;
            case SQUARE_SUB -> a * a + b;
            default -> x + a;
        };
        // Traps come first so the decoys favour believable mistakes. Any trap that is negative,
        // over 999 or repeated is rejected later.
        return new int[] {order, slip, x + 1, x - 1, x + 10, x - 10, x + 2, x - 2};
    }

    /** The numbers written on the nine tiles: the answer on its tile, distinct decoys elsewhere. */
    public static int[] numbers(int seed, int round) {
        return cached(seed, 300 + round, () -> {
            int[] q = question(seed, round);
            Random r = random(seed, 10, round);
            int[] out = new int[9];
            Set<Integer> used = new HashSet<>();
            // The answer is placed and reserved first, so no decoy can equal it.
            out[q[4]] = q[3];
            used.add(q[3]);
            int[] near = traps(q);
            int n = 0;
            for (int k = 0; k < 9; k++) {
                if (k == q[4]) continue;
                int v;
                do {
                    // While traps remain, each is taken with a 3-in-4 chance and consumed even if
                    // rejected. Otherwise a value within ±20 of the answer is drawn, floored at 0.
                    // The answer is at least 1, giving over 20 candidates for 8 decoys, so the
                    // loop ends.
                    v = n < near.length && r.nextInt(4) > 0 ? near[n++] : Math.max(0, q[3] + r.nextInt(41) - 20);
                } while (v < 0 || v > 999 || !used.add(v));
                out[k] = v;
            }
            return out;
        });
    }

    private static boolean matrixBurns(int seed, float a, float x, float z, float feet) {
        int round = (int) a / MATRIX_CYCLE;
        float p = a % MATRIX_CYCLE;
        int close = matrixClose(round);
        // Burning lasts 20 ticks from the close time and only reaches feet below 1.
        if (p < close || p >= close + MATRIX_BURN || feet >= 1) return false;
        // Points off the grid (tile −1) also burn.
        return tileOf(x, z) != question(seed, round)[4];
    }

    // ------------------------------------------------------------------
    // Nexus: a shrinking arena with sweeping arms, a pulsar beam, rings, and columns to hold.
    // ------------------------------------------------------------------

    public static final int NEXUS_B = 400;

    public static final int HOLD_FROM = 800, HOLD_SWITCH = 130;

    public static final int NEXUS_RINGS = 50, NEXUS_TEAR_EVERY = 32, NEXUS_TEAR_TELL = 22;
    public static final float NEXUS_MIN_R = 13f, COLUMN_R = 5f, COLUMN_HALF = 1.7f, HOLD_NEED = 0.75f;
    public static final float ARM_SPIN = 0.018f, NEXUS_RING_SPEED = 0.3f, NEXUS_SOURCE_R = 5f, NEXUS_BEAM_SPIN = 0.035f, NEXUS_TEAR_R = 2.2f;
    public static final int TAG_HOLD = 7900, TAG_NEXUS_TEAR = 7950;

    /** The arena radius, shrinking from 24 to NEXUS_MIN_R over the first 300 ticks. */
    public static float arena(float a) { return 24f - (24f - NEXUS_MIN_R) * smooth(a / 300f); }

    private static boolean nexusVoid(float a, float x, float z, float feet) {
        // The edge counts 0.3 inside the arena radius. From tick 300 the radius stays at 13.
        return feet < 3f && x * x + z * z > (arena(a) - 0.3f) * (arena(a) - 0.3f);
    }

    /** The angle of arm {@code k}; the arms reverse direction every 150 ticks. */
    public static float armAngle(int seed, float a, int k) {
        // The angle is built from 150-tick segments turning alternately + and −. For example, a =
        // 200 gives base + 0.018 × 150 − 0.018 × 50 = base + 1.8.
        float base = random(seed, 11, 0).nextFloat() * TWO_PI;
        float angle = base;
        for (int seg = 0; seg * 150 < a; seg++) {
            angle += (seg % 2 == 0 ? 1 : -1) * ARM_SPIN * Math.min(150f, a - seg * 150);
        }
        return angle + k * PI / 2;
    }

    public static boolean armsOn(float a) { return a >= 40 && a < 400; }
    public static boolean pulsarOn(float a) { return a >= 430 && a < 800; }

    public static float nexusRing(float a) {
        if (a < 820) return Float.NaN;
        // Rings restart every 50 ticks from tick 820, growing 0.3 a tick. Once the arena is 13, a
        // ring vanishes after about 43 ticks.
        float r = (a - 800 - 20) % NEXUS_RINGS * NEXUS_RING_SPEED;
        return r < arena(a) ? r : Float.NaN;
    }

    private static boolean nexusHit(int seed, float a, float x, float z, float feet, float height) {
        if (armsOn(a)) {
            for (int k = 0; k < 4; k++) {
                if (HeartProtocol.beamDistance(armAngle(seed, a, k), x, z) > 0.8f) continue;
                // Odd arms are high and must be ducked; even arms are low and must be jumped.
                boolean hit = k % 2 == 1 ? feet + height > 1.6f : feet < 0.75f;
                if (hit) return true;
            }
        }
        if (pulsarOn(a) && feet < PULSAR_TOP) {
            float[] src = source(seed, a, NEXUS_SOURCE_R);
            if (lineDistance(src[0], src[1], pulsarAngle(seed, a, NEXUS_BEAM_SPIN), x, z) < 0.83000004f) return true;
        }
        float r = nexusRing(a);
        return !Float.isNaN(r) && feet < 0.75f && Math.abs(Math.hypot(x, z) - r) < 0.78f;
    }

    /** Column {@code k}, on the diagonals. */
    public static float[] column(int k) {
        float angle = PI / 4 + k * PI / 2;
        return new float[] {cosOf(angle) * COLUMN_R, sinOf(angle) * COLUMN_R};
    }

    /** With several players every column is live; alone, one column at a time in rotation. */
    public static boolean columnLive(float a, int k, int players) {
        if (a < HOLD_FROM) return false;
        // Alone, the live column advances every 130 ticks: column 0 for ticks 800–929, column 1
        // from 930, and so on.
        return players > 1 || k == (int) ((a - HOLD_FROM) / HOLD_SWITCH) % 4;
    }

    /**
     * One column is needed alone. Otherwise it is one per player, capped at 4.
     */
    public static int columnsNeeded(int players) { return players > 1 ? Math.min(4, players) : 1; }

    public static boolean inColumn(int k, float x, float z) {
        float[] p = column(k);
        return (p[0] - x) * (p[0] - x) + (p[1] - z) * (p[1] - z) < COLUMN_HALF * COLUMN_HALF;
    }

    /** The stage time at which Nexus tear {@code n} locks its target. */
    public static int nexusTearLock(int n) { return 440 + n * NEXUS_TEAR_EVERY; }

    public static int nexusTears() { return 10; }

    /** The progress gained in one tick from {@code held} occupied columns. */
    public static float holdStep(int held, int players) {
        // Holding every needed column fills progress in 400 ticks, and extra columns add nothing.
        // Two of three needed takes 600 ticks.
        return Math.min(1, (float) held / columnsNeeded(players)) / NEXUS_B;
    }

    /**
     * Stages 1 and 2 give 0, 3 and 4 give 1, 5 and 6 give 2, and 7 on gives 3. Stage 0 or below
     * gives 0.
     */
    public static int cracks(int stage) { return Math.max(0, Math.min(3, (stage - 1) / 2)); }
}
