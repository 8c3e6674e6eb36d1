package fun.zalvelio.cores;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * The protocol. Pure arithmetic, no Minecraft classes.
 */
public final class HeartProtocol {
    public static final float DOME = 26.0f;

    public static final float ARENA = 24.0f;

    public static final int MAX_PLAYERS = 4;

    public static final int INTRO = 80;
    public static final int ANNOUNCE = 80;
    public static final int CLEAR = 45;
    public static final int OUTRO = 160;

    /** The run is always seven hazards. */
    public static final int STAGES = 7;

    static final float PI = (float) Math.PI;
    static final float TWO_PI = (float) (Math.PI * 2);
    static final float DEG = PI / 180f;
    private static final float[] NONE = new float[0];
    private static final float[][] NO_SHOTS = new float[0][];

    // ---- the pool ------------------------------------------------------------------------------------------

    public enum Kind {
        CALIBRATION,
        MARKS,
        BEAM,
        REAPER,
        WAVES,
        COMB,
        SPECTRUM,
        POLARITY,
        COLLAPSE,
        VORTEX,
        BLASTERS,
        METEORS,
        OVERLOAD,
        ECLIPSE,
        CONDUITS,
        MEMORY,
        PRISONS,
        RICOCHET,
        FAULTS,
        GUILLOTINE,
        TESSERACT,
        OBLIVION,
        ECHO,
        CONSTELLATION,
        RHYTHM,
        LABYRINTH,
        TIMESTOP,
        EYE,
        SILENT,
        PULSAR,
        SPLIT,
        STORM,
        SIGIL,
        MATRIX,
        NEXUS,
        VINES;

        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    // ---- difficulty ----------------------------------------------------------------------------------------
    //
    // The seed carries the tier in its two high bits.

    /** The hard tier bit. */
    public static final int HARD_BIT = 1 << 30;

    /** The absolute tier bit. */
    public static final int ABSOLUTE_BIT = 1 << 29;

    public static final float STRIKE_DAMAGE = 10.0f;
    public static final float MARK_DAMAGE = 10.0f;
    public static final float BEAM_DAMAGE = 8.0f;
    public static final float REAPER_DAMAGE = 8.0f;
    public static final float WAVE_DAMAGE = 7.0f;
    public static final float WALL_DAMAGE = 8.0f;
    public static final float PULSE_DAMAGE = 6.0f;
    public static final float TILE_DAMAGE = 5.0f;
    public static final float BLAST_DAMAGE = 9.0f;
    public static final float METEOR_DAMAGE = 10.0f;
    public static final int HIT_COOLDOWN = 10;

    public static boolean hard(int seed) {
        return (seed & HARD_BIT) != 0;
    }

    public static boolean absolute(int seed) {
        // A seed with both bits set counts as hard, not absolute, so tier() never sees both.
        return (seed & ABSOLUTE_BIT) != 0 && !hard(seed);
    }

    /** Sets the tier from a bool. */
    public static int withDifficulty(int seed, boolean hard) {
        // false gives tier 1, which also clears the absolute bit.
        return withTier(seed, hard ? 2 : 1);
    }

    public static int withTier(int seed, int tier) {
        // Both tier bits are cleared first, so at most one is ever set; any tier other than 2 or 3
        // gives the easy tier. The low 29 bits pass through unchanged.
        return (seed & ~(HARD_BIT | ABSOLUTE_BIT)) | (tier == 2 ? HARD_BIT : tier == 3 ? ABSOLUTE_BIT : 0);
    }

    /** 1 easy, 2 hard, 3 absolute. */
    public static int tier(int seed) {
        return hard(seed) ? 2 : absolute(seed) ? 3 : 1;
    }

    public static float damageScale(int seed) {
        // Hard and absolute share the 1.25 scale; easy stays at 1.
        return hard(seed) ? 1.25f : absolute(seed) ? 1.25f : 1f;
    }

    private HeartProtocol() {
    }

    /**
     * The seven in the order the activator meets them: an opener, five middle hazards drawn one from each row
     * of {@link #MIDDLE}, and OVERLOAD as the ending.
     */
    public static Kind[] plan(int seed) {
        return cached(seed, 1, () -> {
            // Hard is checked first; absolute() already excludes seeds with the hard bit, so a
            // seed carrying both bits plans as hard.
            if (hard(seed)) return HeartExtreme.plan(seed);
            if (absolute(seed)) return HeartAbsolute.plan(seed);
            // The draws from r run in a fixed order: opener, shuffle, then one pick per row.
            // Reordering them changes the plan of every existing seed.
            Random r = random(seed, 1);
            Kind[] plan = new Kind[STAGES];

            plan[0] = r.nextBoolean() ? Kind.CALIBRATION : Kind.MARKS;

            // A Fisher-Yates shuffle of the five MIDDLE rows, so each row is met exactly once.
            int[] order = {0, 1, 2, 3, 4};
            for (int i = order.length - 1; i > 0; i--) {
                int j = r.nextInt(i + 1);
                int t = order[i];
                order[i] = order[j];
                order[j] = t;
            }
            // The first row is never drawn last.
            if (order[4] == 0) {
                // Swapping with the front keeps the order a permutation; the BEAM/REAPER row then
                // opens the middle instead.
                order[4] = order[0];
                order[0] = 0;
            }
            for (int i = 0; i < order.length; i++) plan[1 + i] = MIDDLE[order[i]][r.nextBoolean() ? 1 : 0];

            // The swaps draw from their own streams, so the main plan's draws are untouched. Both
            // loops cover only the five middle slots, never the opener or OVERLOAD, and each match
            // is swapped one time in four.
            Random vary = random(seed, 311);
            for (int i = 1; i < STAGES - 1; i++) {
                // Only SPECTRUM, POLARITY, COLLAPSE and VORTEX slots consume a draw from vary, so
                // how many draws happen depends on the plan.
                if ((plan[i] == Kind.SPECTRUM || plan[i] == Kind.POLARITY) && vary.nextInt(4) == 0) plan[i] = Kind.ECLIPSE;
                if ((plan[i] == Kind.COLLAPSE || plan[i] == Kind.VORTEX) && vary.nextInt(4) == 0) plan[i] = Kind.CONDUITS;
            }
            Random echo = random(seed, 312);
            for (int i = 1; i < STAGES - 1; i++) {
                if ((plan[i] == Kind.BLASTERS || plan[i] == Kind.METEORS) && echo.nextInt(4) == 0) plan[i] = Kind.ECHO;
            }

            plan[STAGES - 1] = Kind.OVERLOAD;
            return plan;
        });
    }

    /** The hazard of a 1-based stage, or null outside the run. */
    public static Kind kind(int seed, int stage) {
        return stage >= 1 && stage <= STAGES ? plan(seed)[stage - 1] : null;
    }

    /** How many ticks a hazard runs for. */
    public static int length(Kind kind) {
        // The switch has no default, so a new Kind fails to compile until it gets a length here.
        // Derived lengths: CALIBRATION 524 (tells 120 + 106 + 94 + 84 plus four strikes of 30),
        // SPECTRUM 608, ECLIPSE 98 x 8 = 784, CONDUITS 74 x 10 = 740, ECHO 110 x 8 = 880.
        return switch (kind) {
            case CALIBRATION -> calibrationStart(CALIBRATION_ROUNDS);
            case MARKS -> MARKS_LENGTH;
            case BEAM -> BEAM_LENGTH;
            case REAPER -> REAPER_LENGTH;
            case WAVES -> WAVES_LENGTH;
            case COMB -> COMB_LENGTH;
            case SPECTRUM -> spectrumStart(SPECTRUM_ROUNDS);
            case POLARITY -> POLARITY_LENGTH;
            case COLLAPSE -> 906;
            case VORTEX -> VORTEX_LENGTH;
            case BLASTERS -> BLASTERS_LENGTH;
            case METEORS -> METEORS_LENGTH;
            case OVERLOAD -> OVERLOAD_LENGTH;
            case ECLIPSE, CONDUITS -> fieldCycle(kind) * fieldRounds(kind);
            case MEMORY, PRISONS, RICOCHET, FAULTS, GUILLOTINE, TESSERACT, OBLIVION, CONSTELLATION, RHYTHM,
                 LABYRINTH -> HeartExtreme.length(kind);
            case ECHO -> ECHO_CYCLE * ECHO_CYCLES;
            case TIMESTOP, EYE, SILENT, PULSAR, SPLIT, STORM, SIGIL, MATRIX, NEXUS, VINES -> HeartAbsolute.length(kind);
        };
    }

    /** Rounds CALIBRATION runs for. */
    public static final int CALIBRATION_ROUNDS = 4;

    /**
     * The nominal start tick of stage k on the sequencer. A hazard's own clock runs from this, not from zero.
     */
    public static int nominalStart(int seed, int k) {
        // k counts the stages before this one and must be at most STAGES. Each costs its announce,
        // its length and the clear; with MARKS first, nominalStart(seed, 1) is 80 + 80 + 860 + 45
        // = 1065.
        int t = INTRO;
        for (int i = 0; i < k; i++) t += ANNOUNCE + length(plan(seed)[i]) + CLEAR;
        return t;
    }

    // The middle rows, each carrying its two hazards.
    private static final Kind[][] MIDDLE = {
            {Kind.BEAM, Kind.REAPER},
            {Kind.WAVES, Kind.COMB},
            {Kind.SPECTRUM, Kind.POLARITY},
            {Kind.COLLAPSE, Kind.VORTEX},
            {Kind.BLASTERS, Kind.METEORS},
    };

