/*
 * Turns the hard trial's shared geometry into client-side telegraphs every frame. draw reads the
 * kind, the round and the round-local tick from the state's clock position a, computes a warning
 * charge, and hands off to one painter per kind. Each painter asks HeartExtreme for the shapes it
 * needs: charging shapes are drawn as hatched warnings, and live ones as curtains, glows or voids.
 * Flat shapes go straight onto the TrialCanvas, while beams and glows are appended to the caller's
 * lists. mazeWalls is a separate 3D pass that writes vertices into a buffer, and local turns the
 * player's world position into arena coordinates for the marks that follow the player.
 */
package fun.zalvelio.cores.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fun.zalvelio.cores.HeartExtreme;
import fun.zalvelio.cores.HeartProtocol;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Floor and beam telegraphs of the hard trial's kinds, drawn from the same {@link HeartExtreme} geometry the
 * server hits with: a warning (amber to red) before each shape turns live, the live shape after.
 */
final class HeartExtremeFx {
    /**
     * A full turn in radians, used to close rings and to wrap gap angles.
     */
    private static final float TWO_PI = Mth.TWO_PI;
    /**
     * Cube colours are picked by cubeKind modulo the array length, so every kind index maps onto
     * one of these three.
     */
    private static final int[] CUBE_COLOURS = {HeartTrialFx.VIOLET, HeartTrialFx.MINT, HeartTrialFx.AMBER};

    private HeartExtremeFx() {
    }

    /**
     * a is the clock position within the kind. t drives the animated stripes and scroll offsets.
     * eye is the height at which memory glows and oblivion gaze beams start.
     */
    static void draw(TrialCanvas c, HeartTrialClient.State state, float a, float t, float partial, float eye,
                     List<HeartTrialFx.Strip> strips, List<HeartTrialFx.Glow> glows) {
        HeartProtocol.Kind kind = state.kind();
        // Nothing is drawn without a kind, for a kind that HeartTrialFx.extreme rejects, or once a
        // reaches the kind's length; a negative a is not filtered here, unlike in mazeWalls.
        if (kind == null || !HeartTrialFx.extreme(kind) || a >= HeartExtreme.length(kind)) {
            return;
        }
        int seed = state.seed();
        // r is the round the clock falls in and p the tick within that round; every painter below
        // takes its shapes from these two values.
        int r = HeartExtreme.round(kind, a);
        float p = HeartExtreme.at(kind, a);
        // charge is computed once for every kind, but only faults, tesseract and labyrinth read
        // it.
        float charge = charge(kind, r, p);
        // Kinds without a case here draw no telegraph at all.
        switch (kind) {
            case MEMORY -> memory(c, seed, r, p, t, eye, glows);
            case PRISONS -> prisons(c, seed, a, t);
            case RICOCHET -> ricochet(c, seed, a, t, state.marks());
            case FAULTS -> faults(c, seed, r, p, t, charge);
            case GUILLOTINE -> guillotine(c, state, seed, a, t);
            case TESSERACT -> tesseract(c, seed, r, p, t, charge);
            case CONSTELLATION -> constellation(c, seed, r, p, t, glows);
            case RHYTHM -> rhythm(c, seed, r, p, t);
            case LABYRINTH -> labyrinth(c, state, seed, r, p, t, charge);
            case OBLIVION -> oblivion(c, state, seed, r, p, a, t, eye, strips);
            default -> {
            }
        }
    }

    /** The telegraph charge: 0 at the round's own start, 1 at the kind's warning, when its shapes turn live. */
    static float charge(HeartProtocol.Kind kind, int r, float p) {
        // The round's clock starts at skip(kind, r), the first tick the shared clock shows of it.
        int from = HeartExtreme.skip(kind, r);
        // Math.max(1, ...) keeps the divisor positive when the warning falls at or before the
        // round's first shown tick. For example, with from 10, a warning at 40 and p 25, the
        // charge is 15/30 = 0.5. A p below from clamps to 0, and a p past the warning clamps to 1.
        return Fx.clamp01((p - from) / Math.max(1.0F, HeartExtreme.warning(kind) - from));
    }

    // -- MEMORY: the 3×3 cells; the shown steps light, then every other cell strikes --------------------------

