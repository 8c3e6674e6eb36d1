/*
 * Draws the Ender core's client effects: a pixel-grid eye on a camera-facing frame, a star dome, a
 * gaze ray and spot, a beam from the pupil to the core's eye height, and halo and ring flashes.
 * render is the per-frame entry point. It updates the shared static time and per-layer star
 * rotations, builds the eye frame from the pose translation, and blends the previous and current
 * gaze targets by the saccade weight. It then draws dome, eye, gaze and flashes in that order.
 * heartEye and rift draw alone with their own frame but reuse the same grid, star and quad
 * helpers, which share the static TMP vector as scratch.
 */
package fun.zalvelio.cores.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fun.zalvelio.cores.ActivationClock;
import fun.zalvelio.cores.CoreSize;
import fun.zalvelio.cores.ZalveLioCores;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BeaconRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client-side effects of the Ender core: a pixel-grid eye facing the camera, a star dome around the
 * core, the gaze ray and spot, the beam into the core and the flashes around them.
 */
final class EnderFx {

    /**
     * Textures for the glow render types: HALO for every billboard and flat halo, SHELL for the
     * wider outer tube around the beam.
     */
    private static final ResourceLocation HALO = ZalveLioCores.id("textures/effect/halo.png");
    private static final ResourceLocation SHELL = ZalveLioCores.id("textures/effect/beam_shell.png");

    // ---- solid texel and base colours ----------------------------------------------------
    private static final float SOLID = 1f / 256f;
    private static final int MAGENTA = 0xD23EF2;
    private static final int PINK = 0xF39CFF;
    private static final int WHITE = 0xFFEDFF;
    private static final int GREEN = 0x8FE6C2, PURPLE = 0x7B1FAE;

    // ---- star layers ---------------------------------------------------------------------
    private static final int VOID_BASE = 0x02060A;
    /**
     * The star-layer arrays below are parallel and indexed by layer 0 to 5: dome colour, dome
     * tiling (multiplied by 1.6 in dome), pupil colour, spin per tick and fixed tilt.
     */
    private static final int[] STAR_COLORS = {0x1AB0B5, 0x73DBA9, 0x2DB0FF, 0xC24AE8, 0x6E5078, 0xF39CFF};
    private static final float[] STAR_TILES = {9f, 13f, 7f, 16f, 11f, 6f};
    private static final int[] PUPIL_COLORS = {0x40E0E8, 0x9CFFD0, 0x5CC8FF, 0xE070FF, 0x9A70B0, 0xFFC0FF};
    private static final float[] STAR_SPIN = {0.004f, -0.0026f, 0.0062f, -0.005f, 0.0018f, 0.008f};
    private static final float[] STAR_TILT = {0.2f, -0.35f, 0.1f, 0.45f, -0.15f, 0.3f};
    /**
     * One rotation per star layer, allocated once in the static block and overwritten in place by
     * each entry point before any dome star is drawn.
     */
    private static final Matrix3f[] STAR_ROT = new Matrix3f[STAR_COLORS.length];

    private static final int[] PUPIL_LAYERS = {0, 2, 3, 5}; // star layers drawn inside the pupil
    private static final float[] PUPIL_DEPTH = {0.6f, 1.5f, 2.4f, 3.6f, 5.0f, 7.0f}; // depth of each layer behind the pupil
    static {
        for (int i = 0; i < STAR_ROT.length; i++) STAR_ROT[i] = new Matrix3f();
    }

    /**
     * Lid base colours; the lid pass picks one with hash(i, j) & 3, so the array length must stay
     * four.
     */
    private static final int[] OBSIDIAN = {0x150A20, 0x1C0F2A, 0x0F0717, 0x190C25};

    // ---- eye grid ------------------------------------------------------------------------
    private static final int NX = 25, NY = 14; // half-width and half-height of the eye grid
    /**
     * NONE must stay 0: kind arrays are fresh int arrays, so every cell never assigned reads as
     * NONE, and at() returns NONE off the grid too.
     */
    private static final int NONE = 0, BALL = 1, PUPIL = 2, LID = 3; // cell kinds

    private EnderFx() {
    }

    // ---- timeline helpers ----------------------------------------------------------------

    /** Animation tick at which progress p is reached; past p 0.58 the 80-tick lead is added back. */
    static float tickAt(float p, int ticks) {
        // The progress scale covers ticks minus HOLD_TICKS, and once p passes HOLD_AT the held
        // stretch is added back. With ticks 400, a hold of 80 and HOLD_AT between 0.5 and 0.7, p
        // 0.5 gives 0.5 * 320 = 160, while p 0.7 gives 0.7 * 320 + 80 = 304.
        float scene = ticks - ActivationClock.HOLD_TICKS;
        return p * scene + (p > ActivationClock.HOLD_AT ? ActivationClock.HOLD_TICKS : 0);
    }

    /** Height of the core's eye above the core centre, in blocks. */
    static float coreEye(float p, boolean large) {
        // For a small core this is 10.2 / 16 - 0.12 = 0.5175 blocks plus the hover height; a large
        // core starts from 16.2 / 16 - 0.12 = 0.8925.
        return ((large ? 16.2f : 10.2f) / 16f) - 0.12f + EnderSequence.hoverBlocks(p, large);
    }

    // ---- gaze targets --------------------------------------------------------------------

    /* Gaze target relative to the core centre. */
    static void target(EnderSequence.Gaze g, float p, boolean large, float s, float ground, Vec3 core,
                       float partialTick, boolean feet, Vector3f out) {
        // Each case writes out in the core-centred frame; GROUND places the point on a circle of
        // radius distance * s at the ground height.
        switch (g.look()) {
            case CORE -> out.set(0, EnderSequence.hoverBlocks(p, large), 0);
            case GROUND -> out.set(
                    Mth.cos(g.angle()) * g.distance() * s, ground, Mth.sin(g.angle()) * g.distance() * s);
            case PLAYER -> {
                Player player = Minecraft.getInstance().player;
                // With no local player the target falls back to the ground straight below the core
                // centre.
                if (player == null) {
                    out.set(0, ground, 0);
                    return;
                }
                // render passes feet false so the iris aims at the player's eyes; gaze passes true
                // so the spot lands at the feet. Both positions are interpolated by partialTick.
                Vec3 at = feet ? player.getPosition(partialTick) : player.getEyePosition(partialTick);
                out.set((float) (at.x - core.x), (float) (at.y - core.y), (float) (at.z - core.z));
            }
        }
    }

    // ---- eye-frame basis ------------------------------------------------------------------

    record Basis(Vector3f e, Vector3f r, Vector3f u, Vector3f f, float px) {