    // ---- random --------------------------------------------------------------------------------------------

    /** Every call site derives its own stream from the seed and a salt. */
    static Random random(int seed, int salt) {
        // The products are taken in long, so nothing overflows in int before seeding. The same
        // seed and salt always yield the same sequence, which lets every table here be rebuilt
        // from the seed alone.
        return new Random((seed * 0x9E3779B1L) + (salt * 0x632BE5ABL));
    }

    // ---- angle curves --------------------------------------------------------------------------------------

    /** Smoothstep over [0, 1]. */
    private static float smooth(float x) {
        x = clamp(x);
        return x * x * (3f - 2f * x);
    }

    private static float clamp(float x) {
        return Math.max(0f, Math.min(1f, x));
    }

    /** Wraps onto [-pi, pi]. */
    public static float wrap(float a) {
        // Java's % keeps the dividend's sign, hence the correction below. The result lies in [-pi,
        // pi); 4 rad maps to about -2.283.
        a = (float) ((a + Math.PI) % (Math.PI * 2));
        if (a < 0) a += TWO_PI;
        return a - PI;
    }

    private static float cos(float a) {
        return (float) Math.cos(a);
    }

    private static float sin(float a) {
        return (float) Math.sin(a);
    }

    // ---- ECLIPSE and CONDUITS ------------------------------------------------------------------------------

    public static int fieldWarn(Kind kind) {
        return kind == Kind.CONDUITS ? CONDUITS_WARN : FIELD_WARN;
    }

    public static int fieldCycle(Kind kind) {
        return kind == Kind.CONDUITS ? 74 : FIELD_CYCLE;
    }

    public static int fieldRounds(Kind kind) {
        return kind == Kind.CONDUITS ? CONDUITS_ROUNDS : FIELD_ROUNDS;
    }

    public static boolean fieldLive(Kind kind, float t) {
        int cycle = fieldCycle(kind);
        // Each cycle warns first and then burns for FIELD_BURN: ECLIPSE burns ticks 64 to 93 of
        // every 98, CONDUITS 40 to 69 of every 74, both leaving four quiet ticks at the end.
        return t >= 0 && t < cycle * fieldRounds(kind) && t % cycle >= fieldWarn(kind) && t % cycle < fieldWarn(kind) + FIELD_BURN;
    }

    // ---- ECLIPSE -------------------------------------------------------------------------------------------

    /** The safe ring of a round: 5, 8, 11 or 14 blocks out. */
    public static float eclipseRadius(int seed, int round) {
        // floorMod keeps the index in 0..3 even for negative or overflowed products. Because 7 and
        // 4 share no factor, any four consecutive rounds use all four radii; seed 0 gives 5, 14,
        // 11, 8, then repeats.
        return 5 + Math.floorMod(seed * 31 + round * 7, 4) * 3;
    }

    public static boolean fieldSafe(Kind kind, int seed, int round, float x, float z) {
        // Safe within 2.8 blocks either side of the ring, a band 5.6 wide.
        if (kind == Kind.ECLIPSE) return Math.abs(Math.hypot(x, z) - eclipseRadius(seed, round)) <= 2.8;
        if (kind == Kind.CONDUITS) {
            float u = conduitsAcross(seed) ? z : x;
            // A lane value o is a block index centred at o + 0.5, and the strip within 1.2 of it,
            // 2.4 wide, is safe. Rounds past the last wrap around.
            for (int o : conduitLanes(seed)[Math.floorMod(round, CONDUITS_ROUNDS)])
                if (Math.abs(u - (o + 0.5f)) <= CONDUIT_HALF) return true;
            return false;
        }
        return false;
    }

    public static boolean conduitsAcross(int seed) {
        return random(seed, 2951).nextBoolean();
    }

    public static final int FIELD_ROUNDS = 8;
    private static final Map<Long, Object> CACHE = new ConcurrentHashMap<>();
    public static final int FIELD_CYCLE = 98;
    public static final int FIELD_WARN = 64;
    public static final int FIELD_BURN = 30;
    public static final int FIELD_RELEASE = 4;
    public static final int CONDUITS_ROUNDS = 10;
    public static final int CONDUITS_WARN = 40;
    public static final float CONDUIT_HALF = 1.2f;
    public static final int CONDUIT_APART = 7;
    public static final int CONDUIT_LANES = 3;

    /**
     * Three lanes per round. Each round moves every lane by two to five blocks, keeping them at least
     * {@link #CONDUIT_APART} apart and inside the floor; if no such move is found, all three shift by two.
     */
    private static int[][] conduitLanes(int seed) {
        return cached(seed, 2952, () -> {
            Random r = random(seed, 2952);
            int[][] out = new int[CONDUITS_ROUNDS][];
            // Round 0 sets the lanes nine apart around a start in [-2, 2], for example -9, 0, 9.
            int start = r.nextInt(5) - 2;
            out[0] = new int[]{start - 9, start, start + 9};
            for (int i = 1; i < CONDUITS_ROUNDS; i++) {
                int[] prev = out[i - 1];
                int[] next = null;
                for (int tries = 0; tries < 400 && next == null; tries++) {
                    int[] cand = new int[CONDUIT_LANES];
                    // Each lane moves two to five blocks either way; after the sort a lane index
                    // need not follow the same lane from round to round.
                    for (int k = 0; k < CONDUIT_LANES; k++) cand[k] = prev[k] + conduitStep(r);
                    Arrays.sort(cand);
                    // Lanes must stay within block indices -17 to 16.
                    boolean ok = cand[0] >= -17 && cand[cand.length - 1] <= 16;
                    for (int k = 1; k < CONDUIT_LANES; k++) ok &= cand[k] - cand[k - 1] >= CONDUIT_APART;
                    if (ok) next = cand;
                }
                out[i] = next != null ? next : new int[]{prev[0] + 2, prev[1] + 2, prev[2] + 2};
            }
            return out;
        });
    }

    private static int conduitStep(Random r) {
        return (2 + r.nextInt(4)) * (r.nextBoolean() ? 1 : -1);
    }

    /**
     * Builds a value once per seed and slot and keeps it. The map is cleared rather than evicted once it grows
     * past 512 entries.
     */
    private static <T> T cached(int seed, int salt, Supplier<T> make) {
        // The key packs the seed above twelve bits of salt, so every salt passed here must stay
        // below 4096 and must always hold one type of value, since the unchecked cast below trusts
        // the slot. Nothing else about the arguments is in the key. Values come back as stored, so
        // callers share them and must not write into them.
        long key = ((long) seed << 12) | salt;
        Object hit = CACHE.get(key);
        if (hit == null) {
            // Clearing the whole map caps its size without bookkeeping; a value built before the
            // clear is still returned to its caller.
            if (CACHE.size() > 512) CACHE.clear();
            hit = make.get();
            // Racing builders agree on one value: whichever landed first is returned to all of
            // them, and the other build is dropped.
            Object won = CACHE.putIfAbsent(key, hit);
            if (won != null) hit = won;
        }
        @SuppressWarnings("unchecked")
        T out = (T) hit;
        return out;
    }

    /**
     * A table of angles over time, built by integrating a speed that ramps from v0 to v1 over {@code ramp}
     * ticks. The turn direction reverses at {@code flips} points the seed scatters across the length; a
     * {@code firstDir} of zero lets the seed pick the starting direction.
     */
    private static float[] sweep(int seed, int salt, int length, float v0, float v1, int ramp,
                                 int flips, int firstDir) {
        // Only seed and salt form the cache key, so a salt must always be called with the same
        // length, speeds, ramp, flip count and first direction; a caller with other arguments
        // would read the first caller's table.
        return cached(seed, salt, () -> {
            Random r = random(seed, salt);
            float a = r.nextFloat() * TWO_PI;
            int d = firstDir != 0 ? firstDir : (r.nextBoolean() ? 1 : -1);
            int[] at = new int[flips];
            // Flip points start at tick 80, one per gap, jittered within gap - 90. For BEAM,
            // length 840 and four flips give gap 180, so the first flip falls between 80 and 170
            // and the second between 260 and 350.
            float gap = (float) (length - 120) / Math.max(1, flips);
            for (int i = 0; i < flips; i++)
                at[i] = 80 + (int) (gap * i + r.nextFloat() * Math.max(1, gap - 90));
            // Two spare entries let at() interpolate up to the final tick without reading past the
            // end.
            float[] angles = new float[length + 2];
            int flip = 0;
            for (int t = 0; t < angles.length; t++) {
                // The angle is stored before this tick's step and never wrapped, so neighbouring
                // entries differ by one small step and interpolation never jumps across the -pi/pi
                // seam.
                angles[t] = a;
                if (flip < at.length && t == at[flip]) {
                    d = -d;
                    flip++;
                }
                // The speed ramps linearly over ramp ticks and then holds at v1; BEAM on the easy
                // tier goes from 0.015 to 0.026 radians a tick over 520 ticks.
                float v = v0 + (v1 - v0) * clamp(t / (float) ramp);
                a += d * v;
            }
            return angles;
        });
    }

    /** Reads a sweep at a fractional tick, interpolating between the stored angles. */
    private static float at(float[] angles, float t) {
        // Ticks before zero read the first entry and ticks at or past the last index read the
        // last, so reads outside a sweep hold still rather than throw.
        if (t <= 0) return angles[0];
        int i = (int) t;
        if (i >= angles.length - 1) return angles[angles.length - 1];
        return angles[i] + (angles[i + 1] - angles[i]) * (t - i);
    }