    private static void memory(TrialCanvas c, int seed, int r, float p, float t, float eye, List<HeartTrialFx.Glow> glows) {
        // h is half a cell, so each cell spans its centre ± h.
        float h = HeartExtreme.CELL / 2.0F;
        // steps holds the cell indices of round r's sequence in order, derived from the seed so
        // every client shows the same one.
        int[] steps = HeartExtreme.memorySequence(seed, r);
        // A faint outline of all nine cells, inset by 0.3 on each side so neighbouring frames do
        // not touch.
        for (int cell = 0; cell < 9; cell++) {
            float x = HeartExtreme.cellX(cell), z = HeartExtreme.cellZ(cell);
            c.rect(TrialCanvas.GRID, x - h + 0.3F, z - h + 0.3F, x + h - 0.3F, z + h - 0.3F, 0.03F,
                    Fx.argb(0.18F, HeartTrialFx.VIOLET), 3.0F, 0.0F, 0.0F);
        }
        // The show: one step at a time, with its number on the cell.
        int shown = HeartExtreme.memoryShown(r, p);
        // Both checks guard the steps lookup, since memoryShown can be negative when no step is on
        // display.
        if (p >= HeartExtreme.memoryShowFrom(r) && shown >= 0) {
            int cell = steps[shown];
            // k is Fx.out of the time since this step's show began, over MEMORY_SHOW ticks, and it
            // scales the alpha of the highlight, the number and the glow together.
            float k = Fx.out(p - HeartExtreme.memoryShowAt(r, shown), 0.0F, HeartExtreme.MEMORY_SHOW);
            c.rect(TrialCanvas.GLOW, HeartExtreme.cellX(cell) - h, HeartExtreme.cellZ(cell) - h, HeartExtreme.cellX(cell) + h,
                    HeartExtreme.cellZ(cell) + h, 0.04F, Fx.argb(0.45F * k, HeartTrialFx.MINT), 1.0F, 0.0F, 0.0F);
            // Steps are numbered from 1 on the floor, although shown counts from 0.
            c.glyph(TrialCanvas.digit(shown + 1), HeartExtreme.cellX(cell), HeartExtreme.cellZ(cell), 2.5F, 0.0F, 0.06F,
                    Fx.argb(0.9F * k, HeartTrialFx.WHITE));
            // The glow floats at eye height above the cell, and its phase turns slowly with t.
            glows.add(HeartTrialFx.glow(HeartExtreme.cellX(cell), eye, HeartExtreme.cellZ(cell), 3.0F, t * 0.02F,
                    Fx.argb(0.5F * k, HeartTrialFx.MINT)));
        }
        // The recall: the coming step's cell is safe, every other cell warns and then strikes.
        int k = HeartExtreme.memoryStrike(r, p);
        // Before the first strike, or past the round's last step, no cell warns or strikes.
        if (k < 0 || k >= HeartExtreme.memorySteps(r)) {
            return;
        }
        boolean live = HeartExtreme.memoryLive(r, p);
        // warn ramps from 0, one MEMORY_STEP before strike k, up to 1 at the strike. With a
        // 20-tick step and the strike 5 ticks away, it is 1 - 5/20 = 0.75.
        float warn = Fx.clamp01(1.0F - (HeartExtreme.memoryStrikeAt(k) - p) / HeartExtreme.MEMORY_STEP);
        for (int cell = 0; cell < 9; cell++) {
            float x = HeartExtreme.cellX(cell), z = HeartExtreme.cellZ(cell);
            // The safe cell gets only its glyph and no fill, so it stands out from the eight
            // hatched or burning ones.
            if (cell == steps[k]) {
                c.glyph(TrialCanvas.SAFE, x, z, 3.0F, 0.0F, 0.06F, Fx.argb(0.8F, HeartTrialFx.MINT));
                continue;
            }
            // Once live, a cell is a flat red glow; before that it is hatched in the warning
            // colour with stripes that move with warn and t.
            int colour = live ? Fx.argb(0.55F, HeartTrialFx.RED) : HeartTrialFx.warnColour(warn, t);
            c.rect(live ? TrialCanvas.GLOW : TrialCanvas.HATCH, x - h, z - h, x + h, z + h, 0.045F, colour, 2.0F,
                    HeartTrialFx.stripes(warn, t), 0.0F);
        }
    }

    // -- PRISONS: ring walls with three gaps, closing in or growing out -------------------------------------

    private static void prisons(TrialCanvas c, int seed, float a, float t) {
        // The rings come from the kind-wide clock a rather than from a round, so this painter
        // ignores r and p.
        for (HeartExtreme.Ring ring : HeartExtreme.rings(seed, 0, a, 70, HeartExtreme.length(HeartProtocol.Kind.PRISONS), false)) {
            // The clone lets the gaps be wrapped and sorted without touching the ring's own array,
            // which the chevron loop below still reads.
            float[] gaps = ring.gaps().clone();
            for (int i = 0; i < gaps.length; i++) {
                // IEEEremainder brings each angle into [-π, π], so the sorted order matches the
                // order around the circle.
                gaps[i] = (float) Math.IEEEremainder(gaps[i], TWO_PI);
            }
            Arrays.sort(gaps);
            for (int i = 0; i < gaps.length; i++) {
                float from = gaps[i] + ring.gapHalf();
                // Each wall runs from one gap's far edge to the next gap's near edge, and the last
                // wall wraps to the first gap plus a full turn. For example, gaps at -1, 0.5 and 2
                // with gapHalf 0.2 give walls of -0.8..0.3, 0.7..1.8 and 2.2..5.08.
                float to = (i + 1 < gaps.length ? gaps[i + 1] : gaps[0] + TWO_PI) - ring.gapHalf();
                // Gaps that overlap leave no wall between them, so that segment is skipped.
                if (to <= from) {
                    continue;
                }
                if (ring.live()) {
                    // Rings growing outward are violet, and rings closing in are hot.
                    int colour = ring.outward() ? HeartTrialFx.VIOLET : HeartTrialFx.HOT;
                    c.curtainArc(TrialCanvas.CURTAIN, 0.0F, 0.0F, ring.radius(), from, to, 0.0F, HeartExtreme.RING_TOP,
                            Fx.argb(0.7F, colour), Fx.argb(0.1F, colour), 3.0F, t * 0.02F, 0.0F);
                    HeartTrialFx.arc(c, 0.0F, 0.0F, ring.radius(), HeartExtreme.RING_HALF, from, to - from, 0.05F,
                            Fx.argb(0.6F, colour));
                } else {
                    HeartTrialFx.arc(c, 0.0F, 0.0F, ring.radius(), HeartExtreme.RING_HALF, from, to - from, 0.04F,
                            HeartTrialFx.warnColour(0.5F, t));
                }
            }
            // The gaps are marked with chevrons pointing through them.
            for (float g : ring.gaps()) {
                // Each chevron sits on the ring at its gap's angle and is turned by that same
                // angle, so it points through the gap.
                c.glyph(TrialCanvas.CHEVRON, Mth.cos(g) * ring.radius(), Mth.sin(g) * ring.radius(), 0.9F, g, 0.06F,
                        Fx.argb(ring.live() ? 0.8F : 0.4F, HeartTrialFx.MINT));
            }
        }
    }

