package fun.zalvelio.cores.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fun.zalvelio.cores.ActivationClock;
import fun.zalvelio.cores.ActivationStyle;
import fun.zalvelio.cores.ZalveLioCores;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Solar Core activation visuals: a two-tier rune circle, a small sun hovering
 * above it, the heat pillar with its spiral ribbons after the burst, and the
 * expanding shock fronts. {@code p} is the activation progress.
 */
final class SolarFx {
    private static final ResourceLocation BEAM = ZalveLioCores.id("textures/effect/beam_core.png");
    private static final ResourceLocation SHELL = ZalveLioCores.id("textures/effect/beam_shell.png");
    private static final ResourceLocation HALO = ZalveLioCores.id("textures/effect/halo.png");
    private static final ResourceLocation SUN = ZalveLioCores.id("textures/effect/sun.png");
    private static final ResourceLocation RUNES = ZalveLioCores.id("textures/effect/runes_solar.png");

    private static final int WHITE = 0xFFF6D8, PALE = 0xFFE8A0, GOLD = 0xFFC65A;
    private static final int YELLOW = 0xFFE14D, AMBER = 0xFF9A2E, FIRE = 0xFF6A1F, RED = 0xE2361C;

    static final float RUNE_INNER = 3.3f;
    static final float RUNE_OUTER = 4.5f;
    static final float CONCENTRATOR_HEIGHT = 9f; // hovering sun above the circle

    private SolarFx() {}

    /**
     * The heat pillar and shock fronts draw only from progress 0.55 on, the burst; runes and sun
     * draw on every frame and fade themselves out.
     */
    static void render(CoreFx.Frame f, PoseStack pose, MultiBufferSource buffers) {
        runes(f, pose, buffers);
        concentrator(f, pose, buffers);
        if (f.p() >= 0.55f) {
            pillar(f, pose, buffers);
            waves(f, pose, buffers);
        }
    }

    /**
     * Spin angle at the frame's time: a constant {@code base} rate plus a
     * {@code boost} rate that ramps in quadratically up to the burst tick and
     * holds from then on.
     */
    static float chargeSpin(CoreFx.Frame f, float base, float boost) {
        // Angle is base*t plus the integral of a boost rate of boost*(t/burst)^2, which reaches
        // the full boost at the burst and holds. With burst 100 and t 50 the cubic term is
        // boost*100*0.125/3, about 4.17*boost.
        float burst = ActivationClock.burstTick(f.run().ticks);
        float tc = Math.min(f.t(), burst);
        float charge = tc / burst;
        // At t = burst the cubic term is boost*burst/3, and the linear tail starts from zero, so
        // the angle has no jump.
        return base * f.t() + boost * burst * charge * charge * charge / 3f
                + boost * Math.max(0f, f.t() - burst);
    }

    private static void runes(CoreFx.Frame f, PoseStack pose, MultiBufferSource buffers) {
        float p = f.p(), s = f.s();
        float a = Fx.in(p, 0.02f, 0.12f) * Fx.out(p, 0.8f, 0.15f);
        if (a <= 0f) {
            return;
        }
        // Rings start at 0.6 of full radius; the easing argument reaches 1 at p = 0.17.
        float grow = 0.6f + 0.4f * Fx.easeOut((p - 0.02f) / 0.15f);
        // Charge runs 0 to 1 across p 0 to 0.55, full at the burst.
        float charge = Fx.clamp01(p / 0.55f);
        // Pulse rate climbs from 0.15 to 0.6 radians per tick as charge fills.
        float beat = 0.5f + 0.5f * Mth.sin(f.t() * (0.15f + 0.45f * charge)); // heartbeat
        // Decays after the burst with a 0.04 progress constant: at p = 0.59 it is about 0.37.
        float flare = p >= 0.55f ? (float) Math.exp(-(p - 0.55f) / 0.04f) : 0f;
        // Brightness is capped at 1 before the fade alpha is applied.
        float bright = Math.min(1f, 0.45f + 0.2f * beat + 0.3f * charge + 0.6f * flare) * a;
        float r0 = RUNE_INNER * s * grow, r1 = RUNE_OUTER * s * grow;
        float r0b = 1.7f * s * grow, r1b = 2.3f * s * grow;
        // Two counter-spinning tiers on the circle plane.
        float spin1 = chargeSpin(f, 0.006f, 0.03f), spin2 = -1.6f * spin1;
        // Each stacked layer sits a few thousandths higher, so coplanar quads keep a fixed order.
        float y = f.ground() + 0.03f;
        PoseStack.Pose last = pose.last();
        VertexConsumer vc = buffers.getBuffer(FxRenderTypes.tinted(RUNES));
        Fx.ringTex(vc, last, 72, r0, r1, y, spin1, repeats(r0, r1), Fx.argb(0.9f * a, FIRE));
        Fx.ringTex(vc, last, 48, r0b, r1b, y + 0.01f, spin2, repeats(r0b, r1b), Fx.argb(0.9f * a, RED));
        vc = buffers.getBuffer(FxRenderTypes.glow(RUNES));
        Fx.ringTex(vc, last, 72, r0, r1, y + 0.005f, spin1, repeats(r0, r1), Fx.argb(bright, GOLD));
        Fx.ringTex(vc, last, 48, r0b, r1b, y + 0.015f, spin2, repeats(r0b, r1b), Fx.argb(bright, FIRE));
        // Flat glow halos around the bands and a soft fill inside.
        vc = buffers.getBuffer(FxRenderTypes.GLOW);
        Fx.softRing(vc, last, 72, 4.85f * s * grow, 0.18f * s, y, 0f, Fx.argb(0.8f * bright, FIRE));
        Fx.softRing(vc, last, 48, 1.4f * s * grow, 0.12f * s, y, 0f, Fx.argb(0.8f * bright, GOLD));
        // Fill disc spans the centre to just past the outer band, slightly below the bands.
        Fx.ring(vc, last, 48, 0f, r1 * 1.1f, y - 0.005f, 0f,
                Fx.argb(0.25f * bright, AMBER), Fx.argb(0f, FIRE));
    }