    // ---- scatter -------------------------------------------------------------------------------------------

    /**
     * Uniform-by-area points in an annulus, rejected against one another; after 500 tries any point is taken.
     */
    static float[][] scatter(Random r, int count, float inner, float outer, float apart) {
        List<float[]> out = new ArrayList<>();
        for (int tries = 0; out.size() < count && tries < 600; tries++) {
            float a = r.nextFloat() * TWO_PI;
            // The square root pushes draws outward, since the area of a ring grows with its
            // radius.
            float rad = inner + (outer - inner) * (float) Math.sqrt(r.nextFloat());
            float x = cos(a) * rad;
            float z = sin(a) * rad;
            boolean ok = true;
            for (float[] p : out) ok &= (p[0] - x) * (p[0] - x) + (p[1] - z) * (p[1] - z) >= apart * apart;
            // Past 500 tries spacing is ignored, so the loop always ends, with at most count
            // points. An empty list accepts its first point, so count 1 always returns exactly
            // one.
            if (ok || tries > 500) out.add(new float[]{x, z});
        }
        return out.toArray(new float[0][]);
    }

    /** Whether (x, z) is within radius of any point. */
    public static boolean inside(float[][] points, float radius, float x, float z) {
        for (float[] p : points)
            if ((p[0] - x) * (p[0] - x) + (p[1] - z) * (p[1] - z) <= radius * radius) return true;
        return false;
    }

    /** A flattened (tag, x, z) list back into the points carrying the given tag. */
    public static float[][] marked(float[] flat, int member) {
        int n = 0;
        // Entries come in threes; a trailing partial triple is ignored, and the tag is compared
        // after truncation to int.
        for (int i = 0; i + 2 < flat.length; i += 3) if ((int) flat[i] == member) n++;
        float[][] out = new float[n][];
        n = 0;
        for (int i = 0; i + 2 < flat.length; i += 3) {
            if ((int) flat[i] != member) continue;
            out[n++] = new float[]{flat[i + 1], flat[i + 2]};
        }
        return out;
    }

    // ---- CALIBRATION ---------------------------------------------------------------------------------------

    static final int[] CALIBRATION_TELL = {120, 106, 94, 84};
    static final float[] CALIBRATION_DRIFT = {0f, 0f, 0.006f, -0.009f};
    public static final int STRIKE = 30;

    public static final float MARK_RADIUS = 2.4f;

    /** A node's radius: the first two rounds use larger nodes. */
    public static float nodeRadius(int r) {
        return r < 2 ? 2f : 1.7f;
    }

    public static int calibrationStart(int r) {
        int t = 0;
        for (int i = 0; i < r; i++) t += CALIBRATION_TELL[i] + STRIKE;
        return t;
    }

    public static int calibrationRound(int t) {
        // -1 from tick 524 on, after all four rounds.
        for (int r = 0; r < CALIBRATION_ROUNDS; r++) if (t < calibrationStart(r + 1)) return r;
        return -1;
    }

    public static int calibrationStrike(int r) {
        return calibrationStart(r) + CALIBRATION_TELL[r];
    }

    /**
     * The nodes of a calibration round, from the seed and nothing else. The first two rounds deal one more node
     * than there are players, the later ones one per player.
     */
    public static float[][] calibrationNodes(int seed, int r, int players, float t) {
        // Three players get 4, 4, 3, 3 nodes over the four rounds; zero players still get 2 and
        // then 1.
        int count = r < 2 ? Math.max(2, players + 1) : Math.max(1, players);
        // A fresh stream per round returns the same nodes on every call. Nodes sit 5 to 15 blocks
        // out and at least 2r + 2 apart (6 in rounds 0 and 1, 5.4 after), so no two overlap.
        float[][] nodes = scatter(
                random(seed, 100 + r), count, 5, 15, 2f * nodeRadius(r) + 2f);

        // The nodes turn about the core while the tell runs and hold still from the strike on.
        float turn = CALIBRATION_DRIFT[r] * Math.max(0, Math.min(t, calibrationStrike(r)) - calibrationStart(r));
        // Rounds 0 and 1 have no drift and skip the rotation. Round 2 (start 286, strike 380) ends
        // turned 0.564 rad; round 3 (start 410, strike 494) -0.756 rad.
        if (turn != 0f) {
            float cos = HeartProtocol.cos(turn), sin = HeartProtocol.sin(turn);
            for (float[] node : nodes) {
                float x = node[0], z = node[1];
                node[0] = x * cos - z * sin;
                node[1] = x * sin + z * cos;
            }
        }
        return nodes;
    }

    // ---- MARKS ---------------------------------------------------------------------------------------------

    public record Mark(int lock, int strike, int tag) {
    }

    /**
     * Static fields initialise in textual order: these tables must stay above MARKS, which reads
     * them when built, and MARKS above MARKS_LENGTH.
     */
    static final int[] MARK_TRACK = {48, 40, 36, 32, 28, 26, 24, 22};
    static final int[] MARK_DELAY = {40, 38, 36, 34, 32, 32, 30, 30};

    /** Laid out once: the timeline is the same for every seed. */
    private static final Mark[] MARKS = buildMarks();

    /**
     * The last mark strikes at 830, so the hazard runs 860 ticks.
     */
    public static final int MARKS_LENGTH = MARKS[MARKS.length - 1].strike() + STRIKE;

    private static Mark[] buildMarks() {
        List<Mark> out = new ArrayList<>();
        // Worked through, the first mark locks at 68 and strikes at 108. Tracks 0 to 4 lay one
        // mark each and tracks 5 to 7 two, eleven in all, tagged 3000 to 3010.
        int t = 20;
        int tag = 3000;
        for (int track = 0; track < MARK_TRACK.length; track++) {
            t += MARK_TRACK[track];
            int locks = track < 5 ? 1 : 2;
            for (int k = 0; k < locks; k++) {
                out.add(new Mark(t, t + MARK_DELAY[track], tag++));
                // A second lock in the same track follows twelve ticks after this strike, and each
                // track ends with ten ticks more.
                t += MARK_DELAY[track] + 12;
            }
            t += 10;
        }
        return out.toArray(new Mark[0]);
    }

    public static Mark[] marks() {
        // A copy, so callers cannot alter the shared timeline.
        return MARKS.clone();
    }

    /** The next mark locking at or after t. */
    public static Mark nextMark(float t) {
        // MARKS is in ascending lock order, so the first match is the nearest; null once t passes
        // the last lock at 800.
        for (Mark m : MARKS) if (m.lock() >= t) return m;
        return null;
    }

    // ---- BEAM ----------------------------------------------------------------------------------------------

    public static final int BEAM_LENGTH = 900;
    public static final int BEAM_ON = 60;
    public static final int BEAM_PHASE = 300;
    public static final float BEAM_HALF = 0.55f;
    public static final float BEAM_TOP = 2.4f;
    public static final float BEAM_Y = 1.2f;
    public static final int BEAM_LEAD = 14;
    public static final int COVER_MELT = 70;

    /** One arm, a second at the first phase and a third at the second. */
    public static int beamArms(float t) {
        return t < BEAM_PHASE ? 1 : t < BEAM_PHASE * 2 ? 2 : 3;
    }

    /** The beam angles at a local tick. Empty outside the active window. */
    public static float[] beamAngles(int seed, float t) {
        // The sweep's tick 0 is local tick 60, while the arm count switches on local ticks 300 and
        // 600.
        if (t < BEAM_ON || t > BEAM_LENGTH) return NONE;
        float a = at(sweep(seed, 300, BEAM_LENGTH - BEAM_ON,
                hard(seed) ? 0.017f : 0.015f, hard(seed) ? 0.029f : 0.026f, 520, 4, 0), t - BEAM_ON);
        int n = beamArms(t);
        float[] out = new float[n];
        // Arms are spaced evenly: two are opposite, three are 120 degrees apart.
        for (int i = 0; i < n; i++) out[i] = a + i * TWO_PI / n;
        return out;
    }

    /**
     * Distance from (x, z) to the beam at angle a, which starts at the core. Behind the core the distance is
     * measured to the core itself.
     */
    public static float beamDistance(float a, float x, float z) {
        float ax = cos(a), az = sin(a);
        float along = x * ax + z * az;
        // The beam is a ray with no far end; points behind the core measure to the core.
        if (along < 0) return (float) Math.sqrt(x * x + z * z);
        return Math.abs(x * az - z * ax);
    }

    public record Cover(float angle, float radius, int rise, int melt) {
        /** The three tiles, laid out perpendicular to the line from the core. */
        public float[][] cells() {
            float x = HeartProtocol.cos(angle) * radius;
            float z = HeartProtocol.sin(angle) * radius;
            float px = -HeartProtocol.sin(angle);
            float pz = HeartProtocol.cos(angle);
            // Tiles sit one block apart along the tangent, centred on the cover's point.
            return new float[][]{{x - px, z - pz}, {x, z}, {x + px, z + pz}};
        }

        public boolean stands(float t) {
            return t >= rise && t < melt;
        }
    }