    // -- RICOCHET: bouncing cubes, their trails and the turns they announce -----------------------------

    private static void ricochet(TrialCanvas c, int seed, float a, float t, float[] marks) {
        // Every cube that has not spawned yet gets a centre warning during its last 30 ticks. The
        // glyph grows by 0.2 per index so stacked warnings stay apart, and its colour ramps from 0
        // to 1 as until falls from 30 to 0.
        for (int i = 0; i < HeartExtreme.RICOCHET_COUNT; i++) {
            float until = HeartExtreme.cubeSpawn(i) - a;
            if (until > 0.0F && until < 30.0F) {
                c.glyph(TrialCanvas.WARNING, 0.0F, 0.0F, 1.5F + 0.2F * i, 0.0F, 0.05F,
                        HeartTrialFx.warnColour(1.0F - until / 30.0F, t));
            }
        }
        // Cube paths depend on the state's marks as well as on the seed and the clock.
        for (HeartExtreme.Cube cube : HeartExtreme.cubes(seed, a, marks)) {
            int colour = CUBE_COLOURS[HeartExtreme.cubeKind(cube.index()) % CUBE_COLOURS.length];
            float[] trail = cube.trail();
            // trail is a flat list of x, z pairs. Each strip joins one point to the next and stops
            // when no full next pair remains. Cubes that are no longer live keep a dimmer trail.
            for (int k = 0; k + 3 < trail.length; k += 2) {
                c.strip(TrialCanvas.GLOW, trail[k], trail[k + 1], trail[k + 2], trail[k + 3], HeartExtreme.TRAIL_HALF, 0.05F,
                        Fx.argb(cube.live() ? 0.5F : 0.2F, colour), 1.0F, 0.0F, 0.0F);
            }
            if (!cube.live()) {
                continue;
            }
            // The box rests on the floor: it is centred at half of CUBE_TOP with a half-height of
            // CUBE_TOP / 2, and adding the index to the spin keeps cubes out of step with each
            // other.
            box(c, cube.x(), HeartExtreme.CUBE_TOP / 2.0F, cube.z(), HeartExtreme.CUBE_HALF, HeartExtreme.CUBE_TOP / 2.0F,
                    t * 0.05F + cube.index(), Fx.argb(0.6F, colour));
            HeartExtreme.Turn turn = cube.coming();
            if (turn != null && a >= turn.tell()) {
                // The new heading: the current one turned, or a reticle for a hunt.
                float k = Fx.clamp01((a - turn.tell()) / Math.max(1, turn.at() - turn.tell()));
                // A hunt keeps the current heading and shows a reticle, while a plain turn adds
                // its angle and shows a chevron.
                float heading = (float) Math.atan2(cube.dirZ(), cube.dirX()) + (turn.hunt() ? 0.0F : turn.angle());
                // The marker is placed 2.5 blocks ahead of the cube along the new heading.
                c.glyph(turn.hunt() ? TrialCanvas.RETICLE : TrialCanvas.CHEVRON, cube.x() + Mth.cos(heading) * 2.5F,
                        cube.z() + Mth.sin(heading) * 2.5F, 1.0F, heading, 0.06F, HeartTrialFx.warnColour(k, t));
            }
        }
    }

    // -- FAULTS: the sea floods the floor; the moving plates are safe until they break -------------------

