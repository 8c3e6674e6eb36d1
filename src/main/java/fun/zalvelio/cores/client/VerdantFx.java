/*
 * Draws one frame of the verdant activation from the run's tick count. It turns time into the
 * normalised values q and b that VerdantBloomShape expects, and lays the root and meadow bed
 * through VerdantMeadow. Once the bloom's alpha envelope is visible, it draws the stem with its
 * leaves, the twelve petals sorted far to near, and a glow pass of threads, filaments, ground
 * rings, rays and halos. Shape points are in unscaled units and are multiplied by the frame scale
 * s before drawing. Solid geometry goes to the VOID buffer and light to the GLOW and halo buffers.
 */
package fun.zalvelio.cores.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fun.zalvelio.cores.ActivationClock;
import fun.zalvelio.cores.ActivationStyle;
import fun.zalvelio.cores.ZalveLioCores;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/*
 * Renders the verdant activation: the roots and meadow bed from VerdantMeadow,
 * then the stem, the petals of VerdantBloomShape and the light around the heart.
 */
final class VerdantFx {

    /**
     * Texture for every billboard drawn through halo(): the heart halos, filament tips, sap motes
     * and burst flares.
     */
    private static final ResourceLocation HALO =
            ZalveLioCores.id("textures/effect/halo.png");

    /**
     * Every solid vertex uses this same u and v, so stem, leaf and petal quads differ only by
     * their vertex colours.
     */
    private static final float SOLID = 1f / 256f;

    /** The petal bands, dark green at the base up to pale green at the tip. */
    private static final int[] BANDS = {
            0x0B4A2C, 0x12663B, 0x1B8A4D, 0x23A85B, 0x35CF75, 0x6FE09A, 0xB8F5CF
    };
    /**
     * MID colours the petal edge threads, the wide halo and the second ground ring. LIGHT tints
     * the centre columns and the midline threads. WHITE is the glow tint and the filament tip
     * colour.
     */
    private static final int MID = 0x35CF75;
    private static final int LIGHT = 0xA4F5B6;
    private static final int WHITE = 0xE5FFE9;
    /** The stem, two tones of one dark green. */
    private static final int STEM = 0x0F5A33;
    /**
     * Used on sides 0 to 2 of each hexagonal stem segment, with STEM on sides 3 to 5, so one half
     * of the tube reads as lit.
     */
    private static final int STEM_LIT = 0x1E8A4E;

    private VerdantFx() {
    }

    static void render(CoreFx.Frame f, PoseStack stack, MultiBufferSource buffers) {
        Minecraft mc = Minecraft.getInstance();
        // Without a level, nothing is drawn at all, not even the root bed.
        if (mc.level == null) {
            return;
        }
        ActivationEffects.Running run = f.run();
        float s = f.s();
        float t = f.t();
        // Held as a float so that t / total is a float division; for example, t = 50 of 200 ticks
        // gives q = 0.25.
        float total = run.ticks;
        float q = t / total;
        // The burst tick on the same 0–1 scale as q, so the phase functions can place their ramps
        // relative to it.
        float b = ActivationClock.burstTick(run.ticks) / total;

        Matrix4f m = stack.last().pose();
        // Only the translation column of the pose is read, giving where the effect's origin sits
        // in view space; petals() adds scaled petal offsets to it to rank petals by distance from
        // the viewer.
        Vector3f cam = new Vector3f(m.m30(), m.m31(), m.m32());
        PoseStack.Pose pose = stack.last();

        // ---- the roots and the meadow bed ----
        VerdantMeadow.Field field = VerdantMeadow.of(run, mc.level, b);
        // Ticks since the burst, negative before it; this drives the meadow front, the ground
        // rings, the rays and the flares.
        float since = t - ActivationClock.burstTick(run.ticks);
        // The meadow front stays at -1 until the burst, then eases out to the field radius over 34
        // ticks.
        float front = since < 0.0f ? -1.0f
                : field.radius() * Fx.easeOut(since / 34.0f);
        VertexConsumer gl = buffers.getBuffer(FxRenderTypes.GLOW);
        // The roots use the additive glow buffer, with a visibility that eases in by q = 0.26 and
        // out over q = 0.84 to 0.96.
        VerdantMeadow.roots(gl, pose, field, VerdantBloomShape.roots(q), t);

        // ---- the plants: dimmed by up to a quarter while the bloom runs, and
        // darkened with the sky ----
        float graze = 1.0f - 0.25f * Fx.in(q, 0.10f, 0.20f)
                * Fx.out(q, 0.85f, 0.10f);
        // The plants receive the spreading front, the sky darkening at this partial tick, and the
        // graze factor, which dims them by up to 25% while the bloom is up.
        VerdantMeadow.plants(buffers.getBuffer(FxRenderTypes.PLANTS), pose, field,
                q, front, mc.level.getSkyDarken(f.partialTick()),
                graze);

        float alpha = VerdantBloomShape.alpha(q);
        // Everything below is skipped while the bloom is invisible, which is roughly for q below
        // 0.12 or above 0.99.
        if (alpha <= 0.003f) {
            return;
        }

        // Height where the stem starts, taken from the beam base for this core's size.
        float eye = CoreAim.beamBase(ActivationStyle.VERDANT, f.core().size(), f.p());
        // Rise runs from 0 at q = 0.13 to 1 shortly before the burst, and sets how far the stem,
        // leaves and sap motes reach.
        float rise = VerdantBloomShape.ascent(q, b);
        VertexConsumer vc = buffers.getBuffer(FxRenderTypes.VOID);

        // ---- the stem ----
        stem(vc, pose, cam, s, eye, rise, alpha);

        // ---- the petals ----
        petals(vc, pose, cam, s, q, b, t, alpha);

        // ---- the heart, glow and threads ----
        light(buffers, stack, f, s, q, b, t, since, eye, rise, alpha, field);
    }