    /**
     * The twelve covers: six ring at ten blocks from the start, three rise at fourteen on the first phase and
     * three at seven on the second. Each melts after {@link #COVER_MELT} ticks of arms crossing it, replayed
     * from the sweep.
     */
    public static Cover[] covers(int seed, Kind kind) {
        // OVERLOAD uses slot 2001 and its own angle stream; every other kind but STORM shares slot
        // 2000 and replays the beam sweep.
        if (kind == Kind.STORM) return HeartAbsolute.stormCovers(seed);
        int salt = kind == Kind.OVERLOAD ? 1 : 0;
        return cached(seed, 2000 + salt, () -> {
            float base = random(seed, 200 + salt).nextFloat() * TWO_PI;
            float[] angle = new float[12];
            float[] radius = new float[12];
            int[] rise = new int[12];
            for (int k = 0; k < 6; k++) {
                // Six covers 60 degrees apart at radius 10 stand from tick 0; the later triads sit
                // between them, at 30, 150, 270 and 90, 210, 330 degrees from base.
                angle[k] = base + k * 60 * DEG;
                radius[k] = 10;
            }
            for (int k = 0; k < 3; k++) {
                angle[6 + k] = base + (30 + 120 * k) * DEG;
                radius[6 + k] = 14;
                rise[6 + k] = BEAM_PHASE;
                angle[9 + k] = base + (90 + 120 * k) * DEG;
                radius[9 + k] = 7;
                rise[9 + k] = BEAM_PHASE * 2;
            }

            int[] heat = new int[12];
            int[] melt = new int[12];
            Arrays.fill(melt, Integer.MAX_VALUE);
            int length = length(kind);
            for (int t = 0; t < length; t++) {
                float[] arms = kind == Kind.OVERLOAD ? overloadAngles(seed, t) : beamAngles(seed, t);
                for (int c = 0; c < 12; c++) {
                    if (t < rise[c] || t >= melt[c]) continue;
                    // The half width is the cover's 1.6-block half span seen from the core: about
                    // 0.159 rad at radius 10, 0.114 at 14 and 0.229 at 7.
                    float half = (float) Math.atan2(1.6, radius[c]);
                    // Heat counts arm-ticks, so two arms over a cover in one tick add two.
                    for (float a : arms) if (Math.abs(wrap(a - angle[c])) < half) heat[c]++;
                    // melt is the tick after the seventieth heated tick; a cover never crossed
                    // keeps Integer.MAX_VALUE.
                    if (heat[c] >= COVER_MELT) melt[c] = t + 1;
                }
            }
            Cover[] out = new Cover[12];
            for (int c = 0; c < 12; c++) out[c] = new Cover(angle[c], radius[c], rise[c], melt[c]);
            return out;
        });
    }

    /** How far a cover is melted through, 0 fresh and 1 broken. */
    public static float coverHeat(int seed, Kind kind, int cover, float t) {
        Cover c = covers(seed, kind)[cover];
        // An unmelted cover creeps toward 1 over 2000 ticks, reaching only 0.45 by tick 900 if it
        // rose at 0; before rise the value clamps to 0.
        if (c.melt() == Integer.MAX_VALUE) return clamp((t - c.rise()) / 2000f);
        // The floor of 1 guards a melt on the rise tick.
        return clamp((t - c.rise()) / Math.max(1f, c.melt() - c.rise()));
    }

    // ---- REAPER --------------------------------------------------------------------------------------------

    public static final int REAPER_LENGTH = 760;
    public static final int REAPER_ON = 50;
    public static final int REAPER_PHASE = 220;
    public static final float REAPER_HALF = 0.5f;
    public static final float REAPER_PAIR = 0.55f;

    public static int reaperArms(float t) {
        // Three arms until 220, four until 440, six after.
        return t < REAPER_PHASE ? 3 : t < REAPER_PHASE * 2 ? 4 : 6;
    }

    /**
     * The reaper angles at a local tick. With six arms they come in three pairs, each pair {@link #REAPER_PAIR}
     * apart.
     */
    public static float[] reaperAngles(int seed, float t) {
        if (t < REAPER_ON || t > REAPER_LENGTH) return NONE;
        float a = at(sweep(seed, 401, REAPER_LENGTH - REAPER_ON,
                hard(seed) ? 0.019f : 0.015f, hard(seed) ? 0.035f : 0.028f, 560, 6, 0), t - REAPER_ON);
        int n = reaperArms(t);
        float[] out = new float[n];
        // Three pairs: leading arms at 0, 120 and 240 degrees, each partner 0.55 rad ahead.
        if (n == 6) {
            for (int k = 0; k < 3; k++) {
                out[2 * k] = a + k * TWO_PI / 3;
                out[2 * k + 1] = a + k * TWO_PI / 3 + REAPER_PAIR;
            }
            return out;
        }
        for (int k = 0; k < n; k++) out[k] = a + k * TWO_PI / n;
        return out;
    }

    /** Whether a reaper arm runs high: every odd arm from the first phase on. */
    public static boolean reaperHigh(int seed, float t, int arm) {
        // The seed is not read. With four arms, arms 1 and 3 run high; with six, the second of
        // each pair.
        return t >= REAPER_PHASE && arm % 2 == 1;
    }

    // ---- WAVES ---------------------------------------------------------------------------------------------

    public static final float WAVE_SPEED = 0.34f;
    public static final float WAVE_START = 2.5f;
    public static final float WAVE_HALF = 0.55f;
    public static final float LOW_TOP = 0.75f;
    public static final float HIGH_BOTTOM = 1.6f;
    public static final int WAVES_LENGTH = 900;
    public static final int WAVE_GAP = 20;
    public static final int WAVE_GAP_HARD = 18;
    public static final int WAVE_PAUSE = 32;
    public static final int BEAM_RING_FROM = 140;
    public static final int BEAM_RING_EVERY = 150;
    public static final int ECHO_RING = 28;
    public static final int ECHO_RING_SECOND = 74;
    public static final float WALL_HALF = 0.45f;
    public static final float GAP = 3.6f;
    public static final float WALL_TOP = 3.0f;
    public static final int COMB_LENGTH = 980;
    public static final int SPECTRUM_ROUNDS = 6;

    public record Wave(int start, boolean high, boolean inward, float speed) {
        /** The ring radius at a local tick, NaN before it starts or once it has left the floor. */
        public float radius(float t) {
            if (t < start) return Float.NaN;
            float d = speed * (t - start);
            // Inward rings start at 26.5 and shrink to 0; outward ones grow to 27.
            float r = inward ? 26.5f - d : d;
            return r < 0 || r > 27f ? Float.NaN : r;
        }

        public int end() {
            // At 0.34 a tick a crossing takes ceil(77.9) = 78 ticks; at the hard 0.374, 71.
            return start + (int) Math.ceil(26.5f / speed);
        }
    }

    /** The rings that go out under the beam, a second one following each from the first phase on. */
    public static Wave[] beamWaves(int seed) {
        return cached(seed, 2110, () -> {
            List<Wave> out = new ArrayList<>();
            Random r = random(seed, 415);
            // Beam rings run at nine tenths of wave speed: 0.306 a tick and 87 ticks to cross on
            // the easy tier.
            float speed = WAVE_SPEED * (hard(seed) ? 1.1f : 1f) * 0.9f;
            int travel = (int) Math.ceil(26.5f / speed);
            // Rings start at 140 and then every 150 to 179 ticks, each only if it finishes before
            // tick 898.
            for (int t = BEAM_RING_FROM; t + travel < 898; t += BEAM_RING_EVERY + r.nextInt(30)) {
                // && short-circuits, so r is drawn for height only from tick 600; moving that draw
                // shifts every later gap.
                out.add(new Wave(t, t >= BEAM_PHASE * 2 && r.nextBoolean(), false, speed));
                int second = t + WAVE_GAP + 4;
                // From tick 300 a second ring follows 24 ticks behind.
                if (t >= BEAM_PHASE && second + travel < 898)
                    out.add(new Wave(second, t >= BEAM_PHASE * 2 && r.nextBoolean(), false, speed));
            }
            return out.toArray(new Wave[0]);
        });
    }

    /** One ring per echo cycle, and a second one from the third cycle on. */
    public static Wave[] echoWaves(int seed) {
        return cached(seed, 2120, () -> {
            List<Wave> out = new ArrayList<>();
            float speed = WAVE_SPEED * (hard(seed) ? 1.1f : 1f);
            int travel = (int) Math.ceil(26.5f / speed);
            int length = ECHO_CYCLE * ECHO_CYCLES;
            for (int c = 0; c < ECHO_CYCLES; c++) {
                int t = c * ECHO_CYCLE + ECHO_RING;
                // ECHO runs 880 ticks; the second ring of cycle 7 would start at 844 and cannot
                // finish, so the last cycle has one ring.
                if (t + travel < length) out.add(new Wave(t, false, false, speed));
                t = c * ECHO_CYCLE + ECHO_RING_SECOND;
                if (c >= 2 && t + travel < length) out.add(new Wave(t, false, false, speed));
            }
            return out.toArray(new Wave[0]);
        });
    }