    private static void faults(TrialCanvas c, int seed, int r, float p, float t, float charge) {
        // Before SEA_ON the whole floor is hatched with the charge; while seaLive holds it is
        // drawn as a dark void; at any other time there is no sea layer.
        if (p < HeartExtreme.SEA_ON) {
            c.disc(TrialCanvas.HATCH, 0.0F, 0.0F, 26.5F, 0.03F, HeartTrialFx.warnColour(charge, t),
                    HeartTrialFx.warnColour(charge, t), 2.0F, HeartTrialFx.stripes(charge, t), 0.0F);
        } else if (HeartExtreme.seaLive(p)) {
            c.disc(TrialCanvas.VOID, 0.0F, 0.0F, 26.5F, 0.02F, Fx.argb(0.85F, HeartTrialFx.DUSK),
                    Fx.argb(0.6F, HeartTrialFx.CRIMSON), 1.0F, 0.0F, 0.0F);
        }
        // Plates move in a lane frame turned by this round's angle; cs and sn rotate that frame
        // into arena coordinates.
        float angle = HeartExtreme.angle(seed, r);
        float cs = Mth.cos(angle), sn = Mth.sin(angle);
        for (int lane = -HeartExtreme.LANES; lane <= HeartExtreme.LANES; lane++) {
            float v = lane * HeartExtreme.LANE;
            // A plate row's centre moves linearly with p at its lane's speed, starting from the
            // lane's offset.
            float centre = HeartExtreme.laneOffset(seed, r, lane) + HeartExtreme.laneSpeed(seed, r, lane) * p;
            // k0 is the first plate index whose centre can reach the -27 edge, and floor keeps it
            // right for negative values. For example, a centre of 5 with a period of 8 gives
            // floor(-32 / 8) = -4, a plate at -27.
            int k0 = (int) Math.floor((-27.0F - centre) / HeartExtreme.PLATE_PERIOD);
            // Plates are stepped one period apart until the next one lies past the far edge, with
            // one period of margin.
            for (int k = k0; centre + k * HeartExtreme.PLATE_PERIOD < 27.0F + HeartExtreme.PLATE_PERIOD; k++) {
                float u = centre + k * HeartExtreme.PLATE_PERIOD;
                // A plate is skipped when its centre lies outside the 26.5 radius of the arena or
                // when it has already broken.
                if (u * u + v * v > 26.5F * 26.5F || HeartExtreme.plateBroken(seed, r, lane, k, p)) {
                    continue;
                }
                int crack = HeartExtreme.plateCrack(seed, r, lane, k);
                // A negative crack tick means the plate is never drawn cracking.
                boolean cracking = crack >= 0 && p >= crack;
                float hu = HeartExtreme.PLATE_HALF_L, hv = HeartExtreme.PLATE_HALF_W;
                // The plate's corners, turned from the lane frame (u along, v across) into the arena.
                float[] us = {u - hu, u + hu, u + hu, u - hu};
                float[] vs = {v - hv, v - hv, v + hv, v + hv};
                float[] xs = new float[4], zs = new float[4];
                for (int q = 0; q < 4; q++) {
                    // This is a standard 2D rotation: u lies along the lane and v across it.
                    xs[q] = us[q] * cs - vs[q] * sn;
                    zs[q] = us[q] * sn + vs[q] * cs;
                }
                // A cracking plate's colour runs through the warning ramp over PLATE_CRACK ticks,
                // starting at its crack tick.
                int colour = cracking ? HeartTrialFx.warnColour((p - crack) / HeartExtreme.PLATE_CRACK, t)
                        : Fx.argb(0.55F, HeartTrialFx.MINT);
                c.edges(TrialCanvas.GLOW, xs[0], zs[0], xs[1], zs[1], xs[2], zs[2], xs[3], zs[3], 0.02F, 0.12F, 0.08F, colour);
                if (cracking) {
                    // The crack mark sits at the plate's rotated centre and is aligned with the
                    // lane.
                    c.crack(u * cs - v * sn, u * sn + v * cs, 2.5F, angle, 0.06F, colour);
                }
            }
        }
    }

    // -- GUILLOTINE: tetromino slabs slam onto the grid; the rim burns -----------------------------------

    private static void guillotine(TrialCanvas c, HeartTrialClient.State state, int seed, float a, float t) {
        float[] marks = state.marks();
        // Pieces are fetched for round 0, so the kind-wide clock a times them.
        for (HeartExtreme.Piece piece : HeartExtreme.pieces(seed, 0)) {
            float age = a - piece.land();
            // A piece is shown from PIECE_TELL ticks before it lands until PIECE_STAND ticks
            // after.
            if (age < -HeartExtreme.PIECE_TELL || age >= HeartExtreme.PIECE_STAND) {
                continue;
            }
            // place positions the piece using the marks, and a piece it cannot place is not drawn.
            HeartExtreme.Piece at = HeartExtreme.place(piece, marks);
            if (at == null) {
                continue;
            }
            float h = HeartExtreme.PIECE_CELL / 2.0F;
            // cells is a flat list of grid x, z pairs, scaled to blocks by PIECE_CELL.
            for (int k = 0; k + 1 < at.cells().length; k += 2) {
                float x = at.cells()[k] * HeartExtreme.PIECE_CELL, z = at.cells()[k + 1] * HeartExtreme.PIECE_CELL;
                if (age < 0.0F) {
                    // The charge runs from 0 at -PIECE_TELL to 1 at landing.
                    float charge = 1.0F + age / HeartExtreme.PIECE_TELL;
                    c.rect(TrialCanvas.HATCH, x - h, z - h, x + h, z + h, 0.045F, HeartTrialFx.warnColour(charge, t), 2.0F,
                            HeartTrialFx.stripes(charge, t), 0.0F);
                } else {
                    // The slab drops in over PIECE_SLAM ticks, then stands.
                    float drop = Fx.clamp01(age / HeartExtreme.PIECE_SLAM);
                    // The top starts 8 blocks high and falls to PIECE_TOP. Halfway through the
                    // slam, for example, it is PIECE_TOP + 4.
                    float top = HeartExtreme.PIECE_TOP + (1.0F - drop) * 8.0F;
                    // The alpha fades through Fx.out over the last 15 ticks of the stand, and
                    // aimed pieces are drawn hot instead of violet.
                    box(c, x, top - HeartExtreme.PIECE_TOP / 2.0F, z, h * 0.95F, HeartExtreme.PIECE_TOP / 2.0F, 0.0F,
                            Fx.argb(0.55F * Fx.out(age, HeartExtreme.PIECE_STAND - 15, 15), at.aimed() ? HeartTrialFx.HOT : HeartTrialFx.VIOLET));
                }
            }
        }
        // The rim warning ramps over the 30 ticks before EDGE_FROM; at a = EDGE_FROM - 15 it is
        // 0.5, and from EDGE_FROM on it stays 1.
        float edge = Fx.clamp01((a - HeartExtreme.EDGE_FROM + 30.0F) / 30.0F);
        if (edge > 0.0F) {
            int colour = a >= HeartExtreme.EDGE_FROM ? Fx.argb(0.5F, HeartTrialFx.RED) : HeartTrialFx.warnColour(edge, t);
            c.annulus(a >= HeartExtreme.EDGE_FROM ? TrialCanvas.GLOW : TrialCanvas.HATCH, 0.0F, 0.0F, HeartExtreme.EDGE_R, 26.0F,
                    0.0F, TWO_PI, 0.04F, colour, colour, 2.0F, HeartTrialFx.stripes(edge, t), 0.0F);
        }
        // The local player standing in the burning rim gets a red mark under their feet.
        float[] me = local(state);
        // The mark uses the same edgeBurns test on the player's arena position.
        if (me != null && HeartExtreme.edgeBurns(a, me[0], me[1], 0.0F)) {
            c.disc(TrialCanvas.GLOW, me[0], me[1], 1.2F, 0.07F, Fx.argb(0.6F, HeartTrialFx.RED), 0, 1.0F, 0.0F, 0.0F);
        }
    }