    /** U repeats so that each texture tile spans eight band widths of arc. */
    private static float repeats(float r0, float r1) {
        // Uses mid-radius circumference over eight band widths. At r0 3.3 and r1 4.5 this is 24.5
        // / 9.6, about 2.55, rounding to 3. Scale and grow cancel, and the result is never below
        // 1.
        return Math.max(1, Math.round(Mth.TWO_PI * (r0 + r1) / 2f / ((r1 - r0) * 8f)));
    }

    private static void concentrator(CoreFx.Frame f, PoseStack pose, MultiBufferSource buffers) {
        float p = f.p(), s = f.s();
        float a = Fx.in(p, 0.15f, 0.1f) * Fx.out(p, 0.86f, 0.11f);
        if (a <= 0f) {
            return;
        }
        // A small energy sun hovering above the circle: it swells through the
        // charge and flashes at the burst.
        final float H = CONCENTRATOR_HEIGHT * s;
        // The divisor is 0.55 - 0.2, so charge is 0 at p = 0.2 and 1 at the burst.
        float charge = Fx.clamp01((p - 0.2f) / 0.35000002f);
        float burstFlash = p >= 0.55f ? (float) Math.exp(-(p - 0.55f) / 0.045f) : 0f;
        float pulse = 0.9f + 0.1f * Mth.sin(f.t() * (0.1f + 0.18f * charge)); // heartbeat
        // Radius grows from 0.12 to 0.84 through the charge, plus up to 0.95 in the burst flash.
        float r = (0.12f + 0.72f * Fx.ease(charge) + 0.95f * burstFlash) * s * pulse;
        // Threads run from the beam's eye up to the sun through the charge.
        float streams = Fx.in(p, 0.2f, 0.08f) * Fx.out(p, 0.86f, 0.1f);
        float eye = CoreAim.beamBase(ActivationStyle.DESERT, f.run().size, p);
        // Goes 0 to 1 over p 0.55 to 0.61.
        float aftermath = Fx.clamp01((p - 0.55f) / 0.06f); // widens the threads right after the burst
        VertexConsumer vc = buffers.getBuffer(FxRenderTypes.GLOW);
        PoseStack.Pose last = pose.last();
        if (streams > 0f) {
            int threads = 6;
            float radA = (0.06f + 0.12f * charge + 0.08f * aftermath) * s;
            float radB = (0.03f + 0.08f * charge) * s;
            float coil = (0.035f + 0.045f * charge + 0.055f * aftermath) * s;
            Fx.Gradient coreRgb = Fx.fade(Fx.argb(0.45f * streams, FIRE), Fx.argb(streams, PALE));
            for (int i = 0; i < threads; i++) {
                // Six threads spaced 60 degrees apart, drifting slowly around the axis.
                float a0 = Mth.TWO_PI * i / threads + f.t() * 0.008f;
                // The top end lags the bottom by 0.015 rad per tick, so the twist grows over time.
                float a1 = a0 - f.t() * 0.015f; // counter-winding as it bends
                Fx.thread(vc, last,
                        Mth.cos(a0) * radA, eye, Mth.sin(a0) * radA,
                        Mth.cos(a1) * radB, H, Mth.sin(a1) * radB,
                        coil, (0.28f + 0.45f * charge) * s, f.t() * 0.18f + i * 1.37f, 28, coreRgb);
            }
            if (p >= 0.55f) {
                // short tube from the eye up to the sun after the burst
                Fx.tubeColor(vc, last, 10, 0.22f * s, 0.08f * s, 2.5f * s,
                        eye, H, f.t() * 0.02f,
                        Fx.fade(Fx.argb(0.7f * streams, GOLD), Fx.argb(0.95f * streams, YELLOW)), 8);
            }
        }
        // Everything until the matching popPose is drawn relative to the sun's centre.
        pose.pushPose();
        pose.translate(0f, H, 0f);
        // Pose must be refetched after translate, or the sun parts would draw at the eye height.
        last = pose.last();
        // Contracting rings show only while charging and before p 0.82.
        if (charge > 0f && p < 0.82f) {
            // Rings contracting toward the sun — charge phase only.
            for (int i = 0; i < 4; i++) {
                // Four rings a quarter cycle apart; the modulo wraps each back to the outer
                // radius.
                float phase = (f.t() * (0.018f + 0.01f * charge) + i * 0.25f) % 1f;
                float rr = Mth.lerp(Fx.ease(phase), 3.1f * s, 0.38f * s);
                // The sine is zero at phase 0 and 1, so the wrap from inner back to outer is
                // invisible.
                float ra = Mth.sin(Mth.PI * phase) * a * (0.35f + 0.55f * charge);
                Fx.softRing(vc, last, 48, rr, (0.06f + 0.05f * charge) * s, 0f,
                        f.t() * 0.006f, Fx.argb(ra, i % 2 == 0 ? GOLD : FIRE));
            }
        }
        // Halo behind the sun.
        Fx.billboard(pose, buffers.getBuffer(FxRenderTypes.glow(HALO)), r * 2.4f, 0f,
                Fx.argb((0.2f + 0.48f * charge + 0.45f * burstFlash) * a, AMBER));
        // The buffer is fetched again because other render types were requested in between.
        vc = buffers.getBuffer(FxRenderTypes.GLOW);
        // Corona starts later, from p 0.24, under the same overall fade.
        float fade = a * Fx.in(p, 0.24f, 0.12f);
        if (fade > 0f) {
            // Ray crown around the sun, swirling slowly.
            Fx.corona(pose, vc, 18, r * 0.65f, r * (0.95f + 0.5f * charge), 0.35f,
                    Math.max(0.03f * s, r * 0.09f), -f.t() * 0.007f, f.t(),
                    Fx.argb(0.75f * fade, PALE), Fx.argb(0f, FIRE));
        }
        // Size floor keeps the sun visible while r is still small.
        Fx.billboardCrossed(pose, buffers.getBuffer(FxRenderTypes.tinted(SUN)),
                Math.max(0.08f * s, r), f.t() * 0.005f, Fx.argb(a, YELLOW));
        Fx.billboardCrossed(pose, buffers.getBuffer(FxRenderTypes.glow(SUN)),
                Math.max(0.08f * s, r * 0.82f), -f.t() * 0.008f,
                Fx.argb((0.42f + 0.45f * burstFlash) * a, WHITE));
        pose.popPose();
    }