        /* Point at grid pixel (x, y) of the eye plane, moved depth blocks along f. */
        Vector3f at(float x, float y, float depth, Vector3f out) {
            // r and u step in grid pixels of size px, f in blocks. f points from the eye centre
            // toward the camera, so a positive depth moves toward the viewer and the negative back
            // offset used for ball and pupil cells lies behind the lids.
            return out.set(e)
                    .add(r.x * x * px + u.x * y * px + f.x * depth,
                            r.y * x * px + u.y * y * px + f.y * depth,
                            r.z * x * px + u.z * y * px + f.z * depth);
        }
    }

    /**
     * The eye centre sits eyeHeight(s) above the core. -cam is taken as the camera position, so f
     * runs from the eye to the camera and d is the view direction. r is d crossed with world up
     * and u completes the frame, keeping the grid level and facing the camera.
     */
    static Basis basis(Vector3f cam, float s) {
        Vector3f e = new Vector3f(0, EnderSequence.eyeHeight(s), 0);
        Vector3f f = new Vector3f(cam).negate().sub(e).normalize();
        Vector3f d = new Vector3f(f).negate();
        Vector3f r = new Vector3f(d).cross(0, 1, 0);
        // Looking straight up or down makes d parallel to up, so the cross product vanishes; (1,
        // 0, 0) then serves as the right axis and normalize never divides by zero.
        if (r.lengthSquared() < 1e-6f) r.set(1, 0, 0);
        r.normalize();
        Vector3f u = new Vector3f(r).cross(d).normalize();
        return new Basis(e, r, u, f, EnderSequence.pixel(s));
    }

    /* Iris offset in pixels for the target direction, limit x+-12, y+-4 px. */
    private static final Vector3f TMP = new Vector3f();

    /**
     * Projects the unit direction from eye centre to target onto the eye's right and up axes and
     * scales it to pixels. A target 45 degrees to the right gives 0.707 * 18 = 12.7, clamped to
     * 12; one straight below gives -14, clamped to -4. Works through the shared TMP vector.
     */
    private static void irisToward(Basis b, Vector3f target, float[] out) {
        TMP.set(target).sub(b.e()).normalize();
        out[0] = Mth.clamp(TMP.dot(b.r()) * 18f, -12f, 12f);
        out[1] = Mth.clamp(TMP.dot(b.u()) * 14f, -4f, 4f);
    }

    // ---- main eye rendering --------------------------------------------------------------

    static void render(CoreFx.Frame f, PoseStack stack, MultiBufferSource buffers) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn without a loaded level.
        if (mc.level == null) return;
        ActivationEffects.Running run = f.run();
        float p = f.p(), s = f.s(), t = f.t();
        boolean large = run.size == CoreSize.LARGE;

        Matrix4f m = stack.last().pose();
        // cam reads the translation of the current pose; every basis and star lookup treats its
        // negation as the camera position in the core frame.
        Vector3f cam = new Vector3f(m.m30(), m.m31(), m.m32());
        // time and the star rotations are shared static state read later by pupilStar and star, so
        // they are set before any drawing.
        time = t;
        for (int i = 0; i < STAR_ROT.length; i++) STAR_ROT[i].rotationY(STAR_SPIN[i] * t).rotateX(STAR_TILT[i]);
        PoseStack.Pose pose = stack.last();
        Vec3 core = Vec3.atCenterOf(run.pos);
        Basis b = basis(cam, s);

        int k = EnderSequence.gaze(p);
        float jump = EnderSequence.saccade(p, k);
        // The previous gaze index is clamped at 0, so the first gaze blends with itself.
        EnderSequence.Gaze now = EnderSequence.GAZES[k], was = EnderSequence.GAZES[Math.max(0, k - 1)];
        Vector3f aim = new Vector3f(), aimWas = new Vector3f();
        float[] iris = new float[2], irisWas = new float[2];
        target(now, p, large, s, f.ground(), core, f.partialTick(), false, aim);
        target(was, p, large, s, f.ground(), core, f.partialTick(), false, aimWas);
        irisToward(b, aim, iris);
        irisToward(b, aimWas, irisWas);

        // The iris is blended from the previous to the current target by the saccade weight, given
        // a wobble of under half a pixel, and rounded to whole pixels so it snaps to cells. With
        // jump 0.5 between 0 and 12 the value is 6 plus at most 0.35, which rounds to 6.
        float ox = Math.round(Mth.lerp(jump, irisWas[0], iris[0]) + 0.35f * Mth.sin(t * 0.23f));
        float oy = Math.round(Mth.lerp(jump, irisWas[1], iris[1]) + 0.30f * Mth.sin(t * 0.31f + 1f));
        // Dome strength, ramped in around p 0.08 and out around p 0.88 by the Fx ramps.
        float domeAlpha = Fx.in(p, 0.08f, 0.10f) * Fx.out(p, 0.88f, 0.08f);