    // -- TESSERACT: two counter-rotating squares and their spokes, low or high ----------------------------

    private static void tesseract(TrialCanvas c, int seed, int r, float p, float t, float charge) {
        for (HeartExtreme.Edge e : HeartExtreme.squares(seed, r, p, true)) {
            boolean low = e.bottom() <= 0.0F;
            int colour = low ? HeartTrialFx.MINT : HeartTrialFx.VIOLET;
            if (!e.live()) {
                c.strip(TrialCanvas.HATCH, e.x1(), e.z1(), e.x2(), e.z2(), e.half() + 0.2F, 0.045F,
                        low ? Fx.argb(0.5F * charge, colour) : HeartTrialFx.warnColour(charge, t), 2.0F,
                        HeartTrialFx.stripes(charge, t), 0.0F);
                continue;
            }
            c.curtain(TrialCanvas.CURTAIN, e.x1(), e.z1(), e.x2(), e.z2(), e.bottom(), e.top(), Fx.argb(0.7F, colour),
                    Fx.argb(0.35F, colour), 3.0F, t * 0.03F * e.style(), 0.0F);
            c.line(TrialCanvas.GLOW, e.x1(), e.top(), e.z1(), e.x2(), e.top(), e.z2(), 0.08F, Fx.argb(0.8F, HeartTrialFx.WHITE));
        }
    }

    // -- CONSTELLATION: stars spin; links light between them -------------------------------------------

    private static void constellation(TrialCanvas c, int seed, int r, float p, float t, List<HeartTrialFx.Glow> glows) {
        float[][] stars = HeartExtreme.stars(seed, r);
        for (int k = 0; k < stars.length; k++) {
            float[] s = HeartExtreme.star(seed, r, k, p);
            // The diamond turns at this round's spin rate times p, so its angle follows the
            // round's clock.
            c.glyph(TrialCanvas.DIAMOND, s[0], s[1], 1.0F, HeartExtreme.starSpin(r) * p, 0.06F, Fx.argb(0.8F, HeartTrialFx.WHITE));
            glows.add(HeartTrialFx.glow(s[0], 1.2F, s[1], 1.4F, t * 0.03F + k, Fx.argb(0.5F, HeartTrialFx.BLUE)));
        }
        for (HeartExtreme.Link l : HeartExtreme.links(seed, r)) {
            // A link is shown from STAR_TELL ticks before it turns on until it turns off.
            if (p < l.on() - HeartExtreme.STAR_TELL || p >= l.off()) {
                continue;
            }
            float[] from = HeartExtreme.star(seed, r, l.a(), p), to = HeartExtreme.star(seed, r, l.b(), p);
            if (p < l.on()) {
                // k rises from 0 to 1 over the tell and drives both the warning colour and the
                // stripes.
                float k = 1.0F - (l.on() - p) / HeartExtreme.STAR_TELL;
                c.strip(TrialCanvas.HATCH, from[0], from[1], to[0], to[1], HeartExtreme.LINK_HALF + 0.2F, 0.045F,
                        HeartTrialFx.warnColour(k, t), 2.0F, HeartTrialFx.stripes(k, t), 0.0F);
            } else {
                c.curtain(TrialCanvas.CURTAIN, from[0], from[1], to[0], to[1], 0.0F, HeartExtreme.LINK_TOP,
                        Fx.argb(0.75F, HeartTrialFx.BLUE), Fx.argb(0.1F, HeartTrialFx.BLUE), 3.0F, t * 0.04F, 0.0F);
                // A bright core line runs just above the floor, under the curtain.
                c.line(TrialCanvas.GLOW, from[0], 0.3F, from[1], to[0], 0.3F, to[1], 0.12F, Fx.argb(0.9F, HeartTrialFx.WHITE));
            }
        }
    }

    // -- RHYTHM: rings close in on each beat, at foot height (jump) or head height (duck) ---------------

