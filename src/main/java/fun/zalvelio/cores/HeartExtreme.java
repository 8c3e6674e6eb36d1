/*
 * Splits each hazard kind into rounds on one shared tick clock, and answers which hazards exist
 * and whether a body is hit at a given tick. Every result is built from an integer seed, the tick
 * and an array of player marks. Callers turn a shared t into a round and a round-local tick
 * through round and at, which rest on the per-kind end and skip values. hits then sends the query
 * to the test for that kind: rings, bouncing cubes, star links, drifting plates, falling pieces,
 * rotating squares, beats, maze walls or the shrinking arena. Seeded layouts are kept in a
 * size-capped concurrent map keyed by seed and slot, cube paths in a second map, and the last cube
 * list in a volatile field. Aimed hazards find their positions by tag through
 * HeartProtocol.marked.
 */
package fun.zalvelio.cores;

import fun.zalvelio.cores.HeartProtocol.Kind;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Timelines, seeded layouts and hit tests for the extreme heart kinds. Everything here is a pure
 * function of the seed, the shared clock and the players' marks, so server and client agree.
 */
public final class HeartExtreme {

    /**
     * Holds only static members.
     */
    private HeartExtreme() {}

    /** The empty mark table the shape queries fall back to. */
    private static final float[] NO_MARKS = {};

    /**
     * Depends on the declaration order of HeartProtocol.Kind: every kind declared at or after
     * MEMORY belongs here unless it is ECHO or HeartAbsolute claims it. Reordering the enum
     * constants changes which kinds are routed to this class.
     */
    public static boolean owns(HeartProtocol.Kind k) {
        return k != null && k.ordinal() >= HeartProtocol.Kind.MEMORY.ordinal()
                && k != HeartProtocol.Kind.ECHO && !HeartAbsolute.owns(k);
    }

    /** The first kind of each pair may be swapped for its partner in a plan. */
    private static final Kind[][] PAIRS = {
            {Kind.PRISONS, Kind.LABYRINTH},
            {Kind.RICOCHET, Kind.CONSTELLATION},
            {Kind.TESSERACT, Kind.RHYTHM}
    };

    /** MEMORY leads, OBLIVION ends, the five between shuffle, and each pair is a coin flip. */
    public static HeartProtocol.Kind[] plan(int seed) {
        // Slots 0 and 6 stay fixed; only slots 1 to 5 are permuted below.
        HeartProtocol.Kind[] p = {
                Kind.MEMORY, Kind.PRISONS, Kind.RICOCHET, Kind.FAULTS,
                Kind.GUILLOTINE, Kind.TESSERACT, Kind.OBLIVION};
        // The long constant makes the multiplication run in 64 bits, so large seeds do not wrap
        // before seeding.
        Random r = new Random(seed * 3917L);
        // Fisher–Yates shuffle limited to slots 1..5: at i = 5, nextInt(5) yields 0..4, so j falls
        // in 1..5. Slot 1 takes part through the swaps and needs no step of its own.
        for (int i = 5; i > 1; i--) {
            int j = 1 + r.nextInt(i);
            Kind k = p[i];
            p[i] = p[j];
            p[j] = k;
        }
        // A second stream with its own seed, so the coin flips do not come from the same sequence
        // as the shuffle.
        Random variant = new Random(seed * 7121L + 5L);
        // Each of PRISONS, RICOCHET and TESSERACT sits in exactly one of slots 1..5, and
        // nextBoolean is drawn only on a match, so exactly three flips are made. No replacement
        // kind is the first kind of another pair, so swaps never chain.
        for (int i = 1; i < 6; i++) {
            for (Kind[] pair : PAIRS) {
                if (p[i] == pair[0] && variant.nextBoolean()) p[i] = pair[1];
            }
        }
        return p;
    }

    /**
     * Length in ticks of a round's own clock. release and the default case of end are derived from
     * it; OBLIVION and any other kind fall to 240.
     */
    public static int cycle(Kind k) {
        return switch (k) {
            case MEMORY -> 330;
            case PRISONS -> 1100;
            case RICOCHET -> 1000;
            case CONSTELLATION -> 260;
            case FAULTS -> 230;
            case GUILLOTINE -> 1000;
            case TESSERACT -> 240;
            case RHYTHM -> 280;
            case LABYRINTH -> 325;
            default -> 240;
        };
    }

    /**
     * Round counts per kind. OBLIVION takes the default of 5, which matches the five chapters that
     * chapter() cycles through.
     */
    public static int rounds(Kind k) {
        return switch (k) {
            case MEMORY, LABYRINTH -> 3;
            case PRISONS, RICOCHET, GUILLOTINE -> 1;
            case CONSTELLATION, FAULTS, TESSERACT, RHYTHM -> 4;
            default -> 5;
        };
    }

    /** Total length of all rounds on the shared clock. */
    public static int length(Kind k) {
        // Equals the sum of end − skip over every round. For PRISONS, with one round, end = cycle
        // = 1100 and skip = 0, so the length is 1100.
        return roundStart(k, rounds(k));
    }

    // -- Shared timeline --------------------------------------------------------------------------------------

    public static int warning(Kind k) {
        // Per-kind lead ticks: 130 for MEMORY, 60 for GUILLOTINE, 70 for the rest.
        return k == Kind.MEMORY ? 130 : k == Kind.GUILLOTINE ? 60 : 70;
    }

    /** Twenty ticks before the end of a cycle. */
    public static int release(Kind k) {
        // For RICOCHET this is 980; after that tick cubes() returns no cubes.
        return cycle(k) - 20;
    }

    /** Ticks at the start of a round's own clock that the shared clock skips over. */
    public static int skip(Kind k, int r) {
        // The round's local clock starts at this tick when the shared clock enters the round, so
        // the lead-in before it is never played. For MEMORY in round 0 there are 4 steps:
        // memoryShowFrom is 116 − 52 = 64, so the skip is 60. In round 2 there are 6 steps, giving
        // 38 and a skip of 34. Math.max guards against a negative result.
        return switch (k) {
            case MEMORY -> Math.max(0, memoryShowFrom(r) - 4);
            case PRISONS, RICOCHET, GUILLOTINE -> 0;
            case RHYTHM -> r == 0 ? 40 : 50;
            default -> r == 0 ? 30 : 40;
        };
    }

    /** Where a round ends on its own clock. */
    public static int end(Kind k, int r) {
        // For MEMORY in round 0 the last strike is at 130 + 3·34 = 232, so the round ends at 232 +
        // 8 + 4 = 244. TESSERACT and OBLIVION end at 220 and LABYRINTH at 305. RHYTHM depends on
        // its beat pace, and the one-round kinds run a full cycle.
        return switch (k) {
            case MEMORY -> memoryStrikeAt(memorySteps(r) - 1) + MEMORY_LIVE + 4;
            case CONSTELLATION -> 220;
            case FAULTS -> SEA_OFF;
            case TESSERACT, OBLIVION -> release(k);
            case RHYTHM -> rhythmEnd(r);
            case LABYRINTH -> release(k);
            default -> cycle(k);
        };
    }

    /** Where a round's own cycle starts on the shared clock. */
    public static int roundStart(Kind k, int r) {
        // For MEMORY, round 0 contributes 244 − 60 = 184 shared ticks, so round 1 starts at shared
        // tick 184.
        int t = 0;
        for (int i = 0; i < r; i++) t += end(k, i) - skip(k, i);
        return t;
    }

    // -- Timed things read the shared t through these ---------------------------------------------------------

    /** The round a shared t falls in. */
    public static int round(Kind k, float t) {
        // Linear walk through the rounds. The final round takes every t past its start, so the
        // result never reaches rounds(k), and a negative t stays in round 0.
        int r = 0, start = 0;
        while (r < rounds(k) - 1 && t >= start + end(k, r) - skip(k, r)) {
            start += end(k, r) - skip(k, r);
            r++;
        }
        return r;
    }

    /** The round-local clock every arena reads. */
    public static float at(Kind k, float t) {
        // Continuing the MEMORY example, t = 184 falls in round 1. skip(1) is 116 − 65 − 4 = 47,
        // so the local tick is 0 + 47 = 47.
        int r = round(k, t);
        return t - roundStart(k, r) + skip(k, r);
    }

    public static int phase(Kind k, float t) {
        // The cast truncates toward zero.
        return (int) at(k, t);
    }

    /** Whether t is the first tick of a round. */
    public static boolean roundBegins(Kind k, int t) {
        // Exact integer comparison, so only the very first shared tick of each round returns true.
        return t == roundStart(k, round(k, t));
    }

    /** A rhythm round ends shortly after its last beat. */
    private static int rhythmEnd(int round) {
        // Must stay in step with the loop in beats(): the same start, pace and stopping rule
        // locate the last beat. For round 0, release(RHYTHM) is 260 and the pace is 30, so beats
        // fall at 80, 110 … 230. The round then ends at 230 + 2 + 3 = 235.
        int[] every = {30, 26, 22, 20};
        int last = 80;
        for (int t = 80; t + BEAT_LIVE < release(Kind.RHYTHM); t += every[Math.min(3, round)]) last = t;
        return last + BEAT_LIVE + 3;
    }

    private static Random random(int seed, int round, int salt) {
        // All three terms are long products. A different salt gives each feature its own stream
        // for the same seed and round.
        return new Random(seed * 2654435761L + round * 73771L + salt * 9781L);
    }

    /** One of eight eighth-turn rotations per round. */
    public static float angle(int seed, int round) {
        // One of the angles 0, π/4 … 7π/4, fixed per seed and round.
        return random(seed, round, 1).nextInt(8) * (float) Math.PI / 4;
    }

    private static float cosOf(float angle) {
        return (float) Math.cos(angle);
    }

    private static float sinOf(float angle) {
        return (float) Math.sin(angle);
    }

    /** Smoothstep of q clamped to [0, 1]. */
    public static float smooth(float q) {
        // Clamps before easing: smooth(0.5) = 0.5, and any q ≥ 1 gives 1.
        q = Math.max(0, Math.min(1, q));
        return q * q * (3 - 2 * q);
    }

    /** Seeded layouts are built once and shared; the cache is dropped when it grows large. */
    private static final Map<Long, Object> CACHE = new ConcurrentHashMap<>();