        VertexConsumer vc = buffers.getBuffer(FxRenderTypes.VOID);
        if (domeAlpha > 0.003f) {
            // The dome radius grows with scale but never drops below 28 blocks.
            float radius = Math.max(21f * s, 28f);
            // A dark base pass (layer -1) goes first, then star layers 0, 2 and 3 blend over it in
            // the same VOID buffer.
            dome(vc, pose, cam, radius, f.ground(), domeAlpha, -1);
            for (int layer : new int[]{0, 2, 3}) dome(vc, pose, cam, radius, f.ground(), domeAlpha, layer);
        }
        // The eye is only built once the seam has begun to open; the last argument is its overall
        // fade.
        if (EnderSequence.seam(p) > 0.003f) {
            eye(vc, pose, cam, b, t, s, ox, oy, EnderSequence.seam(p), EnderSequence.almond(p),
                    EnderSequence.lids(p), EnderSequence.pupil(p), EnderSequence.charge(p),
                    Fx.in(p, 0.10f, 0.01f) * Fx.out(p, 0.922f, 0.01f));
        }
        // Gaze and flashes use the same rounded iris offset, so the ray, beam and pupil flashes
        // start at the drawn pupil.
        gaze(buffers, stack, f, cam, b, now, was, jump, ox, oy, core, large);
        flashes(buffers, stack, f, b, ox, oy, large);
    }

    // ---- procedural pixel noise ----------------------------------------------------------
    private static int hash(int x, int y) {
        // Products overflow and wrap as Java ints, and the xor-shifts spread high bits downward.
        // The hash is deterministic, so a given (x, y) always gets the same value and cell
        // patterns hold still from frame to frame.
        int h = x * 374761393 + y * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        return h ^ (h >>> 16);
    }

    private static float hash01(int x, int y) {
        // Keeps the low 16 bits and divides by 65535, giving a value from 0 to 1 inclusive.
        return (hash(x, y) & 0xFFFF) / 65535f;
    }

    private static int mix(float t, int a, int b) {
        // Both colours are made opaque before blending and the alpha is masked off again, leaving
        // a plain RGB blend of a and b by t.
        return Fx.lerpArgb(t, 0xFF000000 | a, 0xFF000000 | b) & 0xFFFFFF;
    }

    /* The eye on its own at centre, opened by open and looking at look. */
    static void heartEye(MultiBufferSource buffers, PoseStack.Pose pose, Vector3f centre, float s, float open,
                         float t, Vector3f look, float glare) {
        // Below this openness nothing is drawn.
        if (open <= 0.003f) return;
        Matrix4f m = pose.pose();
        Vector3f cam = new Vector3f(m.m30(), m.m31(), m.m32());
        // The same shared-state setup as render, needed because this method can be called on its
        // own.
        time = t;
        for (int i = 0; i < STAR_ROT.length; i++) STAR_ROT[i].rotationY(STAR_SPIN[i] * t).rotateX(STAR_TILT[i]);
        // Builds the same camera-facing frame as basis(), but centred on the given point instead
        // of above the core.
        Vector3f f = new Vector3f(cam).negate().sub(centre).normalize();
        Vector3f d = new Vector3f(f).negate();
        Vector3f r = new Vector3f(d).cross(0, 1, 0);
        if (r.lengthSquared() < 1e-6f) r.set(1, 0, 0);
        r.normalize();
        Basis b = new Basis(new Vector3f(centre), r, new Vector3f(r).cross(d).normalize(), f, EnderSequence.pixel(s));
        float[] iris = new float[2];
        irisToward(b, look, iris);
        float ox = Math.round(iris[0] + 0.35f * Mth.sin(t * 0.23f));
        float oy = Math.round(iris[1] + 0.30f * Mth.sin(t * 0.31f + 1f));
        // One openness value drives all three stages on staggered ramps. At open 0.2 the seam is
        // 0.6, the almond 0.1 and the lids still 0; at open 0.5 the seam is full, the almond 0.7
        // and the lids 0.2.
        float seam = Fx.clamp01(open * 3f);
        float almond = Fx.clamp01(open * 2f - 0.3f);
        float lids = Fx.clamp01(open * 1.6f - 0.6f);
        // The blink input repeats every 140 ticks of t, so the lids close briefly on that cycle.
        lids *= 1f - EnderSequence.blink(t % 140f / 1000f, 0.07f);
        // More glare narrows the pupil width from 1.4 toward 0.6 and raises charge from 0.25 to 1.
        eye(buffers.getBuffer(FxRenderTypes.VOID), pose, cam, b, t, s, ox, oy,
                seam, almond, lids,
                Mth.lerp(glare, 1.4f, 0.6f), 0.25f + 0.75f * glare, Fx.clamp01(open * 4f));
    }

    /* A torn void rift at centre: the pupil's star field in a jagged opening, with a glowing edge. */
    static void rift(MultiBufferSource buffers, PoseStack.Pose pose, Vector3f centre, float s, float open, float t) {
        if (open <= 0.003f) return;
        Matrix4f m = pose.pose();
        Vector3f cam = new Vector3f(m.m30(), m.m31(), m.m32());
        time = t;
        for (int i = 0; i < STAR_ROT.length; i++) STAR_ROT[i].rotationY(STAR_SPIN[i] * t).rotateX(STAR_TILT[i]);
        Basis b = riftBasis(cam, centre, s);
        float seam = Fx.clamp01(open * 2.2f);
        float almond = Fx.clamp01(open * 1.6f - 0.25f);
        // The same 50 by 28 grid as eye(), twice NX by twice NY, with cell centres at half-pixel
        // offsets from the centre.
        int w = 50, h = 28;
        // flicker changes every 3 ticks, reseeding the small part of each column's edge jitter
        // while the larger part stays fixed per column.
        int flicker = (int) (t / 3f);
        int[] kind = new int[w * h];
        for (int i = 0; i < w; i++) {
            float x = i - NX + 0.5f;
            float shape = 1f - (x / EnderSequence.W) * (x / EnderSequence.W);
            // Columns beyond the seam's current width or outside the almond outline stay empty.
            if (Math.abs(x) > EnderSequence.W * seam || shape <= 0f) continue;
            // Each column reaches the almond height plus jitter of up to 1.6 fixed and 0.45
            // flickering pixels, scaled by almond and shape. The 0.55 floor keeps the two middle
            // cells (y 0.5 and -0.5) open in every kept column, so a barely opened rift is still
            // an unbroken line.
            float up = Math.max(0.55f, 10.400001f * almond * shape + ((hash01(i, 7) - 0.5f) * 3.2f + (hash01(i, flicker) - 0.5f) * 0.9f) * almond * shape);
            float dn = Math.max(0.55f, 10.400001f * almond * shape + ((hash01(i, 11) - 0.5f) * 3.2f + (hash01(i, flicker + 5) - 0.5f) * 0.9f) * almond * shape);
            for (int j = 0; j < h; j++) {
                float y = j - NY + 0.5f;
                if (y >= 0f ? y < up : -y < dn) kind[i + j * w] = PUPIL;
            }
        }
        // Three passes over the same cells: the void base behind the plane, star layers nudged
        // forward of it, then the edge at and just in front of the plane.
        VertexConsumer vc = buffers.getBuffer(FxRenderTypes.VOID);
        float back = -0.35f * s;
        float[] xyz = new float[12];
        float[] uv = new float[8];
        for (int i = 0; i < w; i++) for (int j = 0; j < h; j++) if (kind[i + j * w] == PUPIL) {
            corners(b, i, j, back, xyz);
            quad(vc, pose, xyz, Fx.argb(Math.min(1f, open * 3f), VOID_BASE));
        }
        for (int layer : PUPIL_LAYERS) {
            int argb = Fx.argb(Math.min(1f, open * 2f) * 0.8f, PUPIL_COLORS[layer]);
            for (int i = 0; i < w; i++) for (int j = 0; j < h; j++) {
                if (kind[i + j * w] != PUPIL) continue;
                corners(b, i, j, back + 0.006f * (layer + 1), xyz);
                // pupilStar fills the UVs of all four corners before the quad is emitted, so each
                // corner samples its own parallax position.
                for (int q = 0; q < 4; q++) pupilStar(cam, b, layer, s, xyz[q * 3], xyz[q * 3 + 1], xyz[q * 3 + 2], uv, q);
                for (int q = 0; q < 4; q++) Fx.tex(vc, pose, xyz[q * 3], xyz[q * 3 + 1], xyz[q * 3 + 2], argb, uv[q * 2], uv[q * 2 + 1]);
            }
        }
        // The edge starts near white while the rift is narrow and shifts to the pulsing
        // magenta-pink as the almond widens.
        float hot = 1f - almond;
        float pulse = 0.75f + 0.25f * Mth.sin(t * 0.4f);
        for (int i = 0; i < w; i++) for (int j = 0; j < h; j++) {
            // PUPIL cells next to empty space form the bright rim, and empty cells next to the
            // rift get a faint purple glow. Off-grid neighbours count as empty.
            if (kind[i + j * w] == PUPIL && near(kind, w, h, i, j, NONE)) {
                corners(b, i, j, 0f, xyz);
                quad(vc, pose, xyz, Fx.argb(Math.min(1f, open * 3f), mix(hot, mix(pulse, MAGENTA, PINK), WHITE)));
            } else if (kind[i + j * w] == NONE && near(kind, w, h, i, j, PUPIL)) {
                corners(b, i, j, 0.01f, xyz);
                quad(vc, pose, xyz, Fx.argb(Math.min(1f, open * 2f) * 0.45f * pulse, PURPLE));
            }
        }
    }

    /* Eye-plane basis at centre, facing the camera. */
    private static Basis riftBasis(Vector3f cam, Vector3f centre, float s) {
        // Same construction as basis(), centred on the given point, with the same (1, 0, 0)
        // fallback for a vertical view.
        Vector3f f = new Vector3f(cam).negate().sub(centre).normalize();
        Vector3f d = new Vector3f(f).negate();
        Vector3f r = new Vector3f(d).cross(0, 1, 0);
        if (r.lengthSquared() < 1e-6f) r.set(1, 0, 0);
        r.normalize();
        return new Basis(new Vector3f(centre), r, new Vector3f(r).cross(d).normalize(), f, EnderSequence.pixel(s));
    }

    /* One eye as a pixel grid: ball, star pupil and lids. seam/almond/lids are openness factors. */
    private static void eye(VertexConsumer vc, PoseStack.Pose pose, Vector3f cam, Basis b, float t, float s,
                            float ox, float oy, float seam, float almond, float lids, float pw, float charge, float fade) {
        // dilate maps pupil width from 2.6 up to DILATED onto 0 to 1. At 2.6 the pupil is a slit 9
        // pixels tall and pw wide; at DILATED its height equals its width.
        float dilate = Fx.clamp01((pw - 2.6f) / (EnderSequence.DILATED - 2.6f));
        float ph = Mth.lerp(dilate, 9.0f, pw); // tall slit at rest, round when dilated
        boolean round = dilate > 0.9f;

        int w = 50, h = 28; // grid cells across and down
        int[] kind = new int[w * h];
        int[] color = new int[w * h];
        for (int i = 0; i < w; i++) for (int j = 0; j < h; j++) {
            // Cell centres run from -24.5 to 24.5 across and from -13.5 to 13.5 down.
            float x = i - NX + 0.5f, y = j - NY + 0.5f;
            float shape = 1f - (x / EnderSequence.W) * (x / EnderSequence.W);
            // half is at least 0.6, so the two middle rows stay inside the outline even with the
            // almond shut; they become the closed lid line.
            float half = Math.max(0.6f, EnderSequence.H * almond * shape);
            if (Math.abs(x) > EnderSequence.W * seam || shape <= 0f || Math.abs(y) > half) continue;
            // open is how far the lids have parted at this column; the lower lid reaches 15
            // percent further toward the centre than the upper one.
            float open = lids * EnderSequence.H * almond * shape;
            boolean ball = y >= 0f ? y < open : -y < open * 0.85f;
            if (!ball) {
                kind[i + j * w] = LID;
                // ~4.5% of lid cells flicker as speckles, the rest is obsidian lit toward the opening
                float lit = Fx.clamp01(1f - (Math.abs(y) - open) / 4f);
                color[i + j * w] = hash01(i, j) > 0.955f
                        ? mix(0.5f + 0.5f * Mth.sin(t * 0.15f + i), 0x3A1050, 0x8A2CB8)
                        : mix(0.55f * lit, OBSIDIAN[hash(i, j) & 3], 0x4A2470);
                continue;
            }
            // dx and dy are measured from the iris centre, so everything below moves with the
            // gaze. ox and oy are whole numbers and cell centres are half-integers, so dx and dy
            // are half-integers and the glint box covers exactly 3 by 3 cells.
            float dx = x - ox, dy = y - oy;
            float rr = Mth.sqrt(dx * dx + dy * dy) / EnderSequence.IRIS;
            boolean glint = dx >= -4.5f && dx <= -2.5f && dy >= 2.5f && dy <= 4.5f;
            // The pupil is an ellipse of half-width pw + 0.1 and half-height ph; rim is an ellipse
            // one pixel larger on each axis, used for the dark ring.
            float ex = dx / (pw + 0.1f), ey = dy / ph;
            float rim = (dx / (pw + 1.1f)) * (dx / (pw + 1.1f)) + (dy / (ph + 1f)) * (dy / (ph + 1f));
            // Glint cells are never pupil, so the highlight stays visible over a dilated pupil.
            boolean pupil = !glint && ex * ex + ey * ey <= 1f;
            kind[i + j * w] = pupil ? PUPIL : BALL;
            // Pupil cells get no colour here; they are drawn later with VOID_BASE and the star
            // layers.
            if (pupil) continue;
            // A glint cell outside the iris falls through to the outer or ring colours instead of
            // white.
            if (glint && rr < 1f) {
                color[i + j * w] = 0xF4FFF8;
            } else if (rr > 1.06f) {
                float edge = Fx.clamp01((open - Math.abs(y)) / 3f);
                color[i + j * w] = mix(edge, 0x061814, hash01(i, j) < 0.07f ? 0x1E4A40 : 0x15463C);
            } else if (rr > 0.9f) { // glowing ring around the iris
                color[i + j * w] = mix(0.25f + 0.45f * charge + 0.15f * Mth.sin(t * 0.3f), MAGENTA, 0xFFFFFF);
            } else {
                // Three iris bands by radius, lightest at the centre.
                int base = rr < 0.4f ? 0x9CF5D0 : rr < 0.7f ? 0x4CC79C : 0x238068;
                // Flecks are hashed on the offset from the iris centre, not the grid cell, so they
                // travel with the iris.
                float fleck = hash01(Math.round(dx - 0.5f) + 101, Math.round(dy - 0.5f) + 57);
                if (fleck > 0.80f) base = 0x0F3D30;
                else if (fleck < 0.06f) base = 0xB8FFE0;
                // The rim test overrides any fleck or band, but only inside rr 0.9.
                if (rim <= 1f) base = 0x24083A; // dark ring around the pupil
                // Charge lightens every inner iris cell toward near-white, by up to 55 percent.
                color[i + j * w] = mix(0.55f * charge, base, 0xE8FFF4);
            }
        }

        // Ball and pupil quads sit 0.35 * s blocks behind the eye plane, so the lids at depth 0
        // cover their edges.
        float back = -0.35f * s;
        float[] xyz = new float[12];
        float[] uv = new float[8];
        for (int i = 0; i < w; i++) for (int j = 0; j < h; j++) {
            int c = kind[i + j * w];
            if (c != BALL && c != PUPIL) continue;
            corners(b, i, j, back, xyz);
            quad(vc, pose, xyz, Fx.argb(fade, c == PUPIL ? VOID_BASE : color[i + j * w]));
        }
        // star layers behind the pupil, fainter once the pupil is round
        for (int layer : PUPIL_LAYERS) {
            int argb = Fx.argb(fade * (round ? 0.55f : 0.85f), PUPIL_COLORS[layer]);
            for (int i = 0; i < w; i++) for (int j = 0; j < h; j++) {
                if (kind[i + j * w] != PUPIL) continue;
                // Each layer sits 0.006 blocks further forward than the one before, so no two
                // layers share a depth with each other or with the void base.
                corners(b, i, j, back + 0.006f * (layer + 1), xyz);
                for (int q = 0; q < 4; q++) pupilStar(cam, b, layer, s, xyz[q * 3], xyz[q * 3 + 1], xyz[q * 3 + 2], uv, q);
                for (int q = 0; q < 4; q++) Fx.tex(vc, pose, xyz[q * 3], xyz[q * 3 + 1], xyz[q * 3 + 2], argb, uv[q * 2], uv[q * 2 + 1]);
            }
        }

        // lash pulses between 0.5 and 1.0.
        float lash = 0.75f + 0.25f * Mth.sin(t * 0.4f);
        for (int i = 0; i < w; i++) for (int j = 0; j < h; j++) {
            int c = kind[i + j * w];
            if (c != LID) continue;
            float y = j - NY + 0.5f;
            int rgb = color[i + j * w];
            // Lid cells touching the ball or pupil take the glowing lash colour; this test comes
            // first, so it beats the closed-lid line and the outline.
            if (near(kind, w, h, i, j, BALL) || near(kind, w, h, i, j, PUPIL)) {
                rgb = mix(lash, PURPLE, MAGENTA);
            } else if (lids < 0.02f && Math.abs(y) < 1) {
                rgb = mix(lash * 0.8f, PURPLE, PINK); // glowing line of the closed lids
            } else if (near(kind, w, h, i, j, NONE)) {
                rgb = almond < 0.5f ? mix(1f - almond * 2f, PURPLE, WHITE) : PURPLE; // outer outline
            }
            // Lids are drawn at depth 0, in front of the ball and pupil.
            corners(b, i, j, 0f, xyz);
            quad(vc, pose, xyz, Fx.argb(fade, rgb));
        }
    }

    /**
     * True when any of the four edge neighbours has the wanted kind; diagonals are ignored.
     */
    private static boolean near(int[] kind, int w, int h, int i, int j, int want) {
        return at(kind, w, h, i - 1, j) == want || at(kind, w, h, i + 1, j) == want
                || at(kind, w, h, i, j - 1) == want || at(kind, w, h, i, j + 1) == want;
    }

    private static int at(int[] kind, int w, int h, int i, int j) {
        // Off-grid cells read as NONE, so border cells count as touching empty space.
        return i < 0 || j < 0 || i >= w || j >= h ? NONE : kind[i + j * w];
    }

    /* The four world-space corners of grid cell (i, j) at the given depth. */
    private static void corners(Basis b, int i, int j, float depth, float[] xyz) {
        // Corners run (0,0), (1,0), (1,1), (0,1) around the cell, one winding for every quad. Cell
        // i spans grid x from i - NX to i - NX + 1, so i 0 starts at -25 and i 49 ends at 25.
        // Writes through the shared TMP vector.
        for (int q = 0; q < 4; q++) {
            b.at(i - NX + (q == 1 || q == 2 ? 1 : 0), j - NY + (q >= 2 ? 1 : 0), depth, TMP);
            xyz[q * 3] = TMP.x;
            xyz[q * 3 + 1] = TMP.y;
            xyz[q * 3 + 2] = TMP.z;
        }
    }

    private static void quad(VertexConsumer vc, PoseStack.Pose pose, float[] xyz, int argb) {
        // All four corners sample the same SOLID texel, so the quad is a flat colour given by
        // argb.
        for (int q = 0; q < 4; q++) Fx.tex(vc, pose, xyz[q * 3], xyz[q * 3 + 1], xyz[q * 3 + 2],
                argb, SOLID, SOLID);
    }

    /**
     * Set by render, heartEye and rift before drawing; pupilStar reads it for the layer spin.
     */
    private static float time;

    /* Star UV for one pupil corner: the view ray is carried to the layer's depth behind the eye and
       projected onto the eye plane, then turned and tiled per layer. */
    private static void pupilStar(Vector3f cam, Basis b, int layer, float s, float x, float y, float z,
                                  float[] uv, int k) {
        // TMP becomes the unit view direction from the camera (-cam) to this corner.
        TMP.set(cam.x + x, cam.y + y, cam.z + z).normalize();
        float depth = PUPIL_DEPTH[layer] * s;
        float tile = (4.5f + 0.9f * layer) * s;
        // -TMP·f is the cosine between the view ray and the eye's inward axis, and dividing by it
        // carries the ray to the plane depth blocks behind. The 0.15 floor caps reach at about 6.7
        // times depth at grazing angles. Looking straight in, reach equals depth: 0.6 blocks for
        // layer 0 at scale 1.
        float reach = depth / Math.max(0.15f, -TMP.dot(b.f()));
        // The hit point is taken relative to the eye centre and projected onto r and u, so deeper
        // layers shift more as the camera moves.
        float hx = x + TMP.x * reach - b.e().x, hy = y + TMP.y * reach - b.e().y, hz = z + TMP.z * reach - b.e().z;
        float px = hx * b.r().x + hy * b.r().y + hz * b.r().z;
        float py = hx * b.u().x + hy * b.u().y + hz * b.u().z;
        // Each layer has a fixed turn from its tilt plus a slow spin from time, and its tile size
        // grows by 0.9 * s per layer.
        float angle = STAR_TILT[layer] * 7f + STAR_SPIN[layer] * time * 2f;
        float cos = Mth.cos(angle), sin = Mth.sin(angle);
        uv[k * 2] = (cos * px - sin * py) / tile;
        uv[k * 2 + 1] = (sin * px + cos * py) / tile;
    }

    /* Star UV of the view direction to a point, mapped by longitude and latitude on the layer's
       rotating sphere. */
    private static void star(Vector3f cam, int layer, float tiles, float x, float y, float z,
                             float[] uv, int k) {
        TMP.set(cam.x + x, cam.y + y, cam.z + z).normalize();
        // The layer rotation, a Y spin then an X tilt set each frame, turns the sphere under the
        // fixed view direction.
        STAR_ROT[layer].transform(TMP);
        // Longitude spans -0.5 to 0.5 times tiles and latitude 0 to 0.5 times tiles, so the sphere
        // tiles half as often vertically. The clamp keeps asin valid when rounding pushes y past
        // ±1.
        uv[k * 2] = (float) Math.atan2(TMP.z, TMP.x) / (2f * Mth.PI) * tiles;
        uv[k * 2 + 1] = ((float) Math.asin(Mth.clamp(TMP.y, -1f, 1f)) / Mth.PI + 0.5f) * tiles * 0.5f;
    }

    /* A half-sphere over the core: a dark base pass (layer < 0) or one star layer, faded in at the
       horizon. */
    private static void dome(VertexConsumer vc, PoseStack.Pose pose, Vector3f cam, float radius, float ground,
                             float strength, int layer) {
        // 12 rows from horizon to zenith and 40 columns around. The dome is centred on the core in
        // x and z and starts 0.2 blocks below the ground.
        int rows = 12, cols = 40;
        float y0 = ground - 0.2f;
        float[] xyz = new float[12];
        float[] alpha = new float[4];
        float[] uv = new float[8];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                for (int k = 0; k < 4; k++) {
                    // Corners follow the winding of corners(): k 1 and 2 step a column, k 2 and 3
                    // step a row.
                    int dr = k >= 2 ? 1 : 0, dc = k == 1 || k == 2 ? 1 : 0;
                    float lat = Mth.HALF_PI * (r + dr) / rows, lon = Mth.TWO_PI * (c + dc) / cols;
                    xyz[k * 3] = Mth.cos(lat) * Mth.cos(lon) * radius;
                    xyz[k * 3 + 1] = y0 + Mth.sin(lat) * radius;
                    xyz[k * 3 + 2] = Mth.cos(lat) * Mth.sin(lon) * radius;
                    // The fade is complete at 0.10 rad, inside the first row, whose top lies at
                    // π/24 ≈ 0.131 rad.
                    float horizon = Fx.ease(lat / 0.10f);
                    // The base pass is darkest near the horizon, 0.82 times strength at latitude 0
                    // and 0.55 at the top; star layers use a flat 0.38.
                    alpha[k] = strength * horizon * (layer < 0 ? 0.55f + 0.27f * (1f - Mth.sin(lat)) : 0.38f);
                }
                // Quads with almost no alpha at any corner are skipped.
                if (alpha[0] + alpha[1] + alpha[2] + alpha[3] <= 0.004f) continue;
                if (layer < 0) {
                    for (int k = 0; k < 4; k++) {
                        Fx.tex(vc, pose, xyz[k * 3], xyz[k * 3 + 1], xyz[k * 3 + 2],
                                Fx.argb(alpha[k], 0x05020B), SOLID, SOLID);
                    }
                    continue;
                }
                // Layer 0 tiles 9 * 1.6 = 14.4 times. atan2 jumps a full wrap at the seam, so
                // corners at U 7.1 and -7.1 would smear the texture across the quad; the loop
                // below turns -7.1 into 7.3.
                float tiles = STAR_TILES[layer] * 1.6f;
                for (int k = 0; k < 4; k++) star(cam, layer, tiles, xyz[k * 3], xyz[k * 3 + 1], xyz[k * 3 + 2], uv, k);
                // keep the quad's U values within half a wrap of its first corner
                for (int k = 1; k < 4; k++) {
                    while (uv[k * 2] - uv[0] > tiles / 2f) uv[k * 2] -= tiles;
                    while (uv[k * 2] - uv[0] < -tiles / 2f) uv[k * 2] += tiles;
                }
                for (int k = 0; k < 4; k++) {
                    Fx.tex(vc, pose, xyz[k * 3], xyz[k * 3 + 1], xyz[k * 3 + 2],
                            Fx.argb(alpha[k], STAR_COLORS[layer]), uv[k * 2], uv[k * 2 + 1]);
                }
            }
        }
    }

    // ---- gaze ray and spot, then the beam into the core ----------------------------------

    private static void gaze(MultiBufferSource buffers, PoseStack stack, CoreFx.Frame f, Vector3f cam, Basis b,
                             EnderSequence.Gaze now, EnderSequence.Gaze was, float jump,
                             float ox, float oy, Vec3 core, boolean large) {
        float p = f.p(), s = f.s(), t = f.t();
        // the ray and spot show only while the lids are open and the eye is searching
        float open = Fx.clamp01((EnderSequence.lids(p) - 0.2f) / 0.3f);
        // searching is false from gaze 7's time until gaze 8's and from CLOSE onward; open ramps
        // from lids 0.2 to full at lids 0.5.
        boolean searching = p < EnderSequence.GAZES[7].at() || p >= EnderSequence.GAZES[8].at() && p < EnderSequence.CLOSE;
        float alpha = searching ? open : 0f;
        // The ray and beam start at the drawn pupil centre on the eye plane.
        Vector3f eye = b.at(ox, oy, 0f, new Vector3f());

        Vector3f spot = new Vector3f(), spotWas = new Vector3f();
        // The spot takes feet positions for a player target and is blended in place from the
        // previous target by the saccade weight, so it slides with the iris.
        target(now, p, large, s, f.ground(), core, f.partialTick(), true, spot);
        target(was, p, large, s, f.ground(), core, f.partialTick(), true, spotWas);
        spotWas.lerp(spot, jump, spot);
        PoseStack.Pose pose = stack.last();
        if (alpha > 0.003f) {
            // the ray: a ribbon from the eye to the spot, facing the camera and widening toward the spot
            VertexConsumer vc = buffers.getBuffer(FxRenderTypes.GLOW);
            Vector3f along = new Vector3f(spot).sub(eye);
            Vector3f toCam = new Vector3f(cam).negate().sub(eye);
            // side is perpendicular to both the ray and the view line, so the ribbon faces the
            // camera; when the two are parallel side has no length and the ribbon is skipped.
            Vector3f side = along.cross(toCam);
            if (side.lengthSquared() > 1e-6f) {
                side.normalize();
                // The ribbon is 0.5 * s wide at the eye and 2.6 * s at the spot, fading from 20 to
                // 7 percent of alpha along its length.
                float w0 = 0.25f * s, w1 = 1.3f * s;
                int c0 = Fx.argb(alpha * 0.20f, GREEN), c1 = Fx.argb(alpha * 0.07f, GREEN);
                Fx.col(vc, pose, eye.x - side.x * w0, eye.y - side.y * w0, eye.z - side.z * w0, c0);
                Fx.col(vc, pose, eye.x + side.x * w0, eye.y + side.y * w0, eye.z + side.z * w0, c0);
                Fx.col(vc, pose, spot.x + side.x * w1, spot.y + side.y * w1, spot.z + side.z * w1, c1);
                Fx.col(vc, pose, spot.x - side.x * w1, spot.y - side.y * w1, spot.z - side.z * w1, c1);
            }

            // the spot: a billboard on the core, otherwise two turning flat halos on the ground
            vc = buffers.getBuffer(FxRenderTypes.glow(HALO));
            stack.pushPose();
            // The spot is lifted 0.06 blocks so it sits just above the surface.
            stack.translate(spot.x, spot.y + 0.06f, spot.z);
            if (now.look() == EnderSequence.Look.CORE) {
                Fx.billboard(stack, vc, 2.2f * s, 0f, Fx.argb(alpha * 0.45f, GREEN));
            } else {
                // The two flat halos turn in opposite directions at different rates, and the inner
                // one breathes in size.
                Fx.flat(vc, stack.last(), (1.8f + 0.2f * Mth.sin(t * 0.5f)) * s, 0f, t * 0.020f, Fx.argb(alpha * 0.60f, GREEN));
                Fx.flat(vc, stack.last(), 3.0f * s, 0f, -t * 0.010f, Fx.argb(alpha * 0.30f, MAGENTA));
            }
            stack.popPose();
        }

        // a thin charge thread before the burst, the full beam after it, from the pupil to the core's eye
        float since = f.sinceBurst();
        float coreEye = coreEye(p, large);
        // since is negative before the burst. Afterwards the beam eases in over 3 ticks, is faded
        // out by the p ramp at 0.64 and flickers by ±8 percent.
        float beam = since >= 0f ? Fx.ease(since / 3f) * Fx.out(p, 0.64f, 0.04f)
                * (0.92f + 0.08f * Mth.sin(t * 0.7f)) : 0f;
        // The thread follows charge only until the burst.
        float thread = EnderSequence.charge(p) * (since < 0 ? 1 : 0);
        if (beam > 0.003f || thread > 0.003f) {
            VertexConsumer vc = buffers.getBuffer(FxRenderTypes.glow(BeaconRenderer.BEAM_LOCATION));
            // The thread thickens with charge from 0.05 * s to 0.15 * s; the full beam uses 0.34 *
            // s.
            float r = beam > 0 ? 0.34f * s : 0.05f * s * (1f + 2f * thread);
            float alpha2 = Math.max(beam, thread * 0.8f);
            // The tube runs from the pupil to the core's eye height above the core centre, white
            // at the pupil end and pink at the core end, its texture scrolling with time.
            beam(vc, pose, eye.x, eye.y, eye.z, 0f, coreEye, 0f, r, t * 0.05f, 0.25f,
                    Fx.argb(alpha2, WHITE), Fx.argb(alpha2 * 0.85f, PINK));
            if (beam > 0.003f) {
                // wider outer shell around the beam
                vc = buffers.getBuffer(FxRenderTypes.glow(SHELL));
                // The shell is almost three times the beam radius and scrolls the other way.
                beam(vc, pose, eye.x, eye.y, eye.z, 0f, coreEye, 0f, 0.95f * s,
                        -t * 0.03f, 0.12f, Fx.argb(beam * 0.45f, MAGENTA), Fx.argb(beam * 0.30f, MAGENTA));
            }
        }
    }

    /* An open eight-sided tube (no caps) between two points, coloured from one end to the other. */
    private static void beam(VertexConsumer vc, PoseStack.Pose pose, float x0, float y0, float z0,
                             float x1, float y1, float z1, float radius, float v0, float vPerBlock, int from, int to) {
        Vector3f dir = new Vector3f(x1 - x0, y1 - y0, z1 - z0);
        float len = dir.length();
        // Endpoints closer than 1e-3 blocks give no direction, so nothing is drawn.
        if (len < 1e-3f) return;
        dir.div(len);
        // The side axis is dir crossed with world up, or with x when the tube is near vertical
        // (|dir.y| >= 0.9), so the cross product cannot collapse; perp completes the ring plane.
        Vector3f axis = new Vector3f(dir).cross(Math.abs(dir.y) < 0.9f ? 0 : 1, Math.abs(dir.y) < 0.9f ? 1 : 0, 0).normalize();
        Vector3f perp = new Vector3f(dir).cross(axis).normalize();
        int sides = 8;
        for (int i = 0; i < sides; i++) {
            float a0 = Mth.TWO_PI * i / sides, a1 = Mth.TWO_PI * (i + 1) / sides;
            float ox0 = (Mth.cos(a0) * axis.x + Mth.sin(a0) * perp.x) * radius;
            float oy0 = (Mth.cos(a0) * axis.y + Mth.sin(a0) * perp.y) * radius;
            float oz0 = (Mth.cos(a0) * axis.z + Mth.sin(a0) * perp.z) * radius;
            float ox1 = (Mth.cos(a1) * axis.x + Mth.sin(a1) * perp.x) * radius;
            float oy1 = (Mth.cos(a1) * axis.y + Mth.sin(a1) * perp.y) * radius;
            float oz1 = (Mth.cos(a1) * axis.z + Mth.sin(a1) * perp.z) * radius;
            // U wraps once around the eight sides, and V advances vPerBlock per block from v0, so
            // texture density is the same at any length.
            float u0B = (float) i / sides, u1B = (float) (i + 1) / sides;
            float vb = v0, ve = v0 + len * vPerBlock;
            Fx.tex(vc, pose, x0 + ox0, y0 + oy0, z0 + oz0, from, u0B, vb);
            Fx.tex(vc, pose, x0 + ox1, y0 + oy1, z0 + oz1, from, u1B, vb);
            Fx.tex(vc, pose, x1 + ox1, y1 + oy1, z1 + oz1, to, u1B, ve);
            Fx.tex(vc, pose, x1 + ox0, y1 + oy0, z1 + oz0, to, u0B, ve);
        }
    }

    // ---- flashes: seam tear, aura, charge glow, burst, gaze lock, shock rings --------------

    private static void flashes(MultiBufferSource buffers, PoseStack stack, CoreFx.Frame f, Basis b,
                                float ox, float oy, boolean large) {
        float p = f.p(), t = f.t(), s = f.s(), since = f.sinceBurst();
        float seam = EnderSequence.seam(p), almond = EnderSequence.almond(p), charge = EnderSequence.charge(p);
        float px = b.px(), hover = EnderSequence.hoverBlocks(p, large);
        Vector3f e = b.e();
        Vector3f pupil = b.at(ox, oy, 0f, new Vector3f());
        VertexConsumer vc = buffers.getBuffer(FxRenderTypes.glow(HALO));

        // seam tear: five halos along the seam before the almond opens
        float tear = seam * (1f - almond) * Fx.out(p, 0.905f, 0.03f);
        if (tear > 0.003f) {
            for (int k = -2; k <= 2; k++) {
                // Spacing is 9 pixels times seam, so the halos close in as the seam narrows. Sizes
                // drop to 75 and 50 percent away from the centre, and only the centre halo is
                // white.
                float d = k * 9 * px * seam;
                halo(stack, vc, e.x + b.r().x * d, e.y + b.r().y * d, e.z + b.r().z * d,
                        3.2f * s * (1f - 0.25f * Math.abs(k)), 0.55f * tear, k == 0 ? WHITE : PINK);
            }
        }
        // aura behind the opened eye
        float aura = almond * Fx.out(p, 0.905f, 0.03f);
        if (aura > 0.003f) {
            // The aura spans 1.6 times the eye's half-width and pulses gently.
            halo(stack, vc, e.x, e.y, e.z, EnderSequence.W * px * 1.6f, (0.22f + 0.10f * Mth.sin(t * 0.2f)) * aura, MAGENTA);
        }
        // glow on the pupil while charging
        if (charge > 0.003f) {
            halo(stack, vc, pupil.x, pupil.y, pupil.z, (2.5f + 2.0f * charge) * s, 0.6f * charge, PINK);
        }
        // burst: expanding flash on the pupil and on the core
        if (since >= 0f && since < 16f) {
            // The burst lasts 16 ticks: k runs from 0 to 1 and the pupil halo grows from 4 * s to
            // 14 * s, white for the first 3 ticks. A second halo grows on the core at hover
            // height.
            float k = since / 16f;
            halo(stack, vc, pupil.x, pupil.y, pupil.z, (4.0f + 10.0f * Fx.easeOut(k)) * s, (1f - k) * 0.9f,
                    since < 3f ? WHITE : PINK);
            halo(stack, vc, 0f, hover, 0f, (3.0f + 6.0f * k) * s, (1f - k) * 0.85f, WHITE);
        }
        // flash on the pupil when the gaze locks
        float lock = (t - tickAt(EnderSequence.LOCK, f.run().ticks)) / 10f;
        if (lock >= 0f && lock < 1f) {
            halo(stack, vc, pupil.x, pupil.y, pupil.z, 3.0f * s * (1f + lock), (1f - lock) * 0.8f, GREEN);
        }

        // after the burst: a ring in the eye plane and a shock front on the ground
        VertexConsumer glow = buffers.getBuffer(FxRenderTypes.GLOW);
        PoseStack.Pose pose = stack.last();
        // The ring and ground shock front last 18 ticks. The ring radius eases from 0.7 to 3.3
        // times the eye half-width.
        if (since >= 0f && since < 18f) {
            float k = since / 18f;
            ring(glow, pose, b, EnderSequence.W * px * (0.7f + 2.6f * Fx.easeOut(k)), 0.9f * s, Fx.argb((1f - k) * 0.8f, PINK));
            Fx.shockFront(glow, pose, 96, 26f * s * Fx.easeOut(k), 0.9f * s, f.ground() + 0.06f, 0f, Fx.argb((1f - k) * 0.7f, PINK));
        }
    }

    /* A glowing ring in the eye plane around the eye centre. */
    private static void ring(VertexConsumer vc, PoseStack.Pose pose, Basis b, float radius, float width, int argb) {
        // clear keeps the RGB at zero alpha, and the two bands per segment blend from it to argb
        // and back.
        int segments = 64, clear = argb & 0xFFFFFF;
        float[] rad = {radius - width, radius, radius + width * 0.4f}; // fades out over width inward, 0.4 width outward
        int[] col = {clear, argb, clear};
        Vector3f e = b.e(), r = b.r(), u = b.u();
        // 64 segments lie in the plane of r and u around the eye centre, so the ring faces the
        // camera like the eye.
        for (int i = 0; i < segments; i++) {
            float a0 = Mth.TWO_PI * i / segments, a1 = Mth.TWO_PI * (i + 1) / segments;
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0), c1 = Mth.cos(a1), s1 = Mth.sin(a1);
            for (int band = 0; band < 2; band++) {
                float ra = rad[band], rb = rad[band + 1];
                Fx.col(vc, pose, e.x + (r.x * c0 + u.x * s0) * ra, e.y + (r.y * c0 + u.y * s0) * ra, e.z + (r.z * c0 + u.z * s0) * ra, col[band]);
                Fx.col(vc, pose, e.x + (r.x * c1 + u.x * s1) * ra, e.y + (r.y * c1 + u.y * s1) * ra, e.z + (r.z * c1 + u.z * s1) * ra, col[band]);
                Fx.col(vc, pose, e.x + (r.x * c1 + u.x * s1) * rb, e.y + (r.y * c1 + u.y * s1) * rb, e.z + (r.z * c1 + u.z * s1) * rb, col[band + 1]);
                Fx.col(vc, pose, e.x + (r.x * c0 + u.x * s0) * rb, e.y + (r.y * c0 + u.y * s0) * rb, e.z + (r.z * c0 + u.z * s0) * rb, col[band + 1]);
            }
        }
    }

    private static void halo(PoseStack stack, VertexConsumer vc, float x, float y, float z,
                             float size, float alpha, int rgb) {
        // Near-invisible or zero-size halos are skipped.
        if (alpha <= 0.003f || size <= 0) return;
        // The push and pop leave the caller's pose unchanged after the translate.
        stack.pushPose();
        stack.translate(x, y, z);
        Fx.billboard(stack, vc, size, 0f, Fx.argb(alpha, rgb));
        stack.popPose();
    }
}