    private static void rhythm(TrialCanvas c, int seed, int r, float p, float t) {
        for (HeartExtreme.Beat b : HeartExtreme.beats(seed, r)) {
            float until = b.at() - p;
            int colour = b.high() ? HeartTrialFx.VIOLET : HeartTrialFx.MINT;
            // High beats draw at HIGH_BOTTOM and low beats just above the floor.
            float y = b.high() ? HeartExtreme.HIGH_BOTTOM : 0.05F;
            if (until > 0.0F && until < HeartExtreme.BEAT_LEAD) {
                float k = 1.0F - until / HeartExtreme.BEAT_LEAD;
                // The ring closes from radius 26.5 to 0.5 as k goes from 0 to 1 and brightens as
                // it comes. At k = 0.5, for example, the radius is 13.5.
                HeartTrialFx.glowRing(c, 0.0F, 0.0F, 26.0F * (1.0F - k) + 0.5F, 0.6F, y, Fx.argb(0.3F + 0.6F * k, colour));
            } else if (until <= 0.0F && until > -HeartExtreme.BEAT_LIVE) {
                // After the beat lands, the whole floor at that height glows for BEAT_LIVE ticks.
                c.disc(TrialCanvas.GLOW, 0.0F, 0.0F, 26.0F, y, Fx.argb(0.5F, colour), Fx.argb(0.3F, colour), 1.0F, 0.0F, 0.0F);
            }
        }
    }

    // -- LABYRINTH: the maze's footprint, the burning front and the safe landings ---------------------

    private static void labyrinth(TrialCanvas c, HeartTrialClient.State state, int seed, int r, float p, float t, float charge) {
        HeartExtreme.Maze maze = HeartExtreme.maze(seed, r);
        // The maze's footprint is hatched with the charge only before the walls come on at
        // MAZE_ON.
        if (p < HeartExtreme.MAZE_ON) {
            for (HeartExtreme.MazeWall w : maze.walls()) {
                c.strip(TrialCanvas.HATCH, w.x1(), w.z1(), w.x2(), w.z2(), HeartExtreme.MAZE_HALF + 0.15F, 0.045F,
                        HeartTrialFx.warnColour(charge, t), 2.0F, HeartTrialFx.stripes(charge, t), 0.0F);
            }
        }
        // The burning front is drawn from FRONT_FROM until the kind's release tick.
        if (p >= HeartExtreme.FRONT_FROM && p < HeartExtreme.release(HeartProtocol.Kind.LABYRINTH)) {
            float front = HeartExtreme.mazeFront(r, p);
            boolean inward = HeartExtreme.mazeInward(r);
            // An inward front burns the band from the front out to the rim, while an outward front
            // burns from the centre out to the front.
            c.annulus(TrialCanvas.HATCH, 0.0F, 0.0F, inward ? front : 0.0F, inward ? 26.0F : front, 0.0F, TWO_PI, 0.04F,
                    Fx.argb(0.5F, HeartTrialFx.ORANGE), Fx.argb(0.5F, HeartTrialFx.RED), 2.0F, t * 0.05F, 0.0F);
            HeartTrialFx.glowRing(c, 0.0F, 0.0F, front, 0.8F, 0.06F, Fx.argb(0.8F, HeartTrialFx.ORANGE));
        }
        // Safe landing marks appear only in inward rounds.
        if (HeartExtreme.mazeInward(r)) {
            for (int[] cell : HeartExtreme.mazeLandings(seed, r)) {
                // Landing cells are grid coordinates, scaled to blocks by MAZE_CELL.
                c.glyph(TrialCanvas.SAFE, cell[0] * HeartExtreme.MAZE_CELL, cell[1] * HeartExtreme.MAZE_CELL, 1.0F, 0.0F, 0.06F,
                        Fx.argb(0.7F, HeartTrialFx.MINT));
            }
        }
        // The player's own cell burns red once the front has passed over it.
        float[] at = local(state);
        if (at != null && HeartExtreme.mazeBurnt(r, p, at[0], at[1])) {
            c.disc(TrialCanvas.GLOW, at[0], at[1], 1.2F, 0.07F, Fx.argb(0.6F, HeartTrialFx.RED), 0, 1.0F, 0.0F, 0.0F);
        }
    }

    // -- OBLIVION: the shrinking edge, tides, gaze beams, holes and falling sectors ------------------