    private static void pillar(CoreFx.Frame f, PoseStack pose, MultiBufferSource buffers) {
        float p = f.p(), s = f.s();
        float q = p - 0.55f; // climax-relative clock
        float envelope = BeamEnvelope.opacity(p, 0.78f, 0.96f);
        // Radius factor: a quick flare to 1.15, then settling back to 1.
        float rf = q < 0.03f ? 1.15f * Fx.easeOut(q / 0.03f) : 1f + 0.15f * (1f - Fx.ease((q - 0.03f) / 0.08f));
        if (rf <= 0.01f || envelope <= 0.001f) {
            return;
        }
        float base = CONCENTRATOR_HEIGHT * s;
        float yTop = f.sky() * Fx.easeOut(q / 0.04f); // shoots to the sky ceiling
        // Top is kept at least one block above the base so the tubes never have zero or negative
        // height.
        yTop = Math.max(base + 1f, yTop);
        float tb = f.sinceBurst();
        PoseStack.Pose last = pose.last();
        VertexConsumer vc = buffers.getBuffer(FxRenderTypes.GLOW);
        // Wide, faint heat column around the lower part of the beam.
        Fx.tubeColor(vc, last, 20, 2.3f * s * rf, 0.35f * s * rf, 6.5f * s, base, base + Math.min(yTop - base, 30f * s),
                0f, Fx.fade(Fx.argb(0.22f, FIRE), Fx.argb(0f, RED)), 10);
        // Rings rising off the pillar base, one every five ticks, spawned only
        // until 0.3 of the run's length has passed since the burst.
        final float ringTick = 0.3f; // share of the run's ticks during which rings spawn
        // Rings are born every 5 ticks after the burst and live 40 ticks. At tb 57, k runs 3 to
        // 11; k = 3 (age 42) is skipped.
        for (int k = Math.max(0, Mth.floor((tb - 40f) / 5f)); k <= Mth.floor(tb / 5f); k++) {
            float age = tb - 5f * k;
            // Spawning stops once 5k passes 0.3 of the run. For 400 ticks the last ring starts at
            // tb 120.
            if (5f * k > ringTick * f.run().ticks || age < 0f || age >= 40f) {
                continue;
            }
            float le = age / 40f, lf = 1f - le;
            // Rings rise faster as they age.
            float h = base + (1.2f + 0.5f * age + 0.008f * age * age) * s;
            float ra = 0.85f * lf * Math.min(1f, rf) * envelope;
            float r = (1.9f + 0.035f * age) * s * rf;
            Fx.softRing(vc, last, 48, r, 0.22f * s, h, 0f, Fx.argb(ra, PALE));
            Fx.softRing(vc, last, 48, r + 0.35f * s, 0.15f * s, h, 0f, Fx.argb(0.6f * ra, FIRE));
        }
        // Two textured shell tubes around the beam.
        vc = buffers.getBuffer(FxRenderTypes.tinted(SHELL));
        Fx.tube(vc, last, 16, 1.5f * s * rf, 0.28f * s * rf, 6.5f * s, base, yTop,
                tb * 0.02f, 4f, -tb * 0.03f, 0.25f, Fx.fade(Fx.argb(0.48f, RED), Fx.argb(0.12f, RED)), 12);
        Fx.tube(vc, last, 12, 0.9f * s * rf, 0.18f * s * rf, 5.5f * s, base, yTop,
                -tb * 0.03f, 3f, -tb * 0.05f, 0.3f, Fx.fade(Fx.argb(0.72f, AMBER), Fx.argb(0.3f, FIRE)), 10);
        // Three spiral ribbons winding up the lower column.
        float ytB = base + Math.min(yTop - base, 48f * s);
        Fx.Gradient strandColor = Fx.fade(Fx.argb(envelope * 0.85f * Math.min(1f, rf), GOLD), Fx.argb(0f, RED));
        for (int i = 0; i < 3; i++) {
            // Three strands offset by 120 degrees.
            Fx.helix(vc, last, 1.9f * s * rf, 0.45f * s, base, ytB, 7f * s, tb * 0.09f + i * Mth.TWO_PI / 3f, 96,
                    -tb * 0.05f, strandColor);
        }
        // Bright core beam on the additive buffer.
        vc = buffers.getBuffer(FxRenderTypes.glow(BEAM));
        int coreColor = Fx.argb(envelope * 1.0f, YELLOW);
        Fx.tube(vc, last, 8, 0.4f * s * rf, 0.1f * s * rf, 5f * s, base, yTop, tb * 0.05f, 2f, -tb * 0.08f, 0.35f,
                t -> coreColor, 6);
        // Flare halo at the pillar base.
        float hview = (0.4f + 0.8f * (1f - Fx.ease(q / 0.3f))) * (1f - Fx.ease((p - 0.87f) / 0.07f));
        hview *= envelope;
        if (hview > 0f) {
            pose.pushPose();
            pose.translate(0f, base, 0f);
            Fx.billboard(pose, buffers.getBuffer(FxRenderTypes.glow(HALO)), 3f * s * rf, 0f, Fx.argb(hview, PALE));
            pose.popPose();
        }
    }