    /**
     * Slots used in this class: 100+ memory sequences, 300+ pieces, 400+ stars, 410+ links, 420+
     * beats, 430+ mazes, 440+ holes, 450+ sector orders, 500+ cube turns, 900+ maze landings. A
     * slot must always hold the same type, because the result is cast unchecked.
     */
    @SuppressWarnings("unchecked")
    private static <T> T cached(int seed, int slot, Supplier<T> make) {
        // The seed is masked to its low 32 bits so a negative seed does not sign-extend into the
        // slot half of the key.
        long key = ((long) slot << 32) ^ (seed & 0xFFFFFFFFL);
        Object v = CACHE.get(key);
        if (v == null) {
            // The whole map is dropped once it passes 4096 entries. Values depend only on their
            // inputs, so any entry can be rebuilt on demand. The value is built outside any
            // ConcurrentHashMap compute method, which lets a supplier call cached itself, as
            // memorySequence and mazeLandings do. Those compute methods forbid updating the map
            // from inside the mapping function.
            if (CACHE.size() > 4096) CACHE.clear();
            v = make.get();
            // Two threads may build the same entry at once. putIfAbsent keeps the first one
            // stored, so both callers return the same instance.
            Object was = CACHE.putIfAbsent(key, v);
            if (was != null) v = was;
        }
        return (T) v;
    }

    // -- Edges ------------------------------------------------------------------------------------------------

    /** A wall segment with a thickness and a height band; it only hurts while {@code live}. */
    public record Edge(float x1, float z1, float x2, float z2, float half, float bottom, float top, boolean live, int style) {
        /** The nearest distance from {@code (x,z)} to the segment. */
        public float distance(float x, float z) {
            // q is the projection of the point onto the segment, clamped to [0, 1]. A segment of
            // near-zero length measures to its first endpoint.
            float dx = x2 - x1, dz = z2 - z1;
            float den = dx * dx + dz * dz;
            float q = den < 1.0e-6F ? 0 : Math.max(0, Math.min(1,
                    ((x - x1) * dx + (z - z1) * dz) / den));
            return (float) Math.hypot(x - x1 - q * dx, z - z1 - q * dz);
        }

        /**
         * The vertical test passes when the body's span from feet to feet + height overlaps the
         * band from bottom to top. Horizontally, the 0.28 added to half matches the slack used by
         * the other hit tests.
         */
        public boolean hits(float x, float z, float feet, float height) {
            if (!live || feet >= top || feet + height <= bottom) return false;
            return distance(x, z) < half + 0.28F;
        }
    }

    /**
     * With no marks, aimed hazards find no targets: hunting cubes keep their heading and aimed
     * pieces are skipped.
     */
    public static boolean hits(Kind k, int seed, float t, float x, float z, float feet, float height) {
        return hits(k, seed, t, x, z, feet, height, NO_MARKS);
    }

    /** {@code marks} are the players' placed marks, which the aimed hazards follow. */
    public static boolean hits(Kind k, int seed, float t, float x, float z, float feet, float height,
                                float[] marks) {
        // Outside [0, length) no kind can hit.
        if (t < 0 || t >= length(k)) return false;
        int r = round(k, t);
        float p = at(k, t);
        return switch (k) {
            // Memory hits only below height 3, and only while a strike is live, any cell other
            // than the current step's cell. memoryLive is tested first because it implies
            // memoryStrike returns a valid index, never −1.
            case MEMORY -> feet < 3 && memoryLive(r, p)
                    && cellOf(x, z) != memorySequence(seed, r)[memoryStrike(r, p)];
            // PRISONS has one round with skip 0, so the shared t is also its local tick.
            case PRISONS -> ringHit(rings(seed, 0, t, 70, length(k), false), x, z, feet);
            case RICOCHET -> cubeHit(cubes(seed, t, marks), x, z, feet);
            case CONSTELLATION -> linkHit(seed, r, p, x, z, feet);
            // 702.25 is 26.5 squared, so the sea hits only inside a 26.5-block radius and only
            // when the player is not on a plate.
            case FAULTS -> seaLive(p) && feet < 0.6F
                    && x * x + z * z < 702.25F && !onPlate(seed, r, p, x, z);
            // Salt 0 selects the piece list that place() positions on marks.
            case GUILLOTINE -> pieceHit(pieces(seed, 0), t, x, z, feet, marks) || edgeBurns(t, x, z, feet);
            case TESSERACT -> edgeHit(squares(seed, r, p, true), x, z, feet, height);
            case RHYTHM -> beatHit(seed, r, p, feet, height);
            case LABYRINTH -> mazeHit(seed, r, p, x, z, feet);
            // OBLIVION needs both clocks: p for the round's events and t for the arena that
            // shrinks across the whole kind.
            case OBLIVION -> oblivion(seed, r, p, t, x, z, feet, height, marks);
            default -> false;
        };
    }

    private static boolean edgeHit(List<Edge> edges, float x, float z, float feet, float height) {
        for (Edge e : edges) if (e.hits(x, z, feet, height)) return true;
        return false;
    }

    // -- Memory -----------------------------------------------------------------------------------------------

    public static final float CELL = 15.0F;
    /**
     * Memory timing in local ticks: each step is shown for MEMORY_SHOW ticks, strikes begin at
     * MEMORY_RECALL and repeat every MEMORY_STEP ticks, and each strike is live for MEMORY_LIVE
     * ticks.
     */
    public static final int MEMORY_SHOW = 13;
    public static final int MEMORY_LEAD = 14;
    public static final int MEMORY_RECALL = 130;
    public static final int MEMORY_STEP = 34;
    public static final int MEMORY_LIVE = 8;

    /**
     * Four steps in round 0, five in round 1, six from round 2 on.
     */
    public static int memorySteps(int round) {
        return 4 + Math.min(2, round);
    }

    /** The 3×3 cell a position stands in. */
    public static int cellOf(float x, float z) {
        // The grid is centred on the origin with 15-block cells spanning −22.5 to 22.5. Positions
        // outside are clamped to the border cells. For example, x = −30 gives floor(−0.5) = −1,
        // which clamps to column 0, and x = 0 gives column 1. Index 4 is the centre cell.
        int i = Math.max(0, Math.min(2, (int) Math.floor((x + 1.5F * CELL) / CELL)));
        int j = Math.max(0, Math.min(2, (int) Math.floor((z + 1.5F * CELL) / CELL)));
        return j * 3 + i;
    }

    public static float cellX(int cell) {
        // Returns the cell's centre: cell 4 maps to 0 and cell 0 to −15 on both axes.
        return (cell % 3 - 1) * CELL;
    }

    public static float cellZ(int cell) {
        return (cell / 3 - 1) * CELL;
    }

    /**
     * Each round's steps stay inside one 2×2 block of the 3×3 grid; after the first round the block
     * must contain the previous round's last cell, and no step repeats either of the two before it.
     */
    public static int[] memorySequence(int seed, int round) {
        // Round r's sequence depends on round r − 1's last cell, so the lookup recurses through
        // cached down to round 0.
        return cached(seed, 100 + round, () -> {
            Random random = random(seed, round, 9);
            int n = memorySteps(round);
            // In round 0 these draws choose the block. In later rounds they are discarded and
            // redrawn below, but they still advance the stream.
            int bi = random.nextInt(2), bj = random.nextInt(2);
            if (round > 0) {
                int[] before = memorySequence(seed, round - 1);
                int last = before[before.length - 1];
                int li = last % 3, lj = last / 3;
                do {
                    bi = random.nextInt(2);
                    bj = random.nextInt(2);
                } while (li < bi || li > bi + 1 || lj < bj || lj > bj + 1);
            }
            // The four cells of the block in row-major order.
            int[] block = {bj * 3 + bi, bj * 3 + bi + 1, (bj + 1) * 3 + bi, (bj + 1) * 3 + bi + 1};
            int[] out = new int[n];
            out[0] = block[random.nextInt(4)];
            for (int k = 1; k < n; k++) {
                int next;
                do {
                    next = block[random.nextInt(4)];
                } while (next == out[k - 1] || k >= 2 && next == out[k - 2]);
                out[k] = next;
            }
            return out;
        });
    }

    private static boolean near(int a, int b) {
        return Math.abs(a % 3 - b % 3) <= 1 && Math.abs(a / 3 - b / 3) <= 1;
    }

    /**
     * The display is timed to finish at 116: in round 0 the four steps show from 64 to 116.
     */
    public static int memoryShowFrom(int round) {
        return 116 - memorySteps(round) * MEMORY_SHOW;
    }

    /** The step being shown at p, or -1. */
    public static int memoryShown(int round, float p) {
        // Returns −1 before the display starts, from p = 120 on, or after the last step. For
        // example, in round 0 at p = 70, q = 6, so step 0 is shown.
        float q = p - memoryShowFrom(round);
        int k = (int) Math.floor(q / MEMORY_SHOW);
        return q >= 0 && p < 120 && k < memorySteps(round) ? k : -1;
    }

    public static int memoryShowAt(int round, int k) {
        return memoryShowFrom(round) + k * MEMORY_SHOW;
    }

    /** The step that strikes next (or is striking) at p, or -1. */
    public static int memoryStrike(int round, float p) {
        // Before 96 nothing is pending. Between 96 and the recall start, step 0 is the one coming.
        // During recall the index follows the 34-tick slot, and once a slot's 8 live ticks pass,
        // the next step is reported. For example, at p = 150, 20 / 34 floors to 0, and 20 ≥ 8, so
        // the result is 1. Past the last step the result is −1.
        if (p < 96) return -1;
        int k = (int) Math.floor((p - MEMORY_RECALL) / MEMORY_STEP);
        // Before recall starts, the first step is the one coming.
        if (p < MEMORY_RECALL) k = 0;
        else if ((p - MEMORY_RECALL) % MEMORY_STEP >= MEMORY_LIVE) k++;
        return k < memorySteps(round) ? k : -1;
    }

    /**
     * Live only during the first MEMORY_LIVE ticks of each MEMORY_STEP slot, and only for slots
     * that exist in this round.
     */
    public static boolean memoryLive(int round, float p) {
        if (p < MEMORY_RECALL) return false;
        int k = (int) ((p - MEMORY_RECALL) / MEMORY_STEP);
        return k < memorySteps(round) && (p - MEMORY_RECALL) % MEMORY_STEP < MEMORY_LIVE;
    }

    public static int memoryStrikeAt(int k) {
        return MEMORY_RECALL + k * MEMORY_STEP;
    }

    // -- Prisons ----------------------------------------------------------------------------------------------

    public static final float RING_SPEED = 0.13F;
    /**
     * Ring motion in blocks per tick. Rings start RING_FAR from the centre and are spawned every
     * RING_EVERY ticks. Each ring is listed RING_TELL ticks before it turns live.
     */
    public static final float RING_FAST = 0.15F;
    public static final float RING_HALF = 0.45F;
    public static final float RING_TOP = 3.2F;
    public static final float RING_FAR = 27.0F;
    public static final int RING_EVERY = 42;
    public static final int RING_TELL = 40;

    /** A closing or opening ring wall with three gaps. */
    public record Ring(float radius, float[] gaps, float gapHalf, boolean live, boolean outward) {
        /**
         * IEEEremainder wraps the angle difference into [−π, π]. The slack shrinks every gap, so a
         * body near a gap's border counts as blocked.
         */
        public boolean open(float angle, float slack) {
            for (float g : gaps) {
                float d = Math.abs((float) Math.IEEEremainder(angle - g, 2 * Math.PI));
                if (d < gapHalf - slack) return true;
            }
            return false;
        }
    }