    /**
     * Converts a shape point from unscaled units into drawing units by multiplying each coordinate
     * by s.
     */
    private static VerdantBloomShape.Point scaled(VerdantBloomShape.Point p, float s) {
        return new VerdantBloomShape.Point(p.x() * s, p.y() * s, p.z() * s);
    }

    // ===== the stem: hexagonal tube segments along the carrier, with leaves =====

    private static void stem(VertexConsumer vc, PoseStack.Pose pose, Vector3f cam,
            float s, float eye, float rise, float alpha) {
        // Nothing of the stem exists before the heart starts rising.
        if (rise <= 0.002f) {
            return;
        }
        // The 32 segments sample the carrier curve up to the current rise, so the stem's tip
        // always ends at centre(q, b). The first segment starts at the beam base rather than at
        // carrier(0).
        int n = 32;
        VerdantBloomShape.Point prev = new VerdantBloomShape.Point(0.0f, eye, 0.0f);
        for (int k = 1; k <= n; k++) {
            float p = rise * k / n;
            VerdantBloomShape.Point pt = scaled(VerdantBloomShape.carrier(p), s);
            // The radius tapers linearly from tip to base; for example, segment 16 of 32 gets
            // (0.11 − 0.02) · s = 0.09 · s.
            float r = (0.11f - 0.04f * k / n) * s;     // 0.11 → 0.07
            tube(vc, pose, cam, prev, pt, r, alpha);
            prev = pt;
        }

        // leaves along the stem, each growing in once the rise passes it
        final float[] LEAVES = { 0.28f, 0.48f, 0.68f, 0.84f };
        // A leaf at stem position L grows in while the rise goes from L to L + 0.12. For example,
        // the 0.28 leaf at rise 0.34 has ease(0.5) = 0.5 of its full size.
        for (int i = 0; i < LEAVES.length; i++) {
            float size = Fx.ease((rise - LEAVES[i]) / 0.12f);
            if (size <= 0.01f) {
                continue;
            }
            // The base is scaled for the azimuth computation, then divided back by s because
            // leaf() works in unscaled units; its result is scaled again.
            VerdantBloomShape.Point base = scaled(VerdantBloomShape.carrier(LEAVES[i]), s);
            // The leaf points along the base's own azimuth around the vertical axis, turned by
            // ±0.6 rad so that successive leaves lean to alternate sides.
            float out = (float) Math.atan2(base.z(), base.x()) + (i % 2 == 0 ? 0.6f : -0.6f);
            // Leaves use the darkest band start (lighter = 0) and no glow tint.
            blade(vc, pose, 0, s, alpha, (u, v) -> scaled(VerdantBloomShape.leaf(
                    new VerdantBloomShape.Point(base.x() / s, base.y() / s, base.z() / s),
                    out, size, u, v), s), 0.0f);
        }
    }