    /**
     * The wave streams. Each stream is a train of rings, outward for two streams and then inward for two; a
     * change of direction waits for the last ring to finish. OVERLOAD instead sends single rings through its
     * window, alternating direction.
     */
    public static Wave[] waves(int seed, Kind kind) {
        int salt = kind == Kind.OVERLOAD ? 1 : 0;
        return cached(seed, 2100 + salt, () -> {
            List<Wave> out = new ArrayList<>();
            Random r = random(seed, 410 + salt);
            // OVERLOAD rings keep base speed on every tier, one every 64 ticks from 20 into the
            // window, outward first. A 300..600 window gives 320, 384, 448, 512 and 576.
            if (salt == 1) {
                int[] window = overloadWindow(seed, Kind.WAVES);
                int k = 0;
                for (int t = window[0] + 20; t < window[1] - 20; t += 64)
                    out.add(new Wave(t, false, k++ % 2 == 1, WAVE_SPEED));
                return out.toArray(new Wave[0]);
            }
            float speed = WAVE_SPEED * (hard(seed) ? 1.1f : 1f);
            int gap = hard(seed) ? WAVE_GAP_HARD : WAVE_GAP;
            int travel = (int) Math.ceil(26.5f / speed);
            int t = 40;
            int made = 0;
            boolean was = false;
            for (int stream = 0; ; stream++) {
                // Streams go outward, outward, inward, inward, then repeat.
                boolean inward = stream / 2 % 2 == 1;
                // A change of direction waits until the last ring has left the floor plus four
                // ticks, so rings going opposite ways never share the floor.
                if (inward != was && !out.isEmpty()) t = Math.max(t, out.get(out.size() - 1).end() + 4);
                was = inward;
                int n = 4 + r.nextInt(3);
                while (n > 1 && t + (n - 1) * gap + travel >= 898) n--;
                // Fewer than two rings fit: the only way the loop ends.
                if (n < 2) return out.toArray(new Wave[0]);
                for (int k = 0; k < n; k++, made++) {
                    // The first four alternate low and high, the rest are drawn.
                    boolean high = made < 4 ? made % 2 == 1 : r.nextFloat() < 0.5f;
                    out.add(new Wave(t + k * gap, high, inward, speed));
                }
                // On the easy tier a five-ring train from 40 covers 40 to 120, and the next starts
                // 32 to 47 ticks after its last ring, at 152 to 167.
                t += (n - 1) * gap + WAVE_PAUSE + r.nextInt(16);
            }
        });
    }

    // ---- COMB ----------------------------------------------------------------------------------------------

    public record Wall(int start, float angle, float speed, boolean low, float[] gaps) {
        public float position(float t) {
            if (t < start) return Float.NaN;
            float p = -27f + speed * (t - start);
            return p > 27f ? Float.NaN : p;
        }

        public int end() {
            return start + (int) Math.ceil(54f / speed);
        }
    }

    /**
     * Fifteen walls spread evenly so the last one leaves the floor before the hazard ends, each a little faster
     * than the one before. From the fourth on some are low walls to jump; the eleventh is followed by a second
     * wall at a slant to it.
     */
    public static Wall[] walls(int seed) {
        return cached(seed, 2200, () -> {
            List<Wall> out = new ArrayList<>();
            Random r = random(seed, 450);
            int count = 15;
            // Speeds climb 0.004 per wall from 0.30; the last, at 0.356, takes 152 ticks, so the
            // last start is 980 - 1 - 152 = 827.
            float last = 0.30f + 0.004f * (count - 1);
            int lastTravel = (int) Math.ceil(54f / last);
            int begin = 20;
            int lastTick = COMB_LENGTH - 1 - lastTravel;
            for (int i = 0; i < count; i++) {
                // Starts spread evenly from 20 to 827, about 57.6 ticks apart; wall i = 10 starts
                // at 596.
                int t = Math.round(begin + (float) ((lastTick - begin) * i) / (count - 1));
                float speed = 0.30f + 0.004f * i;
                float a = r.nextFloat() * TWO_PI;

                // The low draw happens only from i = 3, and gap draws only for tall walls, so
                // which walls are low changes every later draw.
                boolean low = i >= 3 && r.nextFloat() < 0.28f;
                out.add(new Wall(t, a, speed, low, low ? NONE : gaps(r, i < 6 ? 2 : 1)));

                // The slanted wall starts six ticks later, turned 70 to 110 degrees either way, at
                // the same speed, and is never low.
                if (i == 10)
                    out.add(new Wall(t + 6, a + (r.nextBoolean() ? 1 : -1) * (70 + 40 * r.nextFloat()) * DEG, speed, false, gaps(r, 1)));
            }
            return out.toArray(new Wall[0]);
        });
    }

    /** One or two gap positions across a wall, two at least seven blocks apart. */
    private static float[] gaps(Random r, int count) {
        float a = -10 + 20 * r.nextFloat();
        if (count == 1) return new float[]{a};
        float b;
        // Gaps lie in [-10, 10], so a second one seven away always exists and the loop ends.
        do { b = -10 + 20 * r.nextFloat(); } while (Math.abs(a - b) < 3.5f * 2);
        return new float[]{a, b};
    }

    public static boolean wallHits(Wall w, float t, float x, float z, float feet) {
        float p = w.position(t);
        if (Float.isNaN(p)) return false;
        float cos = HeartProtocol.cos(w.angle()), sin = HeartProtocol.sin(w.angle());
        // A wall is 1.5 blocks thick along its normal.
        if (Math.abs(x * cos + z * sin - p) > 0.75f) return false;
        // Low walls hit only feet below 0.75 and have no gaps; tall walls clear feet above 3.0.
        if (w.low()) return feet < LOW_TOP;
        if (feet > WALL_TOP) return false;

        float along = -x * sin + z * cos;
        // Each gap opens 1.5 either side, three blocks wide.
        for (float g : w.gaps()) if (Math.abs(along - g) < 1.5f) return false;
        return true;
    }

    // ---- SPECTRUM ------------------------------------------------------------------------------------------

    static final int[] SPECTRUM_TELL = {92, 82, 74, 66, 60, 54};
    static final float[] SPECTRUM_SPIN = {0f, 0f, 0.006f, 0.009f, 0.012f, 0.015f};

    public static final int SECTORS = 8;
    public static final float SPECTRUM_INNER = 3.5f;
    /**
     * SECTOR_COLOURS and SECTOR_NAMES are parallel: index k names colour k, and both hold SECTORS
     * entries.
     */
    public static final int[] SECTOR_COLOURS = {
            0x3BB8FF, 0xA855F7, 0x8EEBFF, 0xFF6A1F, 0x35CF75, 0xA0A6AF, 0xFFD83D, 0xF54853
    };
    public static final String[] SECTOR_NAMES = {
            "blue", "purple", "frost", "desert", "green", "gray", "yellow", "forge"
    };

    // ---- POLARITY ------------------------------------------------------------------------------------------

    public static final int POLARITY_LENGTH = 1040;
    public static final int FLOOD_WARN = 50;
    public static final int FLOOD = 30;
    public static final float PULSE_HALF = 0.7f;
    public static final float PULSE_TOP = 3.0f;
    public static final float STILL = 0.07f;
    public static final int BLUE = 0x2E9BFF;
    public static final int ORANGE = 0xFF8A1F;
    public static final int PULSE_GAP = 24;
    public static final int PULSE_GAP_HARD = 21;
    public static final int PULSE_PAUSE = 34;

    // ---- COLLAPSE ------------------------------------------------------------------------------------------

    public static final int TILE = 3;
    public static final int GRID = 9;
    public static final int COLLAPSE_CYCLE = 56;
    public static final int COLLAPSE_WARN = 28;
    public static final int COLLAPSE_CYCLES = 16;
    public static final int VORTEX_LENGTH = 720;
    public static final int VORTEX_ON = 30;
    public static final int VORTEX_WARN = 30;
    public static final int VORTEX_PHASE = 360;
    public static final float VORTEX_TWIST = 0.34f;
    public static final float VORTEX_CUT = 0.35f;
    public static final float VORTEX_CORE = 3f;

    // ---- ECHO ----------------------------------------------------------------------------------------------

    public static final int ECHO_CYCLE = 110;
    public static final int ECHO_CYCLES = 8;
    public static final int ECHO_PING = 45;
    public static final int ECHO_ARM = 24;
    public static final int ECHO_BACK = 55;
    public static final int ECHO_END = 100;

    // ---- blasters ------------------------------------------------------------------------------------------

    public static final int BLAST_FIRE = 10;
    public static final int BLASTERS_LENGTH = 800;
    public static final int BLAST_SIGHT = 30;
    public static final int BLAST_LOCK = 18;
    public static final int BLAST_LOCK_HARD = 15;
    public static final float BLAST_HALF = 0.9f;
    public static final float BLAST_TOP = 3.2f;
    public static final float BLASTER_RING = 23.5f;
    public static final float BLAST_REACH = 54.0f;
    public static final int METEORS_LENGTH = 760;
    public static final float METEOR_HEIGHT = 34.0f;
    public static final int OVERLOAD_LENGTH = 900;

    // ---- tells ---------------------------------------------------------------------------------------------

    public static int spectrumStart(int round) {
        int t = 0;
        for (int r = 0; r < round; r++) t += SPECTRUM_TELL[r] + STRIKE;
        return t;
    }

    public static int spectrumRound(int t) {
        for (int r = 0; r < SPECTRUM_ROUNDS; r++) if (t < spectrumStart(r + 1)) return r;
        return -1;
    }

    public static int spectrumStrike(int round) {
        return spectrumStart(round) + SPECTRUM_TELL[round];
    }