    /** Rings spawned from {@code from} every few ticks, shown ahead of time and no longer spawned
     *  near {@code until}. */
    public static List<Ring> rings(int seed, int salt, float t, int from, int until, boolean compact) {
        // The loop has no fixed bound; it stops at the first spawn later than until − 60, or at
        // the first ring more than RING_TELL ticks in the future. Spawns only grow with i, so
        // every later ring would also fail those checks.
        List<Ring> out = new ArrayList<>();
        if (t >= until) return out;
        int every = compact ? 30 : RING_EVERY;
        for (int i = 0; ; i++) {
            int spawn = from + i * every;
            // Closing speed is 0.2 in compact mode; otherwise rings from the thirteenth on move
            // faster.
            float speed = compact ? 0.2F : (i >= 12 ? RING_FAST : RING_SPEED);
            if (spawn > until - 60) break;
            float age = t - spawn;
            if (age < -RING_TELL) break;
            // Later odd rings grow outward from the centre instead of closing in from the rim.
            boolean outward = !compact && i >= 8 && i % 2 == 1;
            float r = outward
                    ? 0.5F + speed * Math.max(0, age)
                    : RING_FAR - speed * Math.max(0, age);
            // A ring that has left the range is skipped, not a reason to stop, because later rings
            // may still be in play. Rings not yet spawned sit at their starting radius, shown as
            // previews.
            if (r < 0.5F || r > RING_FAR) continue;
            // Seeded by ring index and salt, so a ring's gaps and twist direction stay the same at
            // every t.
            Random random = random(seed, i, 31 + salt);
            float g0 = random.nextFloat() * (float) Math.PI * 2;
            // The three gaps sit roughly a third of a turn apart (2.09 and 4.19 radians), each
            // jittered by up to ±0.25.
            float g1 = g0 + 2.09F + (random.nextFloat() - 0.5F) * 0.5F;
            float g2 = g0 + 4.19F + (random.nextFloat() - 0.5F) * 0.5F;
            float dir = random.nextBoolean() ? 1 : -1;
            // The gaps twist with the radius travelled, not with the time since spawn.
            float linear = 0.08F;
            // The twist is (0.08 / speed) · ln(start radius / r). Its rate of change is 0.08 / r
            // radians per tick, so a gap slides sideways at a steady 0.08 blocks per tick at any
            // radius.
            float turn = age <= 0 ? 0 : dir * linear / speed *
                    (float) (outward ? Math.log(r / 0.5F) : Math.log(RING_FAR / r));
            // The gap's half-angle is 3 / r, so its arc stays about 3 blocks wide on each side,
            // capped at 0.7 radians near the centre. For example, at r = 27 the half-angle is
            // about 0.111 radians.
            float gapHalf = Math.min(0.7F, 3.0F / Math.max(r, 2.1F));
            out.add(new Ring(r, new float[]{g0 + turn, g1 + turn, g2 + turn}, gapHalf,
                    age >= 0, outward));
        }
        return out;
    }

    private static boolean ringHit(List<Ring> rings, float x, float z, float feet) {
        // Bodies at or above RING_TOP pass over every ring.
        if (feet >= RING_TOP) return false;
        float d = (float) Math.hypot(x, z);
        float angle = (float) Math.atan2(z, x);
        for (Ring ring : rings) {
            // 0.73 is RING_HALF plus the 0.28 slack, measured radially.
            if (!ring.live() || Math.abs(d - ring.radius()) >= 0.73F) continue;
            // Dividing by d turns the 0.28-block slack into an angle at this radius; d is floored
            // at 0.5 so the angle stays bounded near the centre.
            if (!ring.open(angle, 0.28F / Math.max(d, 0.5F))) return true;
        }
        return false;
    }

    // -- Ricochet ---------------------------------------------------------------------------------------------

    public static final int RICOCHET_COUNT = 10;
    /**
     * Cube timing and size. Cubes spawn from CUBE_FROM, move CUBE_SPEED blocks per tick inside a
     * wall circle of radius WALL, and keep TRAIL ticks of trail behind them.
     */
    public static final int CUBE_FROM = 70;
    public static final int TRAIL = 40;
    public static final int TURN_TELL = 12;
    public static final int HUNT_TELL = 14;
    public static final float CUBE_SPEED = 0.5F;
    public static final float CUBE_HALF = 1.1F;
    public static final float CUBE_TOP = 2.4F;
    public static final float TRAIL_TOP = 0.8F;
    public static final float TRAIL_HALF = 0.3F;
    public static final float WALL = 24.5F;
    public static final float CUBE_INWARD = 0.45F;

    /** A bouncing cube with the trail it leaves and the turn it is about to make, if any. */
    public record Cube(int index, float x, float z, boolean live, float[] trail,
                       float dirX, float dirZ, int kind, Turn coming) {}

    /** A turn by a fixed angle, or a hunt that heads toward the mark tagged {@code tag}. */
    public record Turn(int at, boolean hunt, float angle, int tag, int slot) {
        public int tell() {
            return at - (hunt ? HUNT_TELL : TURN_TELL);
        }
    }

    /**
     * Kind 0 never turns, kind 1 turns by fixed angles, and kind 2 hunts marks.
     */
    public static int cubeKind(int i) { return i % 3; }

    /**
     * One spawn every 3 ticks: cube 0 at tick 70, cube 9 at tick 97.
     */
    public static int cubeSpawn(int i) { return CUBE_FROM + 3 * i; }

    /**
     * The first turn comes 50 to 129 ticks after spawn, and turns stop 30 ticks before release
     * (tick 950). Kind 1 turns 50 to 129 degrees either way and waits 70 to 159 ticks between
     * turns. Kind 2 hunts every 100 to 179 ticks, with tag 6000 + 50i + k and slot i + k for its
     * k-th hunt.
     */
    public static List<Turn> cubeTurns(int seed, int i) {
        return cached(seed, 500 + i, () -> {
            List<Turn> out = new ArrayList<>();
            int kind = cubeKind(i);
            if (kind == 0) return out;
            Random random = random(seed, i, 81);
            int end = release(Kind.RICOCHET) - 30;
            int k = 0;
            for (int t = cubeSpawn(i) + 50 + random.nextInt(80); t < end; k++) {
                if (kind == 1) {
                    float angle = (float) Math.toRadians(50 + random.nextInt(80)) *
                            (random.nextBoolean() ? 1 : -1);
                    out.add(new Turn(t, false, angle, -1, -1));
                    t += 70 + random.nextInt(90);
                } else {
                    out.add(new Turn(t, true, 0, 6000 + i * 50 + k, i + k));
                    t += 100 + random.nextInt(80);
                }
            }
            return out;
        });
    }

    /**
     * One straight run: start tick, start position and unit heading.
     */
    private record Leg(float t0, float x, float z, float dx, float dz) {}

    /**
     * Cube paths keyed by seed, cube index and hunt target positions; the map is cleared when it
     * passes 2048 entries.
     */
    private static final Map<Long, List<Leg>> LEGS = new ConcurrentHashMap<>();

    /**
     * Holds only the latest cubes() answer. volatile lets a thread see a memo that another thread
     * has fully built.
     */
    private static volatile CubeMemo cubeMemo;

    /** A cube's straight legs between bounces and turns; keyed on the marks its hunts aim at. */
    private static List<Leg> cubeLegs(int seed, int i, float[] marks) {
        List<Turn> turns = cubeTurns(seed, i);
        // Starts from seed and index, then folds in the float bits of the first mark for each hunt
        // tag. A moved mark yields a new key and a fresh path, and hunts without a mark add
        // nothing.
        long key = ((long) seed * 1_000_003 + i) * -7046029254386353131L;
        for (Turn turn : turns) {
            if (!turn.hunt()) continue;
            float[][] at = HeartProtocol.marked(marks, turn.tag());
            if (at.length > 0) key = (key * 31 + Float.floatToIntBits(at[0][0])) * 31
                    + Float.floatToIntBits(at[0][1]);
        }
        List<Leg> legs = LEGS.get(key);
        if (legs != null) return legs;
        // The start point lies 6 to 16 blocks from the centre in a random direction, with its own
        // random heading.
        Random random = random(seed, i, 41);
        float a = random.nextFloat() * (float) Math.PI * 2, d = 6 + random.nextFloat() * 10;
        float x = cosOf(a) * d, z = sinOf(a) * d;
        float dir = random.nextFloat() * (float) Math.PI * 2;
        float dx = cosOf(dir), dz = sinOf(dir);
        float t = cubeSpawn(i), end = length(Kind.RICOCHET);
        legs = new ArrayList<>(List.of(new Leg(t, x, z, dx, dz)));
        // Each pass adds one leg, ending at the next turn or wall contact, until the kind's length
        // or 600 legs.
        for (int next = 0; t < end && legs.size() < 600; ) {
            float b = x * dx + z * dz, cc = x * x + z * z - WALL * WALL;
            // Solves |pos + s·dir| = WALL for s ≥ 0, with b = pos·dir and cc = |pos|² − WALL².
            // Inside the circle cc is negative, so the root is positive. For example, from the
            // centre heading along +x, b = 0 and cc = −600.25, so s = 24.5.
            float step = Math.max(0, -b + (float) Math.sqrt(Math.max(0, b * b - cc)));
            float hit = t + step / CUBE_SPEED;
            Turn turn = next < turns.size() ? turns.get(next) : null;
            // A turn due before the wall contact wins: the cube moves to where it stands at the
            // turn tick, and the wall contact is recomputed on the next pass.
            if (turn != null && turn.at() <= hit) {
                float q = (turn.at() - t) * CUBE_SPEED;
                x += dx * q;
                z += dz * q;
                t = turn.at();
                next++;
                // A hunt points the cube at its mark when the mark is more than 1 block away.
                // Otherwise, or with no mark, the heading stays as it was.
                if (turn.hunt()) {
                    float[][] at = HeartProtocol.marked(marks, turn.tag());
                    if (at.length > 0) {
                        float ex = at[0][0] - x, ez = at[0][1] - z;
                        float l = (float) Math.hypot(ex, ez);
                        if (l > 1) {
                            dx = ex / l;
                            dz = ez / l;
                        }
                    }
                } else {
                    // Rotates the heading by the turn's angle.
                    float cs = cosOf(turn.angle()), sn = sinOf(turn.angle());
                    float nx = dx * cs - dz * sn;
                    dz = dx * sn + dz * cs;
                    dx = nx;
                }
            } else {
                // Moves to the wall contact and reflects the heading about the outward normal n: d
                // − 2(d·n)n.
                x += dx * step;
                z += dz * step;
                t = hit;
                // Reflect off the wall.
                float r = Math.max(0.001F, (float) Math.hypot(x, z));
                float nx = x / r, nz = z / r;
                float dot = dx * nx + dz * nz;
                dx -= 2 * dot * nx;
                dz -= 2 * dot * nz;
                // Keep at least CUBE_INWARD of the heading pointed back toward the centre.
                if (-(dx * nx + dz * nz) < CUBE_INWARD) {
                    float tx = dx + (dx * nx + dz * nz) * (-nx),
                            tz = dz + (dx * nx + dz * nz) * (-nz);
                    float tl = (float) Math.hypot(tx, tz);
                    float side = (float) Math.sqrt(0.7975F);
                    // If the tangent part has vanished, a perpendicular to the normal is used
                    // instead.
                    if (tl < 1.0e-4F) {
                        tx = -nz;
                        tz = nx;
                        tl = 1;
                    }
                    dx = -nx * CUBE_INWARD + tx / tl * side;
                    dz = -nz * CUBE_INWARD + tz / tl * side;
                }
                // Normalizes again to remove float drift.
                float dl = (float) Math.hypot(dx, dz);
                dx /= dl;
                dz /= dl;
                // Pulls the point just inside the wall, so the next intersection is solved from
                // inside the circle.
                if (r > 24.499F) {
                    x *= 24.499F / r;
                    z *= 24.499F / r;
                }
            }
            legs.add(new Leg(t, x, z, dx, dz));
        }
        // Clears the whole map when it grows large, then stores the new path.
        if (LEGS.size() > 2048) LEGS.clear();
        LEGS.put(key, legs);
        return legs;
    }