    /** One hexagonal tube segment between two points, one side lit and one
     *  side dark. */
    private static void tube(VertexConsumer vc, PoseStack.Pose pose, Vector3f cam,
            VerdantBloomShape.Point a, VerdantBloomShape.Point b, float radius, float alpha) {
        Vector3f dir = new Vector3f(b.x() - a.x(), b.y() - a.y(), b.z() - a.z());
        // A zero-length segment has no direction to build a cross-section from, so it is skipped.
        if (dir.lengthSquared() < 1.0e-8f) {
            return;
        }
        dir.normalize();
        // The cross-section frame is built by crossing the direction with world up, or with the x
        // axis when the direction is nearly vertical (|y| ≥ 0.9), so the cross product never
        // collapses to near zero.
        Vector3f e1 = new Vector3f(dir).cross(Math.abs(dir.y) < 0.9f ? 0f : 1f,
                Math.abs(dir.y) < 0.9f ? 1f : 0f, 0f).normalize();
        // e2 completes a perpendicular pair with e1, and the six corner offsets are radius · (cos
        // a · e1 + sin a · e2).
        Vector3f e2 = new Vector3f(dir).cross(e1).normalize();
        for (int i = 0; i < 6; i++) {
            float a0 = Mth.TWO_PI * i / 6.0f;
            float a1 = Mth.TWO_PI * (i + 1) / 6.0f;
            float ox0 = radius * (Mth.cos(a0) * e1.x + Mth.sin(a0) * e2.x);
            float oy0 = radius * (Mth.cos(a0) * e1.y + Mth.sin(a0) * e2.y);
            float oz0 = radius * (Mth.cos(a0) * e1.z + Mth.sin(a0) * e2.z);
            float ox1 = radius * (Mth.cos(a1) * e1.x + Mth.sin(a1) * e2.x);
            float oy1 = radius * (Mth.cos(a1) * e1.y + Mth.sin(a1) * e2.y);
            float oz1 = radius * (Mth.cos(a1) * e1.z + Mth.sin(a1) * e2.z);
            int c = Fx.argb(0.97f * alpha, i < 3 ? STEM_LIT : STEM);
            // Each side is one quad: the two corners at end a, then the same corners in reverse
            // order at end b.
            Fx.tex(vc, pose, a.x() + ox0, a.y() + oy0, a.z() + oz0, c, SOLID, SOLID);
            Fx.tex(vc, pose, a.x() + ox1, a.y() + oy1, a.z() + oz1, c, SOLID, SOLID);
            Fx.tex(vc, pose, b.x() + ox1, b.y() + oy1, b.z() + oz1, c, SOLID, SOLID);
            Fx.tex(vc, pose, b.x() + ox0, b.y() + oy0, b.z() + oz0, c, SOLID, SOLID);
        }
    }

    // ===== the petals: 12 surfaces, painter-sorted, each falling on its beat ===

    private static void petals(VertexConsumer vc, PoseStack.Pose pose, Vector3f cam,
            float s, float q, float b, float t, float alpha) {
        // Painter sort: each petal is ranked by the squared distance of its midpoint (u = 0.5, v =
        // 0) at its current fall position. The sort is farthest first, so nearer translucent
        // petals are drawn over farther ones.
        final int n = VerdantBloomShape.PETALS;
        Integer[] order = new Integer[n];
        float[] dist = new float[n];
        for (int k = 0; k < n; k++) {
            order[k] = k;
            VerdantBloomShape.Point mid = VerdantBloomShape.fallen(k, 0.5f, 0.0f, q, b);
            float x = cam.x + mid.x() * s;
            float y = cam.y + mid.y() * s;
            float z = cam.z + mid.z() * s;
            dist[k] = x * x + y * y + z * z;
        }
        Arrays.sort(order, (a, c) -> Float.compare(dist[c], dist[a]));

        // the heart's glow tints the petals while the bud is only cracked open
        float crack = VerdantBloomShape.opening(q, b) < 0.5f
                ? VerdantBloomShape.opening(q, b) / 0.07f : 0.0f;

        for (int k : order) {
            float fall = VerdantBloomShape.fall(k, q);
            // A petal body stays at full alpha until its fall passes 0.4, then fades out by 0.85.
            // Since fall spans 0.13 of q, each petal vanishes about 0.11 of q after it detaches.
            float a = alpha * (1.0f - Fx.ease((fall - 0.4f) / 0.45f));
            if (a <= 0.003f) {
                continue;
            }
            // The crack tint is opening / 0.07, which is 0 to 1 while only the 0.07 pre-burst
            // crack shows. It is dropped once opening passes 0.5 after the pop, and pulses with t
            // at a phase offset per petal.
            float glow = Fx.clamp01(crack) * (0.6f + 0.4f * Mth.sin(t * 0.6f + k));
            final int kk = k;
            // The inner ring (petals 6 to 11) starts one palette band lighter than the outer ring.
            blade(vc, pose, k < VerdantBloomShape.OUTER ? 0 : 1, s, a,
                    (u, v) -> scaled(VerdantBloomShape.fallen(kk, u, v, q, b), s), glow);
        }
    }