    /**
     * The turn of a round's sectors: a seeded heading, spun in a seeded direction while the tell runs and held
     * from the strike on.
     */
    public static float spectrumTurn(int seed, int round, float t) {
        float a0 = random(seed, 500 + round).nextFloat() * TWO_PI;
        float dir = SPECTRUM_SPIN[round] * (random(seed, 510 + round).nextBoolean() ? 1 : -1);
        // Spin is zero in rounds 0 and 1. Round 5 starts at 524 and strikes at 578, ending 0.81
        // rad from its heading.
        return a0 + dir * Math.max(0, Math.min(t, spectrumStrike(round)) - spectrumStart(round));
    }

    /** The sector under (x, z), or -1 inside the inner ring or beyond 25 blocks. */
    public static int spectrumSector(int seed, int round, float t, float x, float z) {
        float d = (float) Math.sqrt(x * x + z * z);
        if (d < SPECTRUM_INNER || d > 25f) return -1;
        double a = Math.atan2(z, x) - spectrumTurn(seed, round, t);
        // Adding 1 and taking % again lifts negative remainders into [0, 1).
        double pos = ((a / (Math.PI * 2) % 1.0) + 1.0) % 1.0;
        // The last % guards pos rounding up to 1.0, which would give sector 8.
        return (int) Math.floor(pos * SECTORS) % SECTORS;
    }

    /**
     * Which colours a round's read stands on, as indices into {@link #SECTOR_COLOURS}. Rounds 3 and 4 name two.
     */
    public static int[] spectrumColours(int seed, int round) {
        Random r = random(seed, 520 + round);
        int first = r.nextInt(SECTORS);
        // Rounds count from 0, so 3 and 4 are the fourth and fifth.
        if (round != 3 && round != 4) return new int[]{first};
        // The second colour always differs from the first.
        int second = (first + 1 + r.nextInt(SECTORS - 1)) % SECTORS;
        return new int[]{first, second};
    }

    // ---- pulses --------------------------------------------------------------------------------------------

    public record Pulse(int start, boolean blue, float speed) {
        /** The pulse radius at a local tick. */
        public float radius(float t) {
            if (t < start) return Float.NaN;
            float r = speed * (t - start);
            return r > 27f ? Float.NaN : r;
        }
    }

    public record Flood(int start, boolean blue) {
        public boolean on(float t) {
            return t >= start && t < start + FLOOD;
        }
    }

    /** The two floods, placed rather than drawn. */
    public static Flood[] floods(int seed) {
        // The same ticks for every seed; only the second flood is blue.
        return cached(seed, 2301, () -> new Flood[]{new Flood(400, false), new Flood(900, true)});
    }

    /** Whether a pulse fits inside the hazard and stays clear of every flood and its warning. */
    private static boolean pulseFits(Flood[] floods, int start, int life) {
        if (start + life >= POLARITY_LENGTH) return false;
        // A pulse is refused if its life overlaps the 50-tick warning or the 30-tick flood. At the
        // easy speed, life 85, starts from 265 to 430 clash with the flood at 400.
        for (Flood f : floods) if (start + life >= f.start() - FLOOD_WARN && start <= f.start() + FLOOD) return false;
        return true;
    }

    public static Pulse[] pulses(int seed) {
        return cached(seed, 2300, () -> {
            Random r = random(seed, 460);
            float speed = hard(seed) ? 0.36f : 0.32f;
            int gap = hard(seed) ? PULSE_GAP_HARD : PULSE_GAP;
            // Ticks to reach 27 blocks: 85 easy, 75 hard.
            int life = (int) Math.ceil(27f / speed);
            Flood[] floods = floods(seed);
            List<Pulse> out = new ArrayList<>();
            int t = 30;
            while (t < POLARITY_LENGTH) {
                int train = 3 + r.nextInt(3);
                int fit = 0;
                // fit counts the leading pulses that fit, stopping at the first that does not.
                for (int i = 1; i <= train && pulseFits(floods, t + (i - 1) * gap, life); i++) fit = i;
                if (fit < 2) {
                    t += 10;
                    continue;
                }
                boolean prevBlue = false, anyBlue = false;
                for (int i = 0; i < fit; i++) {
                    // The opener is never blue, two blues never follow one another, and a train ends with a
                    // blue if it had none.
                    boolean blue = i > 0 && !prevBlue && (r.nextFloat() < 0.5f || !anyBlue && i == fit - 1);
                    out.add(new Pulse(t + i * gap, blue, speed));
                    prevBlue = blue;
                    anyBlue |= blue;
                }
                // The next train starts 34 to 45 ticks after this one's last pulse.
                t += (fit - 1) * gap + PULSE_PAUSE + r.nextInt(12);
            }
            return out.toArray(new Pulse[0]);
        });
    }

    // ---- tiles ---------------------------------------------------------------------------------------------

    /** Whether any part of a tile lies within the dome. */
    public static boolean tileInArena(int i, int j) {
        // Distance is taken to the tile's nearest point, 1.5 in from its centre. Tile (9, 0)
        // reaches 25.5 and is inside; tile (9, 3) reaches about 26.6 and is not.
        float dx = Math.max(0f, Math.abs(i * TILE) - 1.5f);
        float dz = Math.max(0f, Math.abs(j * TILE) - 1.5f);
        return dx * dx + dz * dz <= DOME * DOME;
    }

    /** Whether a tile burns in a collapse cycle. Six patterns repeat, with parity flipping every six cycles. */
    public static boolean tileBurns(int seed, int cycle, int i, int j) {
        // Cycles 0 to 5 use parity 0, 6 to 11 parity 1, 12 to 15 parity 0 again.
        int parity = (cycle / 6) % 2;
        int pattern = cycle % 6;
        if (pattern == 0) return Math.floorMod(i + j, 2) == parity;
        if (pattern == 1) {
            int ring = (int) Math.floor(Math.sqrt(i * i + (double) j * j) / 1.5);
            return ring % 2 == parity;
        }
        if (pattern == 2) {
            double a = random(seed, 600 + cycle).nextFloat() * Math.PI;
            return Math.floorMod((int) Math.floor(i * Math.cos(a) + j * Math.sin(a)), 2) == parity;
        }
        // Pattern 3 ignores parity; each tile draws from a stream unique to tile and cycle, as j +
        // GRID stays below 31.
        if (pattern == 3) return random(seed * 31 + cycle, 700 + (i + GRID) * 31 + (j + GRID)).nextFloat() < 0.45f;
        if (pattern == 4) return Math.floorMod(Math.floorDiv(i, 2) + Math.floorDiv(j, 2), 2) == parity;
        return Math.floorMod(i + parity, 3) == 0 || Math.floorMod(j + parity, 3) == 0;
    }

    public static int collapseCycle(int t) {
        int c = t / COLLAPSE_CYCLE;
        // Integer division truncates toward zero, so ticks -55 to -1 would give cycle 0 without
        // the sign check. Sixteen cycles of 56 cover 896 of COLLAPSE's 906 ticks.
        return t >= 0 && c < COLLAPSE_CYCLES ? c : -1;
    }

    public static int tileOf(float coordinate) {
        // Tile i spans coordinates 3i - 1.5 to 3i + 1.5.
        return Math.round(coordinate / TILE);
    }

    // ---- VORTEX --------------------------------------------------------------------------------------------

    /** Whether a block of the vortex floor burns: the core always, then the spiral arms past the cut. */
    public static boolean vortexBurns(int seed, float t, int i, int j) {
        // Here i and j are block coordinates, not tiles.
        if (t < VORTEX_ON || t > VORTEX_LENGTH) return false;
        float rho = (float) Math.sqrt(i * i + (double) j * j);
        if (rho > 26.5f) return false;
        if (rho < VORTEX_CORE) return true;
        // The sweep is read at t itself, not t - VORTEX_ON.
        float phi = at(sweep(seed, 1000, VORTEX_LENGTH,
                0.008f, 0.020f, 500, 3, 0), t);
        int arms = t < VORTEX_PHASE ? 2 : 3;
        float along = arms * ((float) Math.atan2(j, i) - phi) + VORTEX_TWIST * rho;
        // acos(0.35) is about 1.21 rad either side of an arm, so about 39% of every circle burns;
        // adding rho twists the arms into spirals.
        return cos(along) > VORTEX_CUT;
    }

    // ---- ECHO ----------------------------------------------------------------------------------------------

    public static int blockOf(float coordinate) {
        return Math.round(coordinate);
    }

    /** Even cycles start at the core, odd ones at a seeded point near the rim. */
    public static float[] echoOrigin(int seed, int cycle) {
        if (cycle % 2 == 0) return new float[]{0f, 0f};
        float a = random(seed, 930 + cycle).nextFloat() * TWO_PI;
        float r = 24.5f;
        return new float[]{cos(a) * r, sin(a) * r};
    }

    /** How far the front travels in a cycle, measured from its origin. */
    public static float echoSpan(int seed, int cycle) {
        float[] o = echoOrigin(seed, cycle);
        // The span reaches the far side of the dome: 26 from the core, 50.5 from a rim origin.
        return (float) Math.hypot(o[0], o[1]) + DOME;
    }

    /** The front's distance from its origin at a phase, going out or coming back; NaN outside the sweep. */
    public static float echoFront(int seed, int cycle, float t, boolean returning) {
        // Outgoing fronts cover phases 0 to 45; returning ones 55 to 100, shrinking back to the
        // origin.
        float f = returning ? (t - ECHO_BACK) / ECHO_PING : t / ECHO_PING;
        if (f < 0 || f > 1) return Float.NaN;
        float span = echoSpan(seed, cycle);
        return returning ? span * (1f - f) : span * f;
    }