    private static int legAt(List<Leg> legs, float t) {
        // Binary search for the last leg whose start is at or before t. Rounding mid upward keeps
        // the range shrinking when hi = lo + 1. A t before every leg gives 0.
        int lo = 0, hi = legs.size() - 1;
        while (lo < hi) {
            int mid = (lo + hi + 1) >>> 1;
            if (legs.get(mid).t0() <= t) lo = mid;
            else hi = mid - 1;
        }
        return lo;
    }

    private record CubeMemo(int seed, float t, float[] marks, List<Cube> cubes) {}

    /** The cubes at t; the last answer is memoized for repeated queries with the same inputs. */
    public static List<Cube> cubes(int seed, float t, float[] marks) {
        CubeMemo memo = cubeMemo;
        // marks is compared by identity, not by contents, so the memo answers only when the very
        // same array object is passed again.
        if (memo != null && memo.seed() == seed && memo.t() == t && memo.marks() == marks) {
            return memo.cubes();
        }
        List<Cube> out = new ArrayList<>();
        // From release on, no cubes are returned.
        if (t < release(Kind.RICOCHET)) {
            for (int i = 0; i < RICOCHET_COUNT; i++) {
                int spawn = cubeSpawn(i);
                // Cubes appear 40 ticks before spawning, as previews that are not live.
                if (t < spawn - 40) continue;
                List<Leg> legs = cubeLegs(seed, i, marks);
                // now is clamped to the spawn tick, so a preview sits at its start point. The
                // trail reaches TRAIL ticks back, but never before spawn.
                float now = Math.max(t, spawn), from = Math.max(spawn, now - TRAIL);
                int k = legAt(legs, now), back = legAt(legs, from);
                Leg head = legs.get(k), tail = legs.get(back);
                // The head is extrapolated along the current leg from that leg's start.
                float hx = head.x() + head.dx() * (now - head.t0()) * CUBE_SPEED;
                float hz = head.z() + head.dz() * (now - head.t0()) * CUBE_SPEED;
                List<Float> trail = new ArrayList<>(List.of(hx, hz));
                // Trail points run newest first: the head, then each leg start back to the tail's
                // leg, then the point on that leg at from. A preview has only two points, both at
                // the spawn position.
                for (int j = k; j > back; j--) {
                    trail.add(legs.get(j).x());
                    trail.add(legs.get(j).z());
                }
                trail.add(tail.x() + tail.dx() * (from - tail.t0()) * CUBE_SPEED);
                trail.add(tail.z() + tail.dz() * (from - tail.t0()) * CUBE_SPEED);
                float[] tr = new float[trail.size()];
                for (int j = 0; j < tr.length; j++) tr[j] = trail.get(j);
                Turn coming = null;
                for (Turn turn : cubeTurns(seed, i)) {
                    // The turn whose warning window contains t; if windows overlap, the later turn
                    // in the list is kept.
                    if (t >= turn.tell() && t < turn.at()) coming = turn;
                }
                out.add(new Cube(i, hx, hz, t >= spawn, tr, head.dx(), head.dz(), cubeKind(i), coming));
            }
        }
        cubeMemo = new CubeMemo(seed, t, marks, out);
        return out;
    }