    /** The shared petal mesh: a ROWS×COLS grid sampled from
     *  {@code surface(u,v)}.  Each row takes a palette band that lightens toward
     *  the tip (one shade lighter for {@code lighter} petals); edge columns are
     *  darkened, centre columns lightened, and {@code glow} tints the rows
     *  toward the base. */
    private static void blade(VertexConsumer vc, PoseStack.Pose pose, int lighter,
            float s, float alpha, Surface surface, float glow) {
        // The grid has (ROWS+1)×(COLS+1) = 11×5 samples: u steps by 0.1 from base to tip, and v
        // steps by 0.5 from −1 to 1 across the width.
        final int rows = VerdantBloomShape.ROWS;
        final int cols = VerdantBloomShape.COLS;
        VerdantBloomShape.Point[][] grid = new VerdantBloomShape.Point[rows + 1][cols + 1];
        for (int i = 0; i <= rows; i++) {
            for (int j = 0; j <= cols; j++) {
                grid[i][j] = surface.at((float) i / rows, -1.0f + 2.0f * j / cols);
            }
        }
        for (int i = 0; i < rows; i++) {
            // the band steps up along the petal; lighter petals start one band higher
            int band = Math.min(BANDS.length - 1, (i * 6) / rows + Math.min(lighter, 1));
            for (int j = 0; j < cols; j++) {
                int rgb = BANDS[band];
                // the centre columns lighten, the edge columns darken
                if (j == 1 || j == 2) {
                    rgb = Fx.lerpArgb(0.18f, 0xFF000000 | rgb, 0xFF000000 | LIGHT) & 0xFFFFFF;
                } else {
                    rgb = Fx.lerpArgb(0.15f, 0xFF000000 | rgb, 0xFF000000) & 0xFFFFFF;
                }
                if (glow > 0.0f) {
                    // The glow tint is strongest at the base row (glow · 0.5) and falls linearly
                    // toward the tip.
                    rgb = Fx.lerpArgb(glow * 0.5f * (1.0f - (float) i / rows),
                            0xFF000000 | rgb, 0xFF000000 | WHITE) & 0xFFFFFF;
                }
                int c = Fx.argb(0.96f * alpha, rgb);
                quad(vc, pose, grid[i][j], grid[i][j + 1], grid[i + 1][j + 1], grid[i + 1][j], c);
            }
        }
    }

    /**
     * Emits the four corners in the order the caller passes them, walking around the cell as (i,
     * j), (i, j+1), (i+1, j+1), (i+1, j).
     */
    private static void quad(VertexConsumer vc, PoseStack.Pose pose, VerdantBloomShape.Point a,
            VerdantBloomShape.Point b, VerdantBloomShape.Point c, VerdantBloomShape.Point d, int argb) {
        Fx.tex(vc, pose, a.x(), a.y(), a.z(), argb, SOLID, SOLID);
        Fx.tex(vc, pose, b.x(), b.y(), b.z(), argb, SOLID, SOLID);
        Fx.tex(vc, pose, c.x(), c.y(), c.z(), argb, SOLID, SOLID);
        Fx.tex(vc, pose, d.x(), d.y(), d.z(), argb, SOLID, SOLID);
    }

    // ===== the light: petal threads, filaments, ground rings, rays, halos =====