    /** The phase at which the outgoing front reaches (x, z). */
    public static float echoReached(int seed, int cycle, float x, float z) {
        float[] o = echoOrigin(seed, cycle);
        // A tile 13 blocks from the core on an even cycle is reached at 13 / 26 x 45 = 22.5.
        return (float) Math.hypot(x - o[0], z - o[1]) / echoSpan(seed, cycle) * ECHO_PING;
    }

    /** A drawn tile only counts when at least one arena neighbour is not drawn. */
    public static boolean echoPattern(int seed, int cycle, int i, int j) {
        // Only in-arena neighbours count, so a rim tile is not kept merely for bordering the edge;
        // a solid patch leaves only its outline.
        if (!echoRaw(seed, cycle, i, j)) return false;
        for (int di = -1; di <= 1; di++)
            for (int dj = -1; dj <= 1; dj++)
                if ((di != 0 || dj != 0) && tileInArena(i + di, j + dj) && !echoRaw(seed, cycle, i + di, j + dj)) return true;
        return false;
    }

    private static boolean echoRaw(int seed, int cycle, int i, int j) {
        // Indices start at GRID + 1 so neighbours one past the grid stay distinct under the 41
        // multiplier.
        return random(seed * 37 + cycle, 900 + (i + GRID + 1) * 41 + (j + GRID + 1)).nextFloat() < (hard(seed) ? 0.48f : 0.42f);
    }

    /** Whether the tile under (x, z) is struck at this tick. */
    public static boolean echoBurns(int seed, float t, float x, float z) {
        if (t < 0 || t >= ECHO_CYCLE * ECHO_CYCLES) return false;
        // The cast applies to t before the division.
        int cycle = (int) t / ECHO_CYCLE;
        int i = tileOf(x), j = tileOf(z);
        float phase = t % ECHO_CYCLE;

        if (!tileInArena(i, j) || !echoPattern(seed, cycle, i, j)) return false;

        float reached = echoReached(seed, cycle, i * TILE, j * TILE);
        // A tile burns from 24 ticks after the front reaches it until phase 100, so that tile
        // burns from 46.5.
        return phase >= reached + ECHO_ARM && phase < ECHO_END;
    }

    // ---- shots ---------------------------------------------------------------------------------------------

    public static float leadChance(int seed) {
        return hard(seed) ? 0.50f : 0.35f;
    }

    public record Shot(int lock, int fire, int ghost, int tag, int slot) {
        public int end() {
            return fire + BLAST_FIRE;
        }

        public boolean firing(float t) {
            return t >= fire && t < fire + BLAST_FIRE;
        }
    }

    public static int ghosts(int seed, Kind kind) {
        return kind == Kind.OVERLOAD ? 3 : hard(seed) ? 6 : 5;
    }

    /** The tick range the ghosts fire in. */
    public static int[] ghostWindow(int seed, Kind kind) {
        return kind == Kind.OVERLOAD ? overloadWindow(seed, Kind.BLASTERS) : new int[]{0, BLASTERS_LENGTH};
    }

    /**
     * The shots as a plan: every ghost fires on its own seeded rhythm, and at fixed salvo ticks all ghosts fire
     * in turn, six ticks apart. A ghost's own shots are dropped when they would crowd a salvo.
     */
    public static Shot[] shots(int seed, Kind kind) {
        int salt = kind == Kind.OVERLOAD ? 1 : 0;
        return cached(seed, 2400 + salt, () -> {
            int[] window = ghostWindow(seed, kind);
            // Non-overload calls always get 0..800; an OVERLOAD call for a seed that did not draw
            // BLASTERS gets an empty window and no shots.
            if (window[1] <= window[0]) return new Shot[0];

            Random r = random(seed, 480 + salt);
            int lock = hard(seed) ? BLAST_LOCK_HARD : BLAST_LOCK;
            int ghosts = ghosts(seed, kind);
            int tag = salt == 1 ? 2600 : 2000;

            int gap = hard(seed) ? 38 : 46;
            int jitter = hard(seed) ? 24 : 30;

            int finish = window[1] - 12;
            List<int[]> landmarks = new ArrayList<>();
            // Each salvo must finish its six-tick stagger before 788, so BLASTERS fires salvos at
            // 230, 480 and 730 on both tiers; a 300..600 overload window holds one, at 450.
            for (int s = 0, t = window[0] + (salt == 1 ? 150 : 230);
                 t + 6 * ghosts + BLAST_FIRE < finish;
                 s++, t += (salt == 1 ? 200 : 250))
                landmarks.add(new int[]{t, s});

            List<Shot> out = new ArrayList<>();
            for (int g = 0; g < ghosts; g++) {
                int next = 0;
                // First shots are staggered 13 ticks per ghost plus up to 25, then every 46 to 75
                // ticks (38 to 61 on hard).
                for (int t = window[0] + 40 + g * 13 + r.nextInt(26); t + BLAST_FIRE < finish; t += gap + r.nextInt(jitter)) {
                    boolean fenced = false;
                    for (int[] landmark : landmarks)
                        fenced |= t + BLAST_FIRE + 6 > landmark[0] - lock - 30 && t - lock - 6 < landmark[0] + 6 * ghosts + BLAST_FIRE;
                    // A ghost's own slots count up from its index; salvo shots carry the salvo's
                    // index.
                    if (!fenced) out.add(new Shot(t - lock, t, g, 0, g + next++));
                }
            }
            for (int[] landmark : landmarks)
                for (int g = 0; g < ghosts; g++)
                    out.add(new Shot(landmark[0] - lock, landmark[0] + 6 * g, g, 0, landmark[1]));
            // Tags follow the sort, so they rise with lock time and are unique within one list.
            out.sort(Comparator.comparingInt(Shot::lock).thenComparingInt(Shot::ghost));

            Shot[] shots = new Shot[out.size()];
            for (int i = 0; i < shots.length; i++) {
                Shot s = out.get(i);
                shots[i] = new Shot(s.lock(), s.fire(), s.ghost(), tag + i, s.slot());
            }
            return shots;
        });
    }

    /** A ghost's angle over its window: a seeded walk around the ring that halts while it aims and fires. */
    private static float[] ghostOrbit(int seed, Kind kind, int ghost) {
        int salt = kind == Kind.OVERLOAD ? 1 : 0;
        // Sixteen slots per salt cover every ghost index; ghosts never exceed six.
        return cached(seed, 2700 + salt * 16 + ghost, () -> {
            int[] window = ghostWindow(seed, kind);
            int length = Math.max(1, window[1] - window[0]);
            boolean[] held = new boolean[length + 2];
            // Held from lock until four ticks past firing, so the ghost stands where the line
            // taken at the lock starts.
            for (Shot s : shots(seed, kind))
                if (s.ghost() == ghost)
                    for (int t = s.lock(); t < s.end() + 4; t++)
                        if (t - window[0] >= 0 && t - window[0] < held.length) held[t - window[0]] = true;

            Random r = random(seed, 1400 + salt * 16 + ghost);
            float a = (ghost + r.nextFloat() * 0.6f) * TWO_PI / ghosts(seed, kind);
            // 0.009 to 0.016 rad a tick, reversing every 80 to 219 ticks.
            float v = (0.009f + 0.007f * r.nextFloat()) * (r.nextBoolean() ? 1 : -1);
            int turn = 80 + r.nextInt(140);
            float[] table = new float[length + 2];
            for (int t = 0; t < table.length; t++) {
                table[t] = a;
                if (t == turn) {
                    v = -v;
                    turn += 80 + r.nextInt(140);
                }
                // Held ticks still advance the reversal schedule; they only stop the angle.
                if (!held[t]) a += v;
            }
            return table;
        });
    }

    /** Where a ghost stands at a tick; odd ghosts ride 3.5 blocks further in. */
    public static float[] ghostAt(int seed, Kind kind, int ghost, float t) {
        int[] window = ghostWindow(seed, kind);
        float a = at(ghostOrbit(seed, kind, ghost), t - window[0]);
        // Even ghosts ride at 23.5, odd ones at 20.
        float x = (23.5f - (ghost % 2) * 3.5f) * cos(a);
        float z = (23.5f - (ghost % 2) * 3.5f) * sin(a);
        return new float[]{x, z};
    }

    /** The line a shot travels: from where its ghost stood at the lock toward the target, or null without one. */
    public static float[] shotLine(int seed, Kind kind, Shot shot, float[] caster) {
        if (caster == null) return null;
        float[] aimed = ghostAt(seed, kind, shot.ghost(), shot.lock());
        return aim(aimed[0], aimed[1], caster[0], caster[1]);
    }

    /** A ray as { ox, oz, direction x, direction z } with a unit direction from the ghost to the target. */
    private static float[] aim(float ghostX, float ghostZ, float casterX, float casterZ) {
        float x = casterX - ghostX, z = casterZ - ghostZ;
        float length = (float) Math.sqrt(x * x + z * z);
        // A target on the ghost has no direction, so aim at the core instead.
        if (length < 0.001f) {
            // The floor only guards the division; a ghost exactly on the core would get a zero
            // direction.
            float fromCore = Math.max(0.001f, (float) Math.hypot(ghostX, ghostZ));
            return new float[]{ghostX, ghostZ, -ghostX / fromCore, -ghostZ / fromCore};
        }
        return new float[]{ghostX, ghostZ, x / length, z / length};
    }