    private static boolean cubeHit(List<Cube> cubes, float x, float z, float feet) {
        for (Cube cube : cubes) {
            if (!cube.live()) continue;
            // The body test uses a 1.545-block radius below CUBE_TOP. The trail hits only low
            // bodies.
            if (feet < CUBE_TOP
                    && Math.hypot(x - cube.x(), z - cube.z()) < 1.545F) return true;
            if (feet < TRAIL_TOP) {
                float[] t = cube.trail();
                // Checks each segment between consecutive trail points. 0.58000004 is the float
                // sum of TRAIL_HALF and the 0.28 slack.
                for (int k = 0; k + 3 < t.length; k += 2) {
                    if (segment(x, z, t[k], t[k + 1], t[k + 2], t[k + 3]) < 0.58000004F)
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * The same projection as Edge.distance, for segments that have no Edge record.
     */
    private static float segment(float x, float z, float x1, float z1, float x2, float z2) {
        float dx = x2 - x1, dz = z2 - z1, den = dx * dx + dz * dz;
        float q = den < 1.0e-6F ? 0 : Math.max(0, Math.min(1,
                ((x - x1) * dx + (z - z1) * dz) / den));
        return (float) Math.hypot(x - x1 - q * dx, z - z1 - q * dz);
    }

    // -- Faults -----------------------------------------------------------------------------------------------

    public static final float LANE = 5;
    /**
     * Plates are spaced PLATE_PERIOD blocks apart along each lane. Lanes are LANE blocks apart,
     * with indices −LANES..LANES.
     */
    public static final float PLATE_HALF_W = 2.5F;
    public static final float PLATE_HALF_L = 3;
    public static final float PLATE_PERIOD = 16;
    public static final int LANES = 5;
    public static final int SEA_ON = 70;
    public static final int SEA_OFF = 210;
    /** Ticks between a plate cracking and breaking. */
    public static final int PLATE_CRACK = 30;

    /**
     * The sea is live for local ticks 70 to 209; a FAULTS round ends at SEA_OFF.
     */
    public static boolean seaLive(float p) {
        return p >= SEA_ON && p < SEA_OFF;
    }

    /** Lanes alternate direction and get faster in later rounds. */
    public static float laneSpeed(int seed, int round, int l) {
        // Speed magnitude is 0.05 + 0.015·(l mod 3) + 0.008·round, plus up to 0.01 of jitter.
        // floorMod keeps negative lanes in 0..2; for example, lane −1 gives 2.
        Random random = random(seed, round * 31 + l + 40, 51);
        // Lane and seed parity pick the direction. Java's % gives −1 for odd negative sums, and
        // the == 0 test keeps those on the odd side.
        float dir = (l + (seed & 1)) % 2 == 0 ? 1 : -1;
        return dir * (0.05F + 0.015F * Math.floorMod(l, 3) + 0.008F * round + 0.01F * random.nextFloat());
    }

    public static float laneOffset(int seed, int round, int l) {
        // Salt 52 keeps the offset draw apart from the speed jitter drawn with salt 51 on the same
        // key.
        return random(seed, round * 31 + l + 40, 52).nextFloat() * PLATE_PERIOD;
    }

    public static boolean onPlate(int seed, int round, float p, float x, float z) {
        float a = angle(seed, round);
        // Rotates into the round's lane frame: u runs along the lanes and v across them.
        float u = x * cosOf(a) + z * sinOf(a), v = -x * sinOf(a) + z * cosOf(a);
        int l = Math.round(v / LANE);
        if (Math.abs(l) > LANES) return false;
        // Neighbouring lanes are checked too, because a plate's reach of 2.8 across its lane's
        // centre can hold a point that rounds to another lane.
        for (int dl = -1; dl <= 1; dl++) {
            int lane = l + dl;
            if (Math.abs(lane) > LANES || Math.abs(v - lane * LANE) > 2.8F) continue;
            float centre = laneOffset(seed, round, lane) + laneSpeed(seed, round, lane) * p;
            // k is the nearest plate's index along the lane. centre moves with p, so a given plate
            // keeps its k as it drifts, which keeps its crack state stable.
            int k = Math.round((u - centre) / PLATE_PERIOD);
            float du = u - centre - k * PLATE_PERIOD;
            if (Math.abs(du) <= 3.3F && !plateBroken(seed, round, lane, k, p)) return true;
        }
        return false;
    }

    /** When a plate cracks, or -1 if it never does. */
    public static int plateCrack(int seed, int round, int lane, int k) {
        Random random = new Random(seed * 625341585L + round * 977L + lane * 131L + k * 7919L);
        // The crack chance is 0.4 + 0.05·round; a plate that cracks does so at a local tick from
        // 60 to 169.
        if (random.nextFloat() > 0.4F + 0.05F * round) return -1;
        return 60 + random.nextInt(110);
    }

    public static boolean plateBroken(int seed, int round, int lane, int k, float p) {
        int crack = plateCrack(seed, round, lane, k);
        // The plate still carries players during its PLATE_CRACK ticks of cracking, and fails only
        // after that.
        return crack >= 0 && p >= crack + PLATE_CRACK;
    }

    // -- Guillotine -------------------------------------------------------------------------------------------

    public static final int PIECE_CELL = 3;
    /**
     * A piece's warning starts PIECE_TELL ticks before landing. It slams for PIECE_SLAM ticks and
     * stands for PIECE_STAND ticks. Cells are PIECE_CELL blocks wide.
     */
    public static final int PIECE_TELL = 36;
    public static final int PIECE_SLAM = 6;
    public static final int PIECE_STAND = 90;
    public static final int PIECE_GRID = 8;
    public static final float PIECE_TOP = 3.0F;

    /** The seven four-cell shapes. */
    private static final int[][][] SHAPES = {
            {{0, 0}, {1, 0}, {2, 0}, {3, 0}},
            {{0, 0}, {1, 0}, {0, 1}, {1, 1}},
            {{0, 0}, {1, 0}, {2, 0}, {1, 1}},
            {{0, 0}, {1, 0}, {2, 0}, {2, 1}},
            {{0, 0}, {1, 0}, {1, 1}, {2, 1}},
            {{0, 1}, {1, 1}, {1, 0}, {2, 0}},
            {{0, 0}, {0, 1}, {1, 1}, {2, 1}},
    };

    /**
     * Constants for the later sections: EDGE_* for the guillotine rim burn; SQUARE_* to HIGH_TOP
     * for tesseract beams and bands; STAR_*, FINALE_* and LINK_* for the constellation; BEAT_* for
     * rhythm; MAZE_* and FRONT_FROM for the labyrinth; GAZE_* through TIDE_* for oblivion.
     */
    public static final float EDGE_R = 23.5F;
    public static final int EDGE_FROM = 60;

    public static final float SQUARE_FAR = 27;
    public static final float SQUARE_NEAR = 8;
    public static final float SPIN = 0.011F;
    public static final float BEAM_HALF = 0.4F;
    public static final float SPOKE_HALF = 0.45F;
    public static final float LOW_TOP = 0.75F;
    public static final float HIGH_BOTTOM = 1.6F;
    public static final float HIGH_TOP = 3;

    public static final int STAR_TELL = 30;
    public static final int STAR_LIVE = 40;
    public static final int STAR_EVERY = 12;
    public static final int FINALE_ON = 205;
    public static final int FINALE_LIVE = 12;

    public static final float LINK_HALF = 0.35F;

    public static final float LINK_TOP = 3;
    public static final float STAR_INNER = 6;
    public static final float STAR_MIDDLE = 14;
    public static final float STAR_RIM = 24.5F;

    public static final int BEAT_LIVE = 2;
    public static final int BEAT_LEAD = 30;
    public static final float BEAT_LOW = 0.6F;

    public static final float MAZE_CELL = 3;
    public static final float MAZE_HALF = 0.35F;
    public static final float MAZE_TOP = 3;
    public static final float MAZE_PLAZA = 4.5F;
    public static final float MAZE_RIM = 21.0F;
    public static final int MAZE_N = 7;

    public static final int MAZE_ON = 70;

    /** When the burning front starts to move. */
    public static final int FRONT_FROM = 80;

    public static final float MAZE_LOOPS = 0.22F;

    public static final int MAZE_THROW = 61;

    public static final int MAZE_THROW_TICKS = 6;
    public static final int MAZE_SLAM = 3;
    public static final float MAZE_THROW_RIM = 22.6F;
    public static final float MAZE_THROW_PLAZA = 2.2F;

    /** Ticks per cell in the landing reachability search. */
    public static final int MAZE_PLAN_STEP = 17;

    private static final float ARENA_EDGE = 23.5F;

    public static final int GAZE_STEP = 10;
    public static final float GAZE_SPEED = 0.019F;
    public static final float GAZE_HALF = 0.5F;

    public static final int HOLE_TELL = 22;
    public static final int HOLE_LIVE = 50;
    public static final float HOLE_RADIUS = 3.0F;
    public static final int SECTOR_COUNT = 8;
    public static final int SECTOR_TELL = 22;

    public static final int SECTOR_FROM = 80;

    public static final int TIDE_TELL = 20;
    public static final float TIDE_SPEED = 0.3F;
    public static final float TIDE_HALF = 0.4F;

    /** A falling shape on the 3-block grid; aimed pieces carry a mark tag and cells relative to it. */
    public record Piece(int[] cells, int land, int shape, int tag, int slot) {
        /**
         * Each cell covers a square PIECE_CELL wide, centred at cell·PIECE_CELL, so its half-width
         * is 1.5 plus slack.
         */
        public boolean covers(float x, float z, float slack) {
            for (int k = 0; k + 1 < cells.length; k += 2)
                if (Math.abs(x - cells[k] * PIECE_CELL) < 1.5F + slack && Math.abs(z - cells[k + 1] * PIECE_CELL) < 1.5F + slack)
                    return true;
            return false;
        }

        public boolean aimed() { return tag >= 0; }

        /**
         * The tick PIECE_TELL before landing.
         */
        public int lock() { return land - PIECE_TELL; }
    }

    /**
     * One list per seed and salt, cached in slot 300 + salt.
     */
    public static List<Piece> pieces(int seed, int salt) {
        return cached(seed, 300 + salt, () -> {
        Random random = random(seed, salt, 61);
        List<Piece> out = new ArrayList<>();
        int length = length(Kind.GUILLOTINE) - 10;
        int first = 60, aimed = 0, n = 0;
        int arena = 0;
        // Counts the grid cells in −8..8 that fit the arena; the coverage limit below is measured
        // against this count.
        for (int i = -8; i <= 8; i++)
            for (int j = -8; j <= 8; j++) if (inField(i, j)) arena++;
        // Landings come every 12 ticks until tick 400, then every 9, stopping before length − 10.
        // n counts every landing slot, even one that ends up empty.
        for (int land = first; land + PIECE_SLAM < length; land += land < 400 ? 12 : 9) {
            // Every fourth piece is aimed at a mark, its cells relative to the aimed cell.
            if (n % 4 == 3) {
                int shape = random.nextInt(SHAPES.length), turn = random.nextInt(4), aim = random.nextInt(4);
                int[] cells = shapeCells(shape, turn);
                int ai = cells[aim * 2], aj = cells[aim * 2 + 1];
                for (int k = 0; k < 8; k += 2) { cells[k] -= ai; cells[k + 1] -= aj; }
                out.add(new Piece(cells, land, shape, 5000 + n, aimed++));
            } else {
            // Up to 40 random shapes, rotations and offsets are tried. If none fits, the slot
            // stays empty.
            for (int attempt = 0; attempt < 40; attempt++) {
                int shape = random.nextInt(SHAPES.length), turn = random.nextInt(4);
                int ai = random.nextInt(17) - 8, aj = random.nextInt(17) - 8;
                int[] cells = shapeCells(shape, turn);
                boolean ok = true;
                for (int k = 0; k < 8; k += 2) {
                    cells[k] += ai;
                    cells[k + 1] += aj;
                    ok &= inField(cells[k], cells[k + 1]);
                }
                if (!ok) continue;
                // Keep the cells covered at once under 40% of the field.
                int busy = 4;
                // Adds 4 cells for every earlier piece, aimed or not, that is still standing when
                // this piece's warning starts (its land + 90 is after land − 36).
                for (var other : out) if (other.land() + PIECE_STAND > land - PIECE_TELL) busy += 4;
                // Unaimed pieces still standing must not share a cell.
                for (var other : out) {
                    if (other.land() + PIECE_STAND <= land - PIECE_TELL) continue;
                    // Aimed pieces are left out of the overlap test, because their cells are known
                    // only once a mark places them.
                    if (other.aimed()) continue;
                    for (int k = 0; k < 8 && ok; k += 2)
                        for (int m = 0; m < 8; m += 2)
                            if (other.cells()[m] == cells[k] && other.cells()[m + 1] == cells[k + 1]) ok = false;
                }
                if (ok && busy <= 0.4F * arena) { out.add(new Piece(cells, land, shape, -1, -1)); break; }
            }
            }
            n++;
        }
        return out;
        });
    }

    /**
     * Each quarter turn maps (di, dj) to (−dj, di). For example, (1, 0) becomes (0, 1) after one
     * turn and (−1, 0) after two.
     */
    private static int[] shapeCells(int shape, int turn) {
        int[] cells = new int[8];
        for (int k = 0; k < 4; k++) {
            int di = SHAPES[shape][k][0], dj = SHAPES[shape][k][1];
            for (int q = 0; q < turn; q++) {
                int tmp = di;
                di = -dj;
                dj = tmp;
            }
            cells[k * 2] = di;
            cells[k * 2 + 1] = dj;
        }
        return cells;
    }

    /** An aimed piece moved onto its mark, pulled toward the centre until it fits; null if it cannot. */
    public static Piece place(Piece piece, float[] marks) {
        if (!piece.aimed()) return piece;
        float[][] at = HeartProtocol.marked(marks, piece.tag());
        if (at.length == 0) return null;
        // Uses the first mark with the piece's tag, snapped to the 3-block grid.
        int ai = Math.round(at[0][0] / PIECE_CELL), aj = Math.round(at[0][1] / PIECE_CELL);
        for (int step = 0; step < 16; step++) {
            int[] cells = new int[8];
            boolean ok = true;
            for (int k = 0; k < 8; k += 2) {
                cells[k] = piece.cells()[k] + ai;
                cells[k + 1] = piece.cells()[k + 1] + aj;
                ok &= inField(cells[k], cells[k + 1]);
            }
            if (ok) return new Piece(cells, piece.land(), piece.shape(), piece.tag(), piece.slot());
            // If the piece does not fit, the anchor moves one cell toward the origin on each
            // nonzero axis. For example, (7, −3) becomes (6, −2), and an axis at 0 stays at 0.
            ai -= Integer.signum(ai);
            aj -= Integer.signum(aj);
        }
        return null;
    }

    public static boolean edgeBurns(float t, float x, float z, float feet) {
        // Burns only from tick 60 to the end of the kind, below height 1, beyond radius 23.5.
        return t >= EDGE_FROM && t < length(Kind.GUILLOTINE) && feet < 1 && x * x + z * z > EDGE_R * EDGE_R;
    }

    /** Whether a grid cell lies inside the arena. */
    public static boolean inField(int i, int j) {
        // The cell's centre distance plus 2.13 must be at most 25.5. For example, cell (7, 0)
        // gives 21 + 2.13, which fits; cell (8, 0) gives 24 + 2.13 = 26.13, which does not.
        return Math.hypot(i * PIECE_CELL, j * PIECE_CELL) + 2.13F <= 25.5;
    }

    public static boolean pieceHit(List<Piece> pieces, float t, float x, float z, float feet, float[] marks) {
        for (var piece : pieces) {
            float age = t - piece.land();
            // Active from landing for PIECE_STAND ticks. During the first PIECE_SLAM ticks it hits
            // at any height; after that only below PIECE_TOP.
            if (age < 0 || age >= PIECE_STAND || age >= PIECE_SLAM && feet >= PIECE_TOP) continue;
            Piece at = place(piece, marks);
            // An aimed piece whose mark is missing, or that never fits the field, is skipped.
            if (at != null && at.covers(x, z, 0.28F)) return true;
        }
        return false;
    }

    // -- Tesseract --------------------------------------------------------------------------------------------

    /** Two counter-rotating squares, the outer one shrinking and the inner one growing, one low and one
     *  high, optionally joined corner to corner by spokes. */
    public static List<Edge> squares(int seed, int round, float p, boolean spokes) {
        List<Edge> out = new ArrayList<>();
        // From local tick 220 on, no beams exist.
        if (p >= 220) return out;
        float a = angle(seed, round);
        // q eases from 0 to 1 over ticks 70 to 220. Both squares turn SPIN radians per tick from
        // tick 70, in opposite directions.
        float q = smooth((p - 70) / 150);
        float turn = SPIN * Math.max(0, p - 70);
        boolean live = p >= 70;
        // Even rounds put the outer square in the low band and the inner one in the high band; odd
        // rounds swap them.
        boolean lowOuter = round % 2 == 0;
        // The outer half-size goes from 27 to 8 while the inner one goes from 8 to 27, so the
        // squares pass through each other when q = 0.5.
        float ha = SQUARE_FAR - (SQUARE_FAR - SQUARE_NEAR) * q;
        float hb = SQUARE_NEAR + (SQUARE_FAR - SQUARE_NEAR) * q;
        float[] ca = corners(a + turn, ha), cb = corners(a - turn, hb);
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            // The low band spans 0 to 0.75 and the high band 1.6 to 3. Beams before tick 70 are
            // previews that are not live.
            out.add(new Edge(ca[i * 2], ca[i * 2 + 1], ca[j * 2], ca[j * 2 + 1], BEAM_HALF,
                    lowOuter ? 0 : HIGH_BOTTOM, lowOuter ? LOW_TOP : HIGH_TOP, live, 4));
            out.add(new Edge(cb[i * 2], cb[i * 2 + 1], cb[j * 2], cb[j * 2 + 1], BEAM_HALF,
                    lowOuter ? HIGH_BOTTOM : 0, lowOuter ? HIGH_TOP : LOW_TOP, live, 5));
        }
        if (spokes) {
            for (int i = 0; i < 4; i++) {
                // Each spoke joins corner i of one square to corner i of the other. Spokes
                // alternate low and high by corner, shifted by round.
                boolean low = (i + round) % 2 == 0;
                out.add(new Edge(ca[i * 2], ca[i * 2 + 1], cb[i * 2], cb[i * 2 + 1], SPOKE_HALF,
                        low ? 0 : HIGH_BOTTOM, low ? LOW_TOP : HIGH_TOP, live, 6));
            }
        }
        return out;
    }

    private static float[] corners(float a, float h) {
        float[] out = new float[8];
        for (int i = 0; i < 4; i++) {
            float u = a + i * (float) Math.PI / 2;
            // Rotates (h, h) by u, so each corner lies h√2 from the centre. For example, a = 0 and
            // i = 0 give (h, h).
            out[i * 2] = h * (cosOf(u) - sinOf(u));
            out[i * 2 + 1] = h * (sinOf(u) + cosOf(u));
        }
        return out;
    }

    // -- Constellation ----------------------------------------------------------------------------------------

    public record Link(int a, int b, int on, int off) {}

    /** Stars on three rings (rim, middle, inner), kept apart where possible. */
    public static float[][] stars(int seed, int round) {
        // The rim ring holds 5 + round stars and the middle ring 3 + round; the inner ring always
        // holds 2. Round 0 has 10 stars. Index 0 is the first rim star.
        return cached(seed, 400 + round, () -> {
            Random random = random(seed, round, 71);
            List<float[]> out = new ArrayList<>();
            ring(random, out, 5 + round, STAR_RIM, 0.8F);
            ring(random, out, 3 + round, STAR_MIDDLE, 3);
            ring(random, out, 2, STAR_INNER, 2);
            return out.toArray(new float[0][]);
        });
    }

    private static void ring(Random random, List<float[]> out, int count, float radius, float spread) {
        float turn = random.nextFloat() * 2 * (float) Math.PI;
        for (int k = 0; k < count; k++) {
            for (int tries = 0; ; tries++) {
                // Angles are spaced evenly from a random start and jittered by up to a quarter
                // slot either way. The radius is jittered by ±spread/2.
                float a = turn + (k + (random.nextFloat() - 0.5F) * 0.5F) * (2 * (float) Math.PI) / count;
                float r = radius + (random.nextFloat() - 0.5F) * spread;
                float x = cosOf(a) * r, z = sinOf(a) * r;
                boolean apart = true;
                // Every star already placed, on any ring, must be at least 6 blocks away (36 is
                // the squared distance). After 41 tries the candidate is kept anyway.
                for (float[] p : out) apart &= (p[0] - x) * (p[0] - x) + (p[1] - z) * (p[1] - z) >= 36;
                if (apart || tries > 40) {
                    out.add(new float[]{x, z});
                    break;
                }
            }
        }
    }

    public static float starSpin(int round) {
        // Direction alternates by round. Speed is 0.005 radians per tick in round 0 and grows by
        // 0.002 each round.
        return (round % 2 == 0 ? 1 : -1) * (0.005F + 0.002F * round);
    }

    /** A star's position at p, after the field's spin. */
    public static float[] star(int seed, int round, int k, float p) {
        float[] base = stars(seed, round)[k];
        // The field spins from local tick 70 on.
        float turn = starSpin(round) * Math.max(0, p - 70);
        float cs = cosOf(turn), sn = sinOf(turn);
        return new float[]{base[0] * cs - base[1] * sn, base[0] * sn + base[1] * cs};
    }

    /** One or two walkers hop between far stars; the whole path lights again as a finale. */
    public static List<Link> links(int seed, int round) {
        return cached(seed, 410 + round, () -> {
            Random random = random(seed, round, 72);
            float[][] st = stars(seed, round);
            List<Link> path = new ArrayList<>();
            for (int walker = 0; walker < (round == 0 ? 1 : 2); walker++) {
                // Walker 0 starts at star 0. Walker 1 starts at the star farthest from star 0 and
                // runs 6 ticks behind.
                int at = walker == 0 ? 0 : farthest(st, 0, -1, -1, 0);
                int before = -1;
                int offset = walker * STAR_EVERY / 2;
                // A link is added only if it ends by tick 195. Walker 0 gets links at 70, 82 … 154
                // (8 links) and walker 1 at 76 … 148 (7 links), each live for STAR_LIVE ticks.
                for (int k = 0; 70 + offset + k * STAR_EVERY + STAR_LIVE <= 195; k++) {
                    // The next star is one of the three farthest from the current star, never the
                    // current or the previous one.
                    int next = farthest(st, at, at, before, random.nextInt(3));
                    int on = 70 + offset + k * STAR_EVERY;
                    path.add(new Link(at, next, on, on + STAR_LIVE));
                    before = at;
                    at = next;
                }
            }
            List<Link> out = new ArrayList<>(path);
            // The finale copies every link and lights all of them at tick 205 for 12 ticks.
            for (Link l : path) out.add(new Link(l.a(), l.b(), FINALE_ON, FINALE_ON + FINALE_LIVE));
            return out;
        });
    }

    /** The {@code rank}-th farthest star from {@code from}, skipping {@code from}, {@code a} and {@code b}. */
    private static int farthest(float[][] st, int from, int a, int b, int rank) {
        Integer[] order = new Integer[st.length];
        for (int i = 0; i < st.length; i++) order[i] = i;
        // Sorts indices by distance from `from`, farthest first.
        Arrays.sort(order, (i, j) -> Float.compare(dist2(st[j], st[from]), dist2(st[i], st[from])));
        int seen = 0;
        for (int i : order) if (i != from && i != a && i != b && seen++ == rank) return i;
        // If too few stars remain, the overall farthest star is returned.
        return order[0];
    }

    private static float dist2(float[] p, float[] q) {
        return (p[0] - q[0]) * (p[0] - q[0]) + (p[1] - q[1]) * (p[1] - q[1]);
    }

    private static boolean linkHit(int seed, int round, float p, float x, float z, float feet) {
        if (feet >= LINK_TOP) return false;
        for (Link l : links(seed, round)) {
            if (p < l.on() || p >= l.off()) continue;
            float[] a = star(seed, round, l.a(), p), b = star(seed, round, l.b(), p);
            // 0.63 is LINK_HALF plus the 0.28 slack. Both ends are measured at their spun
            // positions for p.
            if (segment(x, z, a[0], a[1], b[0], b[1]) < 0.63F) return true;
        }
        return false;
    }

    // -- Rhythm -----------------------------------------------------------------------------------------------

    public record Beat(int at, boolean high) {}

    /** Beats at a steady pace, high or low; never three of the same kind in a row. */
    public static Beat[] beats(int seed, int round) {
        return cached(seed, 420 + round, () -> {
            Random random = random(seed, round, 73);
            // The pace is 30, 26, 22 and then 20 ticks from round 3 on; rhythmEnd must use the
            // same table and loop bounds.
            int every = new int[]{30, 26, 22, 20}[Math.min(3, round)];
            List<Beat> out = new ArrayList<>();
            int same = 0;
            boolean last = true;
            for (int t = 80, k = 0; t + BEAT_LIVE < release(Kind.RHYTHM); t += every, k++) {
                // Round 0 opens with four fixed beats: low, high, low, high. After that a beat is
                // high with probability 0.42.
                boolean high = round == 0 && k < 4 ? k % 2 == 1 : random.nextFloat() < 0.42F;
                if (k > 0 && high == last) {
                    // same counts repeats of the previous kind. The second repeat is flipped and
                    // the count reset, so no three beats in a row share a kind.
                    if (++same >= 2) {
                        high = !high;
                        same = 0;
                    }
                } else {
                    same = 0;
                }
                out.add(new Beat(t, high));
                last = high;
            }
            return out.toArray(new Beat[0]);
        });
    }

    private static boolean beatHit(int seed, int round, float p, float feet, float height) {
        for (Beat b : beats(seed, round)) {
            if (p < b.at() || p >= b.at() + BEAT_LIVE) continue;
            // During a beat's BEAT_LIVE ticks, a high beat hits anything reaching above
            // HIGH_BOTTOM and a low beat hits feet below BEAT_LOW. Beats are at least 20 ticks
            // apart, so at most one is live at a time.
            return b.high() ? feet + height > HIGH_BOTTOM : feet < BEAT_LOW;
        }
        return false;
    }

    // -- Labyrinth --------------------------------------------------------------------------------------------

    /** Where a thrown player lands: toward the plaza on outward rounds, otherwise on the rim cell
     *  nearest the bearing from which the plaza can still be reached. */
    public static float[] mazeThrowTo(int seed, int round, float x, float z, float fallback) {
        float r = (float) Math.sqrt(x * x + z * z);
        // Within 0.3 blocks of the centre the bearing is unreliable, so the caller's fallback
        // angle is used.
        float bearing = r > 0.3F ? (float) Math.atan2(z, x) : fallback;
        if (!mazeInward(round)) {
            // On outward rounds the landing is 2.2 blocks from the centre along the bearing.
            return new float[]{cosOf(bearing) * MAZE_THROW_PLAZA, sinOf(bearing) * MAZE_THROW_PLAZA};
        }
        float best = Float.MAX_VALUE;
        // Used as-is when no rim cell can reach the plaza.
        float[] out = {cosOf(bearing) * MAZE_THROW_RIM, sinOf(bearing) * MAZE_THROW_RIM};
        for (int[] c : mazeLandings(seed, round)) {
            // Picks the landing whose direction from the centre is closest to the bearing, after
            // HeartProtocol.wrap of the difference.
            float off = Math.abs(HeartProtocol.wrap((float) Math.atan2(c[1], c[0]) - bearing));
            if (off < best) {
                best = off;
                out = new float[]{c[0] * MAZE_CELL, c[1] * MAZE_CELL};
            }
        }
        return out;
    }

    /** Rim cells from which the plaza can be reached through the maze ahead of the burning front. */
    public static List<int[]> mazeLandings(int seed, int round) {
        return cached(seed, 900 + round, () -> {
            // Grid indices run from −n − 1 to n + 1 and are stored at an offset of n + 1, hence
            // arrays of 2n + 3 per side.
            Maze m = maze(seed, round);
            int n = MAZE_N, side = 2 * n + 3;
            List<int[]> out = new ArrayList<>();
            for (int si = -n - 1; si <= n + 1; si++) {
                for (int sj = -n - 1; sj <= n + 1; sj++) {
                    float d0 = (float) Math.hypot(si * MAZE_CELL, sj * MAZE_CELL);
                    // Only cells outside the maze, within ARENA_EDGE of the centre, are tried as
                    // landings.
                    if (mazeKind(si, sj) != 2 || d0 > ARENA_EDGE) continue;
                    int[][] when = new int[side][side];
                    for (int[] row : when) Arrays.fill(row, -1);
                    ArrayDeque<int[]> queue = new ArrayDeque<>();
                    // A breadth-first search from the landing: the walk starts at MAZE_ON and adds
                    // MAZE_PLAN_STEP ticks per cell. A cell already burnt when the walker would
                    // arrive is not entered.
                    when[si + n + 1][sj + n + 1] = MAZE_ON;
                    queue.add(new int[]{si, sj});
                    boolean reached = false;
                    while (!queue.isEmpty() && !reached) {
                        int[] c = queue.poll();
                        int i = c[0], j = c[1], t = when[i + n + 1][j + n + 1];
                        if (mazeKind(i, j) == 1) {
                            reached = true;
                            break;
                        }
                        for (int[] s : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                            int ni = i + s[0], nj = j + s[1];
                            if (Math.abs(ni) > n + 1 || Math.abs(nj) > n + 1 || when[ni + n + 1][nj + n + 1] >= 0)
                                continue;
                            // Walls exist only on edges leaving a maze cell, so cells outside the
                            // maze, and plaza cells, move freely among themselves. A wall between
                            // columns i and i + 1 is stored at min(i, ni).
                            boolean wall = s[0] != 0 ? m.vertical()[Math.min(i, ni) + n + 1][j + n + 1]
                                    : m.horizontal()[i + n + 1][Math.min(j, nj) + n + 1];
                            if (wall || mazeBurnt(round, t + MAZE_PLAN_STEP, ni * MAZE_CELL, nj * MAZE_CELL))
                                continue;
                            when[ni + n + 1][nj + n + 1] = t + MAZE_PLAN_STEP;
                            queue.add(new int[]{ni, nj});
                        }
                    }
                    if (reached) out.add(new int[]{si, sj});
                }
            }
            return out;
        });
    }

    /** How far the walls have risen, from 0 to 1. */
    public static float mazeRise(float p) {
        // Walls rise over the 3 ticks after MAZE_ON with smoothstep easing, stay up until release,
        // and sink linearly over the next 15 ticks.
        float up = Math.max(0, Math.min(1, (p - MAZE_ON) / 3));
        float down = Math.max(0, Math.min(1, (release(Kind.LABYRINTH) + 15 - p) / 15));
        return Math.min(up * up * (3 - 2 * up), down);
    }

    public record MazeWall(float x1, float z1, float x2, float z2) {}

    public record Maze(List<MazeWall> walls, boolean[][] vertical, boolean[][] horizontal) {}

    /** 0 for a maze cell, 1 for the plaza, 2 for outside the maze. */
    private static int mazeKind(int i, int j) {
        // With 3-block cells the plaza is the 3×3 block around the centre: (1, 1) lies 4.24 away,
        // under 4.5, while (2, 0) lies 6 away.
        float r = (float) Math.hypot(i * MAZE_CELL, j * MAZE_CELL);
        if (Math.abs(i) > MAZE_N || Math.abs(j) > MAZE_N || r > MAZE_RIM) return 2;
        return r < MAZE_PLAZA ? 1 : 0;
    }

    /** A spanning maze from the cells, the plaza and the rim (randomized Kruskal); a few redundant
     *  walls are left out so the maze has loops. */
    public static Maze maze(int seed, int round) {
        return cached(seed, 430 + round, () -> {
            Random random = random(seed, round, 74);
            int n = MAZE_N, side = 2 * n + 3;
            // Two extra union-find nodes, after every grid index, stand for the whole plaza and
            // the whole outside. Each of those regions counts as one set.
            int plaza = side * side, rim = plaza + 1;
            int[] parent = new int[side * side + 2];
            for (int k = 0; k < parent.length; k++) parent[k] = k;
            List<int[]> edges = new ArrayList<>();
            int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
            for (int i = -n; i <= n; i++) {
                for (int j = -n; j <= n; j++) {
                    // Only maze cells add edges. The plaza and the outside are reached only
                    // through edges leaving maze cells.
                    if (mazeKind(i, j) != 0) continue;
                    int self = (i + n + 1) * side + j + n + 1;
                    for (int[] d : dirs) {
                        int ni = i + d[0], nj = j + d[1];
                        int kind = mazeKind(ni, nj);
                        // Between two maze cells, only add each edge once.
                        if (kind == 0 && (d[0] < 0 || d[1] < 0)) continue;
                        int other = kind == 1 ? plaza : kind == 2 ? rim : (ni + n + 1) * side + nj + n + 1;
                        // Wall coordinates: a step in i uses the wall at min(i, ni) in row j, a
                        // step in j the wall at min(j, nj). e[4] is 1 for i-steps, which make
                        // vertical walls.
                        int bi = d[0] != 0 ? Math.min(i, ni) : i;
                        int bj = d[1] != 0 ? Math.min(j, nj) : j;
                        edges.add(new int[]{self, other, bi, bj, d[0] != 0 ? 1 : 0});
                    }
                }
            }
            // Fisher–Yates shuffle of the edges before the union pass.
            for (int k = edges.size() - 1; k > 0; k--) {
                int m = random.nextInt(k + 1);
                int[] swap = edges.get(k);
                edges.set(k, edges.get(m));
                edges.set(m, swap);
            }
            boolean[][] vertical = new boolean[side][side], horizontal = new boolean[side][side];
            List<MazeWall> walls = new ArrayList<>();
            float h = MAZE_CELL / 2;
            for (int[] e : edges) {
                // An edge joining two separate sets is left open, building a spanning tree over
                // the cells, the plaza and the outside. An edge inside one set becomes a wall,
                // except that with probability MAZE_LOOPS it also stays open.
                int ra = find(parent, e[0]), rb = find(parent, e[1]);
                if (ra != rb) {
                    parent[ra] = rb;
                    continue;
                }
                if (random.nextFloat() < MAZE_LOOPS) continue;
                int i = e[2], j = e[3];
                if (e[4] == 1) {
                    vertical[i + n + 1][j + n + 1] = true;
                    // A vertical wall sits on the line x = (i + 0.5)·3 and spans cell j's z
                    // extent, ±1.5 blocks.
                    float x = (i + 0.5F) * MAZE_CELL;
                    walls.add(new MazeWall(x, j * MAZE_CELL - h, x, j * MAZE_CELL + h));
                } else {
                    horizontal[i + n + 1][j + n + 1] = true;
                    float z = (j + 0.5F) * MAZE_CELL;
                    walls.add(new MazeWall(i * MAZE_CELL - h, z, i * MAZE_CELL + h, z));
                }
            }
            return new Maze(walls, vertical, horizontal);
        });
    }

    /** Union-find root with path halving. */
    private static int find(int[] parent, int k) {
        while (parent[k] != k) k = parent[k] = parent[parent[k]];
        return k;
    }

    /** Even rounds burn from the rim inward, odd rounds from the plaza outward. */
    public static boolean mazeInward(int round) {
        return round % 2 == 0;
    }

    public static float mazeFront(int round, float p) {
        // q goes from 0 to 1 between tick 80 and release (305). Inward fronts close from radius 26
        // to 7; outward fronts grow from 0 to 21.5. For example, at q = 0.5 an inward front stands
        // at 16.5.
        float q = Math.max(0, Math.min(1, (p - FRONT_FROM) / (release(Kind.LABYRINTH) - FRONT_FROM)));
        return mazeInward(round) ? 26 - 19 * q : 21.5F * q;
    }

    public static boolean mazeBurnt(int round, float p, float x, float z) {
        // Nothing burns before the front starts or from release on.
        if (p < FRONT_FROM || p >= release(Kind.LABYRINTH)) return false;
        float r = (float) Math.hypot(x, z);
        float front = mazeFront(round, p);
        return mazeInward(round) ? r > front : r < front;
    }

    public static boolean nearWall(Maze maze, float x, float z, float slack) {
        int n = MAZE_N, side = 2 * n + 3;
        float h = MAZE_CELL / 2;
        float reach = MAZE_HALF + slack;
        // iv selects the vertical wall line nearest x; for example, x = 4 gives round(0.83) = 1,
        // the line at 4.5. Walls in the three rows around z's cell are tested.
        int iv = Math.round(x / MAZE_CELL - 0.5F), jc = Math.round(z / MAZE_CELL);
        for (int dj = -1; dj <= 1; dj++) {
            int i = iv + n + 1, j = jc + dj + n + 1;
            if (i < 0 || i >= side || j < 0 || j >= side || !maze.vertical()[i][j]) continue;
            float wx = (iv + 0.5F) * MAZE_CELL, wz = (jc + dj) * MAZE_CELL;
            if (segment(x, z, wx, wz - h, wx, wz + h) < reach) return true;
        }
        // Does the same for horizontal walls: the line nearest z and the three columns around x's
        // cell.
        int ic = Math.round(x / MAZE_CELL), jh = Math.round(z / MAZE_CELL - 0.5F);
        for (int di = -1; di <= 1; di++) {
            int i = ic + di + n + 1, j = jh + n + 1;
            if (i < 0 || i >= side || j < 0 || j >= side || !maze.horizontal()[i][j]) continue;
            float wx = (ic + di) * MAZE_CELL, wz = (jh + 0.5F) * MAZE_CELL;
            if (segment(x, z, wx - h, wz, wx + h, wz) < reach) return true;
        }
        return false;
    }

    private static boolean mazeHit(int seed, int round, float p, float x, float z, float feet) {
        // Burning hits below height 1 whether or not walls stand. Walls hit from MAZE_ON until
        // release, whatever mazeRise reports, below MAZE_TOP and with 0.28 slack.
        if (feet < 1 && mazeBurnt(round, p, x, z)) return true;
        return p >= MAZE_ON && p < release(Kind.LABYRINTH) && feet < MAZE_TOP
                && nearWall(maze(seed, round), x, z, 0.28F);
    }

    // -- Oblivion ---------------------------------------------------------------------------------------------

    /** The arena shrinks from 26 to 15 blocks over the whole kind. */
    public static float oblivionRadius(float t) {
        // OBLIVION's length is (220 − 30) + 4·(220 − 40) = 910. At t = 455, smooth gives 0.5, so
        // the radius is 20.5.
        return 26 - 11 * smooth(t / length(Kind.OBLIVION));
    }

    public static int chapter(int round) {
        // Round 0 plays chapter 0, and so on; with five rounds each chapter plays once.
        return round % 5;
    }

    public static int gazes(int round) {
        // Beam counts by chapter: 2, 0, 1, 3, 2.
        return switch (chapter(round)) {
            case 0, 4 -> 2;
            case 3 -> 3;
            case 2 -> 1;
            default -> 0;
        };
    }

    public static boolean gazeHigh(int beam) {
        // Beam 1 sweeps the high band and every other beam the low band.
        return beam == 1;
    }

    public static int gazeTag(int round, int beam, int n) {
        // Tag for beam `beam`'s n-th target in a round.
        return 4000 + round * 300 + beam * 100 + n;
    }

    public static int gazeSlot(int beam, int n) {
        // Shifts the slot by one after every six targets.
        return beam + n / 6;
    }

    /** A beam's angle at p: every GAZE_STEP ticks it picks a new mark and turns toward it at a capped speed. */
    public static float gazeAngle(int seed, int round, int beam, float p, float[] marks) {
        // Each beam starts at its own seeded angle and stays still until tick 70.
        float angle = random(seed, round, 80 + beam).nextFloat() * (float) Math.PI * 2;
        if (p <= 70) return angle;
        // Stepped one tick at a time up to min(p, release), so the cost grows with p, and the
        // angle stops changing after release.
        float until = Math.min(p, release(Kind.OBLIVION));
        int whole = (int) Math.floor(until);
        int targetN = -2;
        float[] target = null;
        float step = 0;
        for (int k = 70; k <= whole; k++) {
            // n is −1 for the first 10 ticks after 70, then picks a new target tag every GAZE_STEP
            // ticks. For example, k = 95 gives 25 / 10 − 1 = 1.
            int n = (k - 70) / GAZE_STEP - 1;
            if (n != targetN) {
                targetN = n;
                float[][] at = n >= 0 ? HeartProtocol.marked(marks, gazeTag(round, beam, n)) : new float[0][];
                target = at.length > 0 ? at[0] : null;
            }
            // Each tick the beam turns toward its target by the wrapped angle difference, capped
            // at ±GAZE_SPEED. With no mark it stands still.
            step = target == null ? 0 : Math.max(-GAZE_SPEED, Math.min(GAZE_SPEED,
                    HeartProtocol.wrap((float) Math.atan2(target[1], target[0]) - angle)));
            if (k < whole) angle += step;
        }
        // The last step is scaled by the fraction past the last whole tick, so the angle moves
        // smoothly between ticks.
        return angle + step * (until - whole);
    }

    /** A hole in the floor, either at a fixed place or on a player's mark. */
    public record Hole(int on, float x, float z, int tag, int slot) {
        public boolean aimed() {
            return tag >= 0;
        }
    }

    public static List<Hole> holes(int seed, int round) {
        return cached(seed, 440 + round, () -> {
            List<Hole> out = new ArrayList<>();
            int ch = chapter(round);
            // Only chapters 1 and 3 open holes.
            if (ch != 1 && ch != 3) return out;
            Random random = random(seed, round, 75);
            int every = ch == 1 ? 24 : 45;
            int w = 0;
            // A wave must close by release: chapter 1 starts waves at 100, 124 and 148; chapter 3
            // at 110 and 155. Each wave adds four aimed holes, 2 ticks apart, with tags 5600 +
            // 40·round + 5·w + slot.
            for (int on = ch == 1 ? 100 : 110; on + 8 + HOLE_LIVE <= release(Kind.OBLIVION); on += every, w++) {
                for (int slot = 0; slot < 4; slot++) {
                    out.add(new Hole(on + 2 * slot, Float.NaN, Float.NaN, 5600 + round * 40 + w * 5 + slot, slot));
                }
                if (ch == 1) {
                    // In chapter 1 each wave also opens one fixed hole 15 ticks later, at a point
                    // from HeartProtocol.scatter.
                    float[] q = HeartProtocol.scatter(random, 1, 0F, 15F, 0F)[0];
                    out.add(new Hole(on + 15, q[0], q[1], -1, -1));
                }
            }
            return out;
        });
    }

    /** Where a hole is, or null while its mark is missing. */
    public static float[] holeAt(Hole hole, float[] marks) {
        // A fixed hole returns its stored point; an aimed hole returns its mark's position.
        if (!hole.aimed()) return new float[]{hole.x(), hole.z()};
        float[][] at = HeartProtocol.marked(marks, hole.tag());
        return at.length > 0 ? at[0] : null;
    }

    public static int sectorStep(int round) {
        // Drops come every 15 ticks in chapter 4 and every 18 otherwise. Each sector stays open 14
        // ticks past the next drop.
        return chapter(round) == 4 ? 15 : 18;
    }

    public static int sectorLive(int round) {
        return sectorStep(round) + 14;
    }

    /** The order in which sectors drop away, stepping three sectors each time. */
    public static int[] sectorFalls(int seed, int round) {
        return cached(seed, 450 + round, () -> {
            int ch = chapter(round);
            if (ch != 2 && ch != 4) return new int[0];
            Random random = random(seed, round, 76);
            int start = random.nextInt(SECTOR_COUNT);
            // 3 and 8 share no factor, so a stride of ±3 reaches all eight sectors before one
            // repeats.
            int stride = random.nextBoolean() ? 3 : -3;
            int step = sectorStep(round);
            List<Integer> out = new ArrayList<>();
            // Drops must finish by release: chapter 2 gets 7 of them (80 + 6·18 + 32 = 220) and
            // chapter 4 gets 8.
            for (int n = 0; SECTOR_FROM + n * step + sectorLive(round) <= release(Kind.OBLIVION); n++) {
                out.add(Math.floorMod(start + n * stride, SECTOR_COUNT));
            }
            return out.stream().mapToInt(Integer::intValue).toArray();
        });
    }

    public static float sectorBase(int seed, int round) {
        // A random rotation for the sector boundaries, fixed per seed and round.
        return random(seed, round, 77).nextFloat() * (float) Math.PI * 2;
    }

    public static int sectorOf(int seed, int round, float x, float z) {
        double turn = (Math.atan2(z, x) - sectorBase(seed, round)) / (2 * Math.PI);
        // The fraction of a turn is folded into [0, 1) before scaling by 8; the final % 8 guards
        // against rounding up to exactly 8.
        return (int) Math.floor((turn % 1 + 1) % 1 * SECTOR_COUNT) % SECTOR_COUNT;
    }

    public static boolean sectorVoid(int seed, int round, float p, float x, float z) {
        int[] falls = sectorFalls(seed, round);
        if (falls.length == 0) return false;
        int sector = sectorOf(seed, round, x, z);
        int step = sectorStep(round), live = sectorLive(round);
        for (int n = 0; n < falls.length; n++) {
            int on = SECTOR_FROM + n * step;
            // A body is over the void while any drop of its sector is within its live window.
            if (falls[n] == sector && p >= on && p < on + live) return true;
        }
        return false;
    }

    public static int tideEvery(int round) {
        int ch = chapter(round);
        // Tides start every 40 ticks in chapter 4, 70 in chapter 3 and 50 in chapters 1 and 2;
        // chapter 0 has none.
        return ch == 0 ? 0 : ch == 4 ? 40 : ch == 3 ? 70 : 50;
    }

    /** Start times of the tides, rings that leave the rim and close in on the centre. */
    public static int[] tides(int round) {
        int every = tideEvery(round);
        if (every == 0) return new int[0];
        List<Integer> out = new ArrayList<>();
        // A tide needs 26 / 0.3 ≈ 86.7 ticks to cross, so starts must be at or before tick 133.
        // Chapter 4 gets 90 and 130; chapters 1, 2 and 3 get 90 only.
        for (int on = 90; on + 26 / TIDE_SPEED <= release(Kind.OBLIVION); on += every) out.add(on);
        return out.stream().mapToInt(Integer::intValue).toArray();
    }

    /** A tide's radius at p, or NaN before it starts or once it has reached the centre. */
    public static float tideRadius(int on, float p, float t) {
        if (p < on) return Float.NaN;
        // Within a round, p and t advance together, so t − (p − on) is the shared tick at the
        // tide's start. The tide leaves the arena edge as it stood then and closes at TIDE_SPEED
        // blocks per tick.
        float r = oblivionRadius(t - (p - on)) - TIDE_SPEED * (p - on);
        return r > 0.5F ? r : Float.NaN;
    }

    private static boolean oblivion(int seed, int r, float p, float t, float x, float z, float feet, float height,
                                    float[] marks) {
        // The shrinking edge hits below height 3 from local tick 70. This test comes before the
        // release cutoff, so the edge still hits after release.
        if (p >= 70 && feet < 3 && Math.hypot(x, z) > oblivionRadius(t)) return true;
        if (p < 70 || p >= release(Kind.OBLIVION)) return false;
        if (feet < LOW_TOP) {
            float d = (float) Math.hypot(x, z);
            for (int on : tides(r)) {
                float ring = tideRadius(on, p, t);
                // 0.68 is TIDE_HALF plus the 0.28 slack; only bodies below LOW_TOP can be hit.
                if (!Float.isNaN(ring) && Math.abs(d - ring) < 0.68F) return true;
            }
        }
        for (int beam = 0; beam < gazes(r); beam++) {
            // The negated ≥ makes a NaN distance count as in reach too. The beam's band, high for
            // beam 1 and low otherwise, decides which bodies it can hit.
            if (!(HeartProtocol.beamDistance(gazeAngle(seed, r, beam, p, marks), x, z) >= 0.78F)
                    && (gazeHigh(beam) ? feet + height > HIGH_BOTTOM : feet < LOW_TOP)) return true;
        }
        if (feet < 1) {
            for (Hole hole : holes(seed, r)) {
                if (p < hole.on() || p >= hole.on() + HOLE_LIVE) continue;
                float[] at = holeAt(hole, marks);
                // 3.28 is HOLE_RADIUS plus the 0.28 slack. An aimed hole whose mark is missing is
                // skipped.
                if (at != null && Math.hypot(x - at[0], z - at[1]) < 3.28F) return true;
            }
            if (sectorVoid(seed, r, p, x, z)) return true;
        }
        return false;
    }
}