    private static void light(MultiBufferSource buffers, PoseStack stack, CoreFx.Frame f, float s,
            float q, float b, float t, float since, float eye, float rise, float alpha,
            VerdantMeadow.Field field) {
        float open = VerdantBloomShape.opening(q, b);
        float g = VerdantBloomShape.growth(q, b);
        VerdantBloomShape.Point c = scaled(VerdantBloomShape.centre(q, b), s);
        float heartY = c.y() + 0.30f * g * s;
        // Bloom follows the opening, clamped to 1 despite the backOut overshoot, times the bloom
        // alpha. It fades out over q = 0.80 to 0.90, before the petals finish falling.
        float bloom = Fx.clamp01(open) * alpha * (1.0f - Fx.ease((q - 0.80f) / 0.10f));
        float spin = VerdantBloomShape.spin(q, b);

        VertexConsumer vc = buffers.getBuffer(FxRenderTypes.GLOW);
        PoseStack.Pose pose = stack.last();

        // ---- glowing threads along each petal's edges and midline ----
        for (int k = 0; k < VerdantBloomShape.PETALS; k++) {
            float fall = VerdantBloomShape.fall(k, q);
            // The threads start from 12% brightness in the bud and rise to 30% when open. They are
            // gone once fall reaches 0.4, which is the point where the petal body starts its own
            // fade.
            float a = alpha * (1.0f - Fx.ease(fall / 0.4f))
                    * (0.12f + 0.18f * Fx.clamp01(open));
            if (a <= 0.003f) {
                continue;
            }
            // The threads trace v = −1, 0 and 1: both edges in dimmer MID and the midline in
            // brighter LIGHT.
            for (float sb : new float[] { -1.0f, 0.0f, 1.0f }) {
                int color = Fx.argb(a * (sb == 0.0f ? 0.8f : 0.5f),
                        sb == 0.0f ? LIGHT : MID);
                for (int i = 0; i < 8; i++) {
                    VerdantBloomShape.Point p0 = scaled(
                            VerdantBloomShape.fallen(k, i / 8.0f, sb, q, b), s);
                    VerdantBloomShape.Point p1 = scaled(
                            VerdantBloomShape.fallen(k, (i + 1) / 8.0f, sb, q, b), s);
                    Fx.thread(vc, pose, p0.x(), p0.y(), p0.z(), p1.x(), p1.y(), p1.z(),
                            0.025f * s, 0.0f, 0.0f, 1, u -> color);
                }
            }
        }

        // ---- filaments rising from the heart ----
        if (bloom > 0.003f) {
            // Ten filaments orbit at 1.3 times the bloom spin. Odd ones reach 0.75 instead of 0.55
            // outward, and heights cycle through 0.45, 0.575 and 0.70 by i % 3, scaled by growth.
            for (int i = 0; i < 10; i++) {
                float a = spin * 1.3f + Mth.TWO_PI * i / 10.0f;
                float reach = (0.55f + 0.20f * (i % 2)) * Fx.clamp01(open) * g * s;
                float tx = c.x() + Mth.cos(a) * reach;
                float tz = c.z() + Mth.sin(a) * reach;
                float ty = heartY + (0.45f + 0.25f * (i % 3) / 2.0f) * g * s
                        + 0.05f * s * Mth.sin(t * 0.2f + i);
                Fx.thread(vc, pose, c.x(), heartY, c.z(), tx, ty, tz, 0.03f * s, 0.05f * s,
                        t * 0.05f + i, 6, Fx.fade(Fx.argb(bloom * 0.5f, MID),
                                Fx.argb(bloom * 0.9f, WHITE)));
            }
        }

        // sap motes ride up the stem while the bud is still closed
        float sap = alpha * Fx.clamp01(rise) * (1.0f - Fx.clamp01(open));
        // Both rings live for 40 ticks after the burst, and their alpha falls linearly to zero.
        if (since >= 0.0f && since < 40.0f) {
            // two ground rings spreading out over the meadow after the burst
            float k = since / 40.0f;
            Fx.shockFront(vc, pose, 96, field.radius() * Fx.easeOut(k),
                    1.0f * s, f.ground() + 0.07f, 0.0f,
                    Fx.argb((1.0f - k) * 0.5f, LIGHT));
            // The second ring starts 6 ticks later and reaches 0.8 of the radius over the
            // remaining 34 ticks, so both rings end together.
            if (since > 6.0f) {
                float k2 = (since - 6.0f) / 34.0f;
                Fx.shockFront(vc, pose, 96, field.radius() * 0.8f * Fx.easeOut(k2),
                        0.7f * s, f.ground() + 0.08f, 0.2f,
                        Fx.argb((1.0f - k2) * 0.45f, MID));
            }
        }

        // corona rays from the heart: while cracked open, and strongest right
        // after the burst
        float rays = bloom * (0.10f + 0.60f * (since >= 0.0f ? Fx.out(since, 0, 30) : 0))
                + Fx.clamp01(open < 0.5f ? open / 0.07f : 0.0f) * 0.3f;
        // Rays keep a 10% base while the bloom is open, gain up to 60% more that fades over 30
        // ticks after the burst, and add the crack term before it.
        if (rays > 0.003f) {
            // The corona is drawn about the origin, so the pose is moved to the heart and restored
            // afterwards.
            stack.pushPose();
            stack.translate(c.x(), heartY, c.z());
            Fx.corona(stack, vc, 16, 0.9f * s, (2.0f + 3.0f * (since >= 0.0f
                            ? Fx.out(since, 0, 30) : 0.0f)) * s, 0.25f, 0.16f * s,
                    t * 0.01f, t, Fx.argb(rays * 0.45f, WHITE), Fx.argb(0.0f, LIGHT));
            stack.popPose();
        }

        // ---- the heart halos ----
        vc = buffers.getBuffer(FxRenderTypes.glow(HALO));
        // This is the same crack term as in petals(): light leaks through the cracked bud before
        // the burst pop.
        float leak = Fx.clamp01(open < 0.5f ? open / 0.07f : 0.0f);
        halo(stack, vc, c.x(), heartY, c.z(),
                (0.6f + 0.35f * Fx.clamp01(open) + 0.4f * leak) * g * s,
                alpha * (0.20f + 0.25f * Fx.clamp01(open) + 0.4f * leak)
                        * (1.0f - Fx.ease((q - 0.80f) / 0.10f)), WHITE);
        // The wide outer halo scales with bloom, so it fades out together with the filaments.
        halo(stack, vc, c.x(), heartY, c.z(), (2.0f + 0.8f * Fx.clamp01(open)) * g * s,
                bloom * 0.18f, MID);

        // These tip halos repeat the filament endpoint formula, so they sit on the thread ends;
        // the two formulas must change together.
        if (bloom > 0.003f) {
            for (int i = 0; i < 10; i++) {
                float a = spin * 1.3f + Mth.TWO_PI * i / 10.0f;
                float reach = (0.55f + 0.20f * (i % 2)) * Fx.clamp01(open) * g * s;
                halo(stack, vc, c.x() + Mth.cos(a) * reach,
                        heartY + (0.45f + 0.25f * (i % 3) / 2.0f) * g * s
                                + 0.05f * s * Mth.sin(t * 0.2f + i),
                        c.z() + Mth.sin(a) * reach, 0.16f * s, bloom * 0.85f, WHITE);
            }
        }

        if (sap > 0.003f) {
            for (int i = 0; i < 5; i++) {
                // Five motes are spaced 0.2 apart along the stem and cycle upward; for example, at
                // t = 10, mote 0 is at u = 0.18. Sin(πu) fades each mote in at the base and out at
                // the tip.
                float u = (t * 0.018f + i / 5.0f) % 1.0f;     // bottom → top, cycling
                VerdantBloomShape.Point p = scaled(
                        VerdantBloomShape.carrier(u * rise), s);
                halo(stack, vc, p.x(), p.y(), p.z(), 0.32f * s,
                        sap * 0.8f * Mth.sin((float) Math.PI * u), LIGHT);
            }
        }

        // ---- the burst flare at the heart and at the stem's base ----
        if (since >= 0.0f && since < 30.0f) {
            // The flare at the heart is pure white for the first 3 ticks after the burst, then
            // WHITE, while growing and fading over 30 ticks.
            float k = since / 30.0f;
            halo(stack, vc, c.x(), heartY, c.z(), (2.5f + 4.0f * Fx.easeOut(k)) * s,
                    (1.0f - k) * 0.7f, since < 3.0f ? 0xFFFFFF : WHITE);
            // A second flare marks the stem's base at the beam height.
            halo(stack, vc, 0.0f, eye, 0.0f, (2.0f + 3.0f * k) * s,
                    (1.0f - k) * 0.6f, LIGHT);
        }
    }

    private static void halo(PoseStack stack, VertexConsumer vc, float x, float y, float z,
            float size, float alpha, int rgb) {
        // Invisible or empty billboards are skipped before any pose push.
        if (alpha <= 0.003f || size <= 0.0f) {
            return;
        }
        stack.pushPose();
        stack.translate(x, y, z);
        Fx.billboard(stack, vc, size, 0.0f, Fx.argb(alpha, rgb));
        stack.popPose();
    }

    /** The surface a petal or leaf mesh samples at (u, v). */
    private interface Surface {
        /**
         * Maps u in [0,1] and v in [−1,1] to a point already in drawing units; blade() samples it
         * on its grid.
         */
        VerdantBloomShape.Point at(float u, float v);
    }
}