    private static void waves(CoreFx.Frame f, PoseStack pose, MultiBufferSource buffers) {
        float s = f.s();
        VertexConsumer vc = buffers.getBuffer(FxRenderTypes.GLOW);
        PoseStack.Pose last = pose.last();
        for (int k = 0; k < 2; k++) {
            // Two ground fronts, the second 12 ticks behind; each lasts 48 ticks and grows to
            // 15.8*s.
            float t = (f.sinceBurst() - 12 * k) / 48f;
            if (t >= 0f && t <= 1f) {
                float r = (0.8f + 15f * Fx.easeOut(t)) * s;
                float w = 1.2f * (1f - t) + 0.15f;
                // Flat shock fronts racing out along the ground.
                Fx.shockFront(vc, last, 96, r, w * s, f.ground() + 0.05f, 0f,
                        Fx.argb(0.9f * (1f - t), k == 0 ? PALE : FIRE));
            }
        }
        // A faster gold front at core height.
        float st = f.sinceBurst() / 32f;
        if (st >= 0f && st <= 1f) {
            float r = (0.6f + 12f * Fx.easeOut(st)) * s;
            // Width here already includes s, plus an unscaled 0.05.
            float w = 0.5f * s * (1f - st) + 0.05f;
            Fx.shockFront(vc, last, 96, r, w, 0f, 0f, Fx.argb(0.8f * (1f - st), GOLD));
        }
    }

}