    /** Flat distance from (x, z) to a shot ray. */
    public static float shotDistance(float[] shot, float x, float z) {
        float dx = x - shot[0], dz = z - shot[1];
        float along = dx * shot[2] + dz * shot[3];
        // Points behind the ghost measure to the ghost itself.
        if (along < 0) return (float) Math.sqrt(dx * dx + dz * dz);
        return Math.abs(dx * shot[3] - dz * shot[2]);
    }

    // ---- METEORS -------------------------------------------------------------------------------------------

    public record Meteor(int impact, int warn, float radius, float x, float z, int tag, int slot) {
        /**
         * Aimed meteors have NaN positions and tags from 1000 up; loose ones carry -1 for tag and
         * slot.
         */
        public boolean aimed() {
            return tag >= 0;
        }

        public int lock() {
            return impact - warn;
        }
    }

    /**
     * The meteors. Aimed ones carry a tag and slot and have no position; loose ones fall on a seeded point.
     * The hazard ends on a ring of eight around the core with one gap, plus one on the core itself.
     */
    public static Meteor[] meteors(int seed, Kind kind) {
        int salt = kind == Kind.OVERLOAD ? 1 : 0;
        return cached(seed, 2500 + salt, () -> {
            List<Meteor> out = new ArrayList<>();
            Random r = random(seed, 490 + salt);

            if (salt == 1) {
                int[] window = overloadWindow(seed, Kind.METEORS);
                // A volley every 22 ticks from 40 into the window, alternating four aimed meteors
                // 3 ticks apart (tags from 1500) with one loose.
                for (int i = 0, t = window[0] + 40; t < window[1]; i++, t += 22) {
                    if (i % 2 == 0) {
                        for (int k = 0; k < 4; k++)
                            out.add(new Meteor(t + 3 * k, 30, 3f, Float.NaN, Float.NaN, 1500 + i * 4 + k, k));
                    } else {
                        float[] p = scatter(r, 1, 0f, 23f, 0f)[0];
                        out.add(new Meteor(t, 30, 3f, p[0], p[1], -1, -1));
                    }
                }
                return out.toArray(new Meteor[0]);
            }

            // Easy: 25 volleys from 56 to 680, 26 apart; hard: 29 from 56 to 672, 22 apart.
            for (int t = 56, i = 0; t < 690; t += (hard(seed) ? 22 : 26), i++) {
                int warn = hard(seed) ? 36 : 48;
                // Every seventh volley is one big meteor with a longer warning.
                boolean twin = i % 7 == 6;
                // Volleys 6, 13 and 20 (and 27 on hard) are big, warned 58 ticks (46 on hard); no
                // radius is drawn for them, which fixes the order of later draws.
                float radius = twin ? 4.6f : 2.6f + 0.5f * r.nextFloat();
                if (twin) warn += 10;
                // Other even volleys drop four aimed meteors two ticks apart, tagged 1000 + 4i +
                // k.
                if (i % 2 == 0 && !twin) {
                    for (int k = 0; k < 4; k++)
                        out.add(new Meteor(t + 2 * k, warn, radius, Float.NaN, Float.NaN, 1000 + i * 4 + k, k));
                } else {
                    float[] p = scatter(r, 1, 0f, 23f, 0f)[0];
                    out.add(new Meteor(t, warn, radius, p[0], p[1], -1, -1));
                }
                // A loose follow-up after every volley.
                float[] e = scatter(r, 1, 0f, 23f, 0f)[0];
                int shift = hard(seed) ? 11 : 13;
                // The follow-up lands 13 ticks later (11 on hard).
                out.add(new Meteor(t + shift, warn, 2.4f + 0.4f * r.nextFloat(), e[0], e[1], -1, -1));
            }

            float phi = r.nextFloat() * TWO_PI;

            int hole = r.nextInt(8);
            int ring = 8;
            for (int i = 0; i < ring; i++) {
                if (i == hole) continue;
                float a = phi + i * TWO_PI / 8;
                // Seven at 11 blocks plus one on the core land at 720 after a 40-tick warning; the
                // skipped index is the gap.
                out.add(new Meteor(720, 40, 3.4f, cos(a) * 11f, sin(a) * 11f, -1, -1));
            }
            out.add(new Meteor(720, 40, 3.4f, 0f, 0f, -1, -1));
            return out.toArray(new Meteor[0]);
        });
    }

    // ---- OVERLOAD ------------------------------------------------------------------------------------------

    /**
     * Two sweeps turning opposite ways; from the second phase the first also gets an opposite arm.
     */
    public static float[] overloadAngles(int seed, float t) {
        if (t < BEAM_ON || t > OVERLOAD_LENGTH) return NONE;
        float spin = at(sweep(seed, 900, OVERLOAD_LENGTH - BEAM_ON,
                hard(seed) ? 0.018f : 0.015f, hard(seed) ? 0.029f : 0.024f, 600, 3, 1), t - BEAM_ON);
        float weave = at(sweep(seed, 901, OVERLOAD_LENGTH - BEAM_ON,
                hard(seed) ? 0.016f : 0.014f, hard(seed) ? 0.026f : 0.022f, 600, 2, -1), t - BEAM_ON);
        // Before local tick 600 spin turns one way and weave the other, flipping 3 and 2 times.
        if (t < BEAM_PHASE * 2) return new float[]{spin, weave};
        return new float[]{spin, spin + PI, weave};
    }

    /** The two extra hazards an overload run mixes in, drawn as two different entries of the pool. */
    public static Kind[] overloadExtras(int seed) {
        return cached(seed, 2600, () -> {
            Kind[] pool = {Kind.WAVES, Kind.METEORS, Kind.BLASTERS, Kind.COLLAPSE, Kind.COMB, Kind.REAPER};
            Random r = random(seed, 950);
            int a = r.nextInt(pool.length);

            // An offset of 1 to 5 keeps b different from a.
            int b = (a + 1 + r.nextInt(pool.length - 1)) % pool.length;
            return new Kind[]{pool[a], pool[b]};
        });
    }

    /** Whether a tile burns at a tick of the overload collapse window. */
    public static boolean overloadTileBurns(int seed, float t, int i, int j) {
        int[] w = overloadWindow(seed, Kind.COLLAPSE);
        // Cycles of 56 from 20 into the window, lit for 28 and dark for 28, stopping 10 before its
        // end; 300..600 lights at 320, 376, 432, 488 and 544.
        if (t < w[0] + 20 || t >= w[1] - 10) return false;
        int cycle = (int) (t - w[0] - 20) / 56;
        if ((t - w[0] - 20) % 56 >= 28) return false;
        return tileInArena(i, j) && overloadTile(seed, cycle, i, j);
    }

    /** A seeded three in ten of the tiles burn, never those next to a cover. */
    public static boolean overloadTile(int seed, int cycle, int i, int j) {
        if (random(seed * 41 + cycle,
                820 + (i + GRID + 1) * 41 + (j + GRID + 1)).nextFloat() >= 0.30f) return false;

        // Every cover counts, risen or melted or not: tiles within 3.6 of a cover cell on both
        // axes never burn.
        for (Cover c : covers(seed, Kind.OVERLOAD))
            for (float[] tile : c.cells())
                if (Math.abs(tile[0] - i * TILE) < 3.6f && Math.abs(tile[1] - j * TILE) < 3.6f) return false;
        return true;
    }

    /** The collapse cycle of the overload window at a tick, or -1 outside it. */
    public static int overloadTileCycle(int seed, float t) {
        int[] w = overloadWindow(seed, Kind.COLLAPSE);
        if (t < w[0] + 20 || t >= w[1] - 10) return -1;
        return (int) (t - w[0] - 20) / 56;
    }

    /** Low walls through the overload comb window, one every seventy ticks. */
    public static Wall[] overloadWalls(int seed) {
        return cached(seed, 2610, () -> {
            int[] window = overloadWindow(seed, Kind.COMB);
            List<Wall> out = new ArrayList<>();
            Random r = random(seed, 960);
            float speed = 0.30f;
            int span = (int) Math.ceil(54f / speed);
            // A wall takes 180 ticks to cross, so each window fits two: 320 and 390, or 620 and
            // 690.
            for (int t = window[0] + 20; t + span < window[1]; t += 70)
                out.add(new Wall(t, r.nextFloat() * TWO_PI, speed, true, NONE));
            return out.toArray(new Wall[0]);
        });
    }

    /** The single reaper arm of the overload reaper window. */
    public static float[] overloadReaper(int seed, float t) {
        int[] window = overloadWindow(seed, Kind.REAPER);
        if (t < window[0] + 30 || t >= window[1] - 10) return NONE;
        // The span is fixed per seed because the extras are, so the seed-and-salt cache key stays
        // consistent.
        int span = window[1] - window[0];
        return new float[]{at(sweep(seed, 970, span,
                0.012f, 0.020f, 200, 2, 0), t - window[0] - 30)};
    }

    /** The tick range an overload extra owns, or an empty range if it is not one of the two. */
    public static int[] overloadWindow(int seed, Kind kind) {
        Kind[] extras = overloadExtras(seed);

        // The first extra owns 300..600, the second 600..880. Any other kind gets {0, 0}, which
        // every caller here reads as empty.
        if (extras[0] == kind) return new int[]{300, 600};
        if (extras[1] == kind) return new int[]{600, 880};
        return new int[]{0, 0};
    }
}