    private static void oblivion(TrialCanvas c, HeartTrialClient.State state, int seed, int r, float p, float a, float t,
                                 float eye, List<HeartTrialFx.Strip> strips) {
        // The edge radius follows the kind-wide clock a, so it keeps shrinking across rounds.
        float edge = HeartExtreme.oblivionRadius(a);
        // Everything between the edge and the arena's 26.5 rim is drawn as void.
        c.annulus(TrialCanvas.VOID, 0.0F, 0.0F, edge, 26.5F, 0.0F, TWO_PI, 0.03F, Fx.argb(0.8F, HeartTrialFx.DUSK),
                Fx.argb(0.95F, HeartTrialFx.DUSK), 1.0F, 0.0F, 0.0F);
        // The edge glows brighter from p 70 on, the same tick the gaze beams start.
        HeartTrialFx.glowRing(c, 0.0F, 0.0F, edge, 0.5F, 0.05F, Fx.argb(p >= 70 ? 0.7F : 0.3F, HeartTrialFx.CRIMSON));
        // After the release, only the edge is drawn.
        if (p >= HeartExtreme.release(HeartProtocol.Kind.OBLIVION)) {
            return;
        }
        for (int on : HeartExtreme.tides(r)) {
            float until = on - p;
            // A warning ring just inside the edge heralds each tide during its last TIDE_TELL
            // ticks.
            if (until > 0.0F && until < HeartExtreme.TIDE_TELL) {
                HeartTrialFx.glowRing(c, 0.0F, 0.0F, edge - 0.5F, 0.8F, 0.05F,
                        HeartTrialFx.warnColour(1.0F - until / HeartExtreme.TIDE_TELL, t));
            }
            float ring = HeartExtreme.tideRadius(on, p, a);
            // tideRadius gives NaN when the tide has no ring to draw right now.
            if (!Float.isNaN(ring)) {
                c.curtainArc(TrialCanvas.CURTAIN, 0.0F, 0.0F, ring, 0.0F, TWO_PI, 0.0F, HeartExtreme.LOW_TOP,
                        Fx.argb(0.7F, HeartTrialFx.MINT), Fx.argb(0.2F, HeartTrialFx.MINT), 3.0F, t * 0.02F, 0.0F);
                HeartTrialFx.glowRing(c, 0.0F, 0.0F, ring, HeartExtreme.TIDE_HALF, 0.05F, Fx.argb(0.6F, HeartTrialFx.MINT));
            }
        }
        if (p >= 70) {
            for (int beam = 0; beam < HeartExtreme.gazes(r); beam++) {
                float angle = HeartExtreme.gazeAngle(seed, r, beam, p, state.marks());
                float y = HeartExtreme.gazeHigh(beam) ? 2.2F : 0.4F;
                int colour = HeartExtreme.gazeHigh(beam) ? HeartTrialFx.VIOLET : HeartTrialFx.HOT;
                // Each beam runs from the centre at eye height to the rim 26 blocks out, ending at
                // 2.2 for high beams or 0.4 for low ones; its width is twice GAZE_HALF.
                strips.add(HeartTrialFx.strip(new Vector3f(0.0F, eye, 0.0F), new Vector3f(Mth.cos(angle) * 26.0F, y,
                        Mth.sin(angle) * 26.0F), HeartExtreme.GAZE_HALF * 2.0F, Fx.argb(0.9F, colour), Fx.argb(0.6F, colour), t * 0.1F));
            }
        }
        for (HeartExtreme.Hole hole : HeartExtreme.holes(seed, r)) {
            // A hole is shown from HOLE_TELL ticks before it opens until HOLE_LIVE ticks after it
            // opens.
            if (p < hole.on() - HeartExtreme.HOLE_TELL || p >= hole.on() + HeartExtreme.HOLE_LIVE) {
                continue;
            }
            // The hole's position depends on the marks, and one that holeAt cannot place is
            // skipped.
            float[] at = HeartExtreme.holeAt(hole, state.marks());
            if (at == null) {
                continue;
            }
            if (p < hole.on()) {
                float k = 1.0F - (hole.on() - p) / HeartExtreme.HOLE_TELL;
                c.disc(TrialCanvas.HATCH, at[0], at[1], HeartExtreme.HOLE_RADIUS, 0.045F, HeartTrialFx.warnColour(k, t),
                        HeartTrialFx.warnColour(k, t), 2.0F, HeartTrialFx.stripes(k, t), 0.0F);
            } else {
                c.disc(TrialCanvas.VOID, at[0], at[1], HeartExtreme.HOLE_RADIUS, 0.05F, Fx.argb(0.95F, HeartTrialFx.DUSK),
                        Fx.argb(0.7F, HeartTrialFx.DUSK), 1.0F, 0.0F, 0.0F);
                HeartTrialFx.glowRing(c, at[0], at[1], HeartExtreme.HOLE_RADIUS, 0.3F, 0.06F, Fx.argb(0.7F, HeartTrialFx.CRIMSON));
            }
        }
        int[] falls = HeartExtreme.sectorFalls(seed, r);
        // slice is one sector's angular width, and every sector is measured from this round's base
        // angle.
        float base = HeartExtreme.sectorBase(seed, r), slice = TWO_PI / HeartExtreme.SECTOR_COUNT;
        for (int n = 0; n < falls.length; n++) {
            // The n-th fall opens at SECTOR_FROM plus n steps of this round's spacing, and
            // falls[n] names the sector that drops.
            int on = HeartExtreme.SECTOR_FROM + n * HeartExtreme.sectorStep(r);
            float from = base + falls[n] * slice;
            if (p >= on - HeartExtreme.SECTOR_TELL && p < on) {
                float k = 1.0F - (on - p) / HeartExtreme.SECTOR_TELL;
                // An inner radius of 1 leaves a small disc at the centre uncovered.
                c.annulus(TrialCanvas.HATCH, 0.0F, 0.0F, 1.0F, edge, from, from + slice, 0.045F, HeartTrialFx.warnColour(k, t),
                        HeartTrialFx.warnColour(k, t), 2.0F, HeartTrialFx.stripes(k, t), 0.0F);
            } else if (p >= on && p < on + HeartExtreme.sectorLive(r)) {
                c.annulus(TrialCanvas.VOID, 0.0F, 0.0F, 1.0F, edge, from, from + slice, 0.05F, Fx.argb(0.95F, HeartTrialFx.DUSK),
                        Fx.argb(0.95F, HeartTrialFx.DUSK), 1.0F, 0.0F, 0.0F);
            }
        }
        // Where the local player stands in a fallen sector, the floor under them flashes red.
        float[] me = local(state);
        if (me != null && HeartExtreme.sectorVoid(seed, r, p, me[0], me[1])) {
            // sectorOf picks the slice under the player so that only that slice is tinted red.
            int sector = HeartExtreme.sectorOf(seed, r, me[0], me[1]);
            c.annulus(TrialCanvas.GLOW, 0.0F, 0.0F, 1.0F, edge, base + sector * slice, base + (sector + 1) * slice, 0.06F,
                    Fx.argb(0.3F, HeartTrialFx.RED), Fx.argb(0.3F, HeartTrialFx.RED), 1.0F, 0.0F, 0.0F);
        }
    }

    /** The 3D maze walls, rising with {@link HeartExtreme#mazeRise}; walls next to the local player glow. */
    static void mazeWalls(HeartTrialClient.State state, float a, PoseStack.Pose pose, MultiBufferSource buffers) {
        // Unlike draw, this pass also skips a negative clock.
        if (state.kind() != HeartProtocol.Kind.LABYRINTH || a < 0.0F || a >= HeartExtreme.length(HeartProtocol.Kind.LABYRINTH)) {
            return;
        }
        int r = HeartExtreme.round(HeartProtocol.Kind.LABYRINTH, a);
        float p = HeartExtreme.at(HeartProtocol.Kind.LABYRINTH, a);
        // rise scales the wall height, and at zero or below no wall is drawn.
        float rise = HeartExtreme.mazeRise(p);
        if (rise <= 0.0F) {
            return;
        }
        HeartExtreme.Maze maze = HeartExtreme.maze(state.seed(), r);
        float top = HeartExtreme.MAZE_TOP * rise, h = HeartExtreme.MAZE_HALF;
        float[] me = local(state);
        // near lights every wall top whenever the player is within 1.2 of any wall.
        boolean near = me != null && HeartExtreme.nearWall(maze, me[0], me[1], 1.2F);
        VertexConsumer dark = buffers.getBuffer(FxRenderTypes.VOID);
        // The wall body uses one fixed, almost opaque dark colour.
        int body = Fx.argb(0.92F, 0x080410);
        for (HeartExtreme.MazeWall w : maze.walls()) {
            // Walls run along x or z; the slab is widened by MAZE_HALF across its run.
            boolean alongX = w.z1() == w.z2();
            float ox = alongX ? 0.0F : h, oz = alongX ? h : 0.0F;
            HeartExtremeCharge.darkQuad(dark, pose, w.x1() - ox, 0.0F, w.z1() - oz, w.x2() - ox, 0.0F, w.z2() - oz,
                    w.x2() - ox, top, w.z2() - oz, w.x1() - ox, top, w.z1() - oz, body);
            // The far face lists its corners in reverse order so that it winds the opposite way
            // from the near face.
            HeartExtremeCharge.darkQuad(dark, pose, w.x2() + ox, 0.0F, w.z2() + oz, w.x1() + ox, 0.0F, w.z1() + oz,
                    w.x1() + ox, top, w.z1() + oz, w.x2() + ox, top, w.z2() + oz, body);
            // The top cap joins both faces in orange and burns brighter while the player is near.
            HeartExtremeCharge.darkQuad(dark, pose, w.x1() - ox, top, w.z1() - oz, w.x2() - ox, top, w.z2() - oz,
                    w.x2() + ox, top, w.z2() + oz, w.x1() + ox, top, w.z1() + oz, Fx.argb(near ? 0.9F : 0.6F, HeartTrialFx.ORANGE));
        }
    }

    /** The local player's arena-local (x, z), or null outside a world. */
    private static float[] local(HeartTrialClient.State state) {
        // The client has no player outside a world, which is when this returns null.
        var player = Minecraft.getInstance().player;
        if (state == null || player == null) {
            return null;
        }
        Vec3 centre = state.centre();
        // Subtracting the arena centre puts the player in the same frame as the drawn shapes.
        return new float[] {(float) (player.getX() - centre.x), (float) (player.getZ() - centre.z)};
    }

    /** A turned box of half-width w and half-height h, drawn as four glowing sides. */
    private static void box(TrialCanvas c, float x, float y, float z, float w, float h, float spin, int argb) {
        // cs and sn are pre-multiplied by the half-width, so the corners below are rotated (±w,
        // ±w) offsets.
        float cs = Mth.cos(spin) * w, sn = Mth.sin(spin) * w;
        // With a spin of 0, the corners come out as (x+w, z+w), (x-w, z+w), (x-w, z-w) and (x+w,
        // z-w), in order around the square.
        float[] xs = {x + cs - sn, x - cs - sn, x - cs + sn, x + cs + sn};
        float[] zs = {z + sn + cs, z - sn + cs, z - sn - cs, z + sn - cs};
        for (int i = 0; i < 4; i++) {
            // j wraps from 3 back to 0, so the fourth side closes the loop.
            int j = (i + 1) % 4;
            c.flat(TrialCanvas.GLOW, xs[i], y - h, zs[i], xs[j], y - h, zs[j], xs[j], y + h, zs[j], xs[i], y + h, zs[i], argb);
        }
        // Only the top cap is drawn; the box has no bottom face.
        c.flat(TrialCanvas.GLOW, xs[0], y + h, zs[0], xs[1], y + h, zs[1], xs[2], y + h, zs[2], xs[3], y + h, zs[3], argb);
    }
}
