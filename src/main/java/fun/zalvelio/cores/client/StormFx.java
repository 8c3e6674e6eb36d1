package fun.zalvelio.cores.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fun.zalvelio.cores.ActivationStyle;
import fun.zalvelio.cores.ZalveLioCores;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * The Storm Sigil's effect: a thunderhead gathering overhead with a funnel cloud reaching down to
 * the eye, lane strikes that crash down and send shockwave rings across the floor, and after the
 * burst a return stroke from the sky into the eye, followed by aftershocks.
 */
final class StormFx {
    static final float HEIGHT = 24F;
    static final float SIGIL_RADIUS = 5.5F;
    static final int VIOLET = 0xA855F7;
    static final int PALE = 0xE8CDFF;
    static final int WHITE = 0xFBF4FF;

    private static final ResourceLocation SIGIL = ZalveLioCores.id("textures/effect/sigil_storm.png");
    private static final ResourceLocation CLOUD = ZalveLioCores.id("textures/effect/storm_cloud.png");
    private static final ResourceLocation FUNNEL = ZalveLioCores.id("textures/effect/storm_funnel.png");
    private static final ResourceLocation HALO = ZalveLioCores.id("textures/effect/halo.png");

    // ---- lane strikes, refilled every frame by strikes() --------------------------------------
    private static final int LANES = 3;
    /** Length of one lane's strike cycle. */
    private static final float CADENCE = 9.0F;
    // Per lane: flash, fromX, fromY, fromZ, toX, toZ.
    private static final float[] STRIKE = new float[LANES * 6];
    private static final long[] SEED = new long[LANES];
    private static final float AFTERSHOCK = 26.0F;

    private StormFx() {
    }

    static void render(CoreFx.Frame f, PoseStack stack, MultiBufferSource buffers) {
        float p = f.p();
        float s = f.s();
        float t = f.t();
        float since = f.sinceBurst();
        float a = Fx.in(p, 0.010F, 0.12F) * Fx.out(p, 0.84F, 0.15F);
        float sky = HEIGHT * s;
        float eye = CoreAim.beamBase(ActivationStyle.STORM, f.core().size(), p);
        float angle = SolarFx.chargeSpin(f, 0.005F, 0.022F);
        float radius = SIGIL_RADIUS * s * (0.65F + 0.35F * Fx.in(p, 0.010F, 0.16F));
        float charge = Fx.in(p, 0.08F, 0.45F);
        boolean reduced = Minecraft.getInstance().options.hideLightningFlash().get();

        // Brightest flash this frame, from the lane strikes or the return stroke; the sigil and
        // the cloud glow with it.
        float lit = strikes(f, sky, reduced);
        lit = Math.max(lit, strokeFlash(since, p, reduced));

        PoseStack.Pose pose = stack.last();

        // Shadowed floor.
        VertexConsumer vc = buffers.getBuffer(FxRenderTypes.SHADE);
        Fx.disc(vc, pose, 56, radius * 1.03F, f.ground() + 0.03F,
                Fx.argb(a * 0.66F, 0x120A22), Fx.argb(a * 0.5F, 0x1E1236));
        vc = buffers.getBuffer(FxRenderTypes.glow(SIGIL));
        Fx.flat(vc, pose, radius, f.ground() + 0.045F, angle,
                Fx.argb(a * (0.55F + 0.35F * charge + 0.30F * lit), PALE));

        thunderhead(f, pose, buffers, sky, lit);
        funnel(f, pose, buffers, sky, eye, lit);

        // A violet ring and the currents spiralling up from the floor to the eye.
        vc = buffers.getBuffer(FxRenderTypes.GLOW);
        Fx.softRing(vc, pose, 72, radius * 1.10F, 0.10F * s, f.ground() + 0.05F, 0.0F,
                Fx.argb(a * (0.35F + 0.40F * charge), VIOLET));
        currents(vc, pose, f, angle, radius, eye, a);

        // The lane strikes: the bolt and an expanding shockwave ring.
        for (int lane = 0; lane < LANES; lane++) {
            // STRIKE and SEED are read here only after strikes() refilled them earlier this frame;
            // drawing before that call would show the previous frame's bolts.
            int k = lane * 6;
            float flash = STRIKE[k];
            if (flash <= 0.0F) {
                continue; // lane is idle this cycle
            }
            Lightning.strike(vc, pose, STRIKE[k + 1], STRIKE[k + 2], STRIKE[k + 3], STRIKE[k + 4], f.ground(),
                    STRIKE[k + 5], 0.090F * s, flash, VIOLET, WHITE, SEED[lane], 4);
            stack.pushPose();
            stack.translate(STRIKE[k + 4], 0.0F, STRIKE[k + 5]);
            // Progress through the lane's 9-unit cycle in [0, 1), so the ring grows from 0.6·s to
            // 4.6·s once per cycle.
            float q = StormFx.phase(t, lane) / CADENCE;
            Fx.shockFront(vc, stack.last(), 40, (0.6F + 4.0F * Fx.easeOut(q)) * s, 0.12F * s,
                    f.ground() + 0.08F, 0.0F, Fx.argb(flash * 0.7F, PALE));
            stack.popPose();
        }

        // Short arcs crackling out from the eye while the storm charges.
        int arcs = p < 0.55F ? (int) (4.0F * charge) : (p < 0.80F ? 6 : 0);
        // Before p = 0.55 the count is 4·charge truncated, so it reaches 4 only at full charge; a
        // fixed 6 until 0.80, then none.
        for (int i = 0; i < arcs; i++) {
            // With lightning flashes hidden, arcs hold a dim steady glow and change shape slowly.
            long epoch = reduced ? (long) (t / 12.0F) : StormDischarge.epoch(t, i);
            // Position, epoch and arc index together fix each arc's shape for a whole cycle; with
            // flashes hidden the epoch is t / 12, so shapes change every 12 units.
            RandomSource random = RandomSource.create(f.run().pos.asLong() ^ (epoch * 341873128712L) ^ i * 971L);
            // The hidden-flash level is never zero, so the skip below only applies to the pulsing
            // mode.
            float flash = reduced ? 0.18F : StormDischarge.pulse(t, i);
            if (flash <= 0.0F) {
                continue;
            }
            float turn = random.nextFloat() * Mth.TWO_PI;
            float r = (1.8F + random.nextFloat() * 2.2F) * s;
            float y = eye + (random.nextFloat() - 0.4F) * 3.5F * s;
            Lightning.strike(vc, pose, 0.0F, eye, 0.0F, Mth.cos(turn) * r, y, Mth.sin(turn) * r, 0.035F * s,
                    a * flash * (0.5F + 0.5F * charge), VIOLET, PALE, random.nextLong(), 1);
        }

        // The return stroke and its shockwaves.
        float flare = since >= 0.0F ? returnStroke(vc, stack, f, sky, eye, since, reduced) : 0.0F;

        // Glow at the eye, swelling with the return stroke, and a floor glow under each lane strike.
        vc = buffers.getBuffer(FxRenderTypes.glow(HALO));
        stack.pushPose();
        stack.translate(0.0F, eye, 0.0F);
        float glow = a * (0.25F + 0.35F * charge) * Fx.out(p, 0.80F, 0.10F);
        // Taking the max lets the return stroke outshine the charge glow, which is fading out by
        // then.
        Fx.billboard(stack, vc, (1.4F + 0.8F * charge + 2.6F * flare) * s, 0.0F,
                Fx.argb(Math.max(glow, 0.9F * flare), PALE));
        stack.popPose();
        for (int lane = 0; lane < LANES; lane++) {
            int k = lane * 6;
            if (STRIKE[k] <= 0.0F) {
                continue;
            }
            stack.pushPose();
            stack.translate(STRIKE[k + 4], f.ground() + 0.4F * s, STRIKE[k + 5]);
            Fx.billboard(stack, vc, 2.2F * s * STRIKE[k], 0.0F, Fx.argb(0.85F * STRIKE[k], PALE));
            stack.popPose();
        }
        StormRift.render(f, stack, buffers);
    }

    // ---- the thunderhead above ---------------------------------------------------------------

    private static void thunderhead(CoreFx.Frame f, PoseStack.Pose pose, MultiBufferSource buffers, float sky,
            float lit) {
        float p = f.p();
        float s = f.s();
        // Gathers during the charge and fades out after the release.
        float k = Fx.in(p, 0.10F, 0.18F) * Fx.out(p, 0.86F, 0.12F);
        if (k <= 0.0F) {
            return;
        }
        // If every ramp reaches 1, the radius is (9 + 15 + 6)·s = 30·s; the last term widens the
        // cloud after the release.
        float r = (9.0F + 15.0F * Fx.in(p, 0.10F, 0.28F) + 6.0F * Fx.in(p, 0.86F, 0.12F)) * s;
        float spin = SolarFx.chargeSpin(f, 0.003F, 0.009F);
        VertexConsumer vc = buffers.getBuffer(FxRenderTypes.tinted(CLOUD));
        Fx.flat(vc, pose, r, sky + 0.35F * s, spin, Fx.argb(0.86F * k, 0x1A1230));
        Fx.flat(vc, pose, r * 0.84F, sky + 0.12F * s, -spin * 1.25F + 1.9F, Fx.argb(0.74F * k, 0x2B2046));
        Fx.flat(vc, pose, r * 0.66F, sky - 0.10F * s, spin * 1.6F + 0.7F, Fx.argb(0.62F * k, 0x3C2B60));

        // The cloud layers light up with every strike.
        vc = buffers.getBuffer(FxRenderTypes.glow(CLOUD));
        // Radius, spin and height match the tinted layers above to within 0.01, so the glow lights
        // those same layers; change them together.
        Fx.flat(vc, pose, r * 0.84F, sky + 0.11F * s, -spin * 1.25F + 1.9F,
                Fx.argb(k * (0.05F + 0.55F * lit), VIOLET));
        Fx.flat(vc, pose, r * 0.66F, sky - 0.11F * s, spin * 1.6F + 0.7F,
                Fx.argb(k * (0.03F + 0.40F * lit), PALE));
    }

    // ---- the funnel that reaches down ---------------------------------------------------------

    private static void funnel(CoreFx.Frame f, PoseStack.Pose pose, MultiBufferSource buffers, float sky, float eye,
            float lit) {
        float p = f.p();
        float s = f.s();
        float t = f.t();
        float k = Fx.in(p, 0.22F, 0.10F) * Fx.out(p, 0.80F, 0.08F);
        if (k <= 0.0F) {
            return;
        }
        float tip = eye + 0.6F * s;
        // lerp from sky to tip: at 0 the bottom sits at the cloud (no funnel), at 1 it reaches
        // just above the eye.
        float bottom = Mth.lerp(Fx.ssmooth((p - 0.22F) / 0.26F) * Fx.out(p, 0.76F, 0.10F), sky, tip);
        // A funnel shorter than 0.5 is not drawn, so length below is always at least 0.5.
        if (sky - bottom < 0.5F) {
            return;
        }
        float length = sky - bottom;
        VertexConsumer vc = buffers.getBuffer(FxRenderTypes.tinted(FUNNEL));
        Fx.tube(vc, pose, 20, 5.5F * s, 0.45F * s, length, bottom, sky, -t * 0.06F, 2.0F, -t * 0.03F, 0.06F,
                Fx.fade(Fx.argb(0.30F * k, 0x2A1F45), Fx.argb(0.82F * k, 0x1A1230)), 14);
        vc = buffers.getBuffer(FxRenderTypes.glow(FUNNEL));
        // Glowing inner layer, brighter while lightning is lit.
        Fx.tube(vc, pose, 20, 5.2F * s, 0.40F * s, length, bottom, sky, -t * 0.06F + 0.8F, 2.0F, -t * 0.03F + 0.3F,
                0.06F, Fx.fade(Fx.argb(k * (0.25F + 0.5F * lit), PALE), Fx.argb(k * (0.04F + 0.30F * lit), VIOLET)), 14);
    }

    // ---- storm currents: the threads spiralling from the floor to the eye ---------------------

    private static void currents(VertexConsumer vc, PoseStack.Pose pose, CoreFx.Frame f, float angle, float radius,
            float eye, float a) {
        float k = a * Fx.in(f.p(), 0.08F, 0.10F) * Fx.out(f.p(), 0.555F, 0.03F);
        if (k <= 0.0F) {
            return;
        }
        float s = f.s();
        float t = f.t();
        int steps = 28;
        for (int i = 0; i < 2; i++) {
            int color = i == 0 ? VIOLET : PALE;
            // The two currents start half a turn apart, on opposite sides.
            float base = angle - Mth.HALF_PI + i * (Mth.PI);
            float px = 0.0F;
            float py = 0.0F;
            float pz = 0.0F;
            for (int n = 0; n <= steps; n++) {
                float u = n / (float) steps;
                float turn = base + u * Mth.TWO_PI * 1.35F + t * 0.035F * u;
                // Narrows from 0.37 of the sigil radius at the floor to 0.22·s at the eye.
                float r = Mth.lerp(Fx.ease(u), 0.37F * radius, 0.22F * s);
                float x = Mth.cos(turn) * r;
                float y = Mth.lerp(u, f.ground() + 0.08F, eye);
                float z = Mth.sin(turn) * r;
                // The first point only seeds px, py, pz; 29 points give 28 segments.
                if (n > 0) {
                    int c = Fx.lerpArgb(u * u, Fx.argb(k, color), Fx.argb(k, WHITE));
                    Fx.Gradient sleeve = q -> Fx.argb(k * 0.22F, color);
                    // Two passes: a faint bloom under a crisp thread — electricity, not smoke.
                    Fx.thread(vc, pose, px, py, pz, x, y, z, 0.32F * s, 0.0F, 0.0F, 1, sleeve);
                    Fx.thread(vc, pose, px, py, pz, x, y, z, 0.09F * s, 0.0F, 0.0F, 1, q -> c);
                    // A brighter spark racing along each current.
                    float fleck = (t * 0.03F + i * 0.5F) % 0.25F * 4.0F;
                    if (Math.abs(u * 4.0F % 1.0F - fleck) < 0.06F) {
                        Fx.thread(vc, pose, px, py, pz, x, y, z, 0.18F * s, 0.0F, 0.0F, 1,
                                q -> Fx.argb(k, WHITE));
                    }
                }
                px = x;
                py = y;
                pz = z;
            }
        }
    }

    // ---- the scheduler ------------------------------------------------------------------------

    /** Lane time: position inside the lane's strike cycle, staggered per lane. */
    private static float phase(float t, int lane) {
        float lane_time = t + lane * 3.1F;
        // Floor-based wrap into [0, CADENCE) that also holds for negative input; the 3.1 offset
        // staggers the lanes.
        return lane_time - (float) Math.floor(lane_time / CADENCE) * CADENCE;
    }

    /** Walk the lanes: roll whether each bolt is live this cycle and where it lands. Returns the brightest flash. */
    private static float strikes(CoreFx.Frame f, float sky, boolean reduced) {
        float p = f.p();
        float s = f.s();
        float t = f.t();
        float lit = 0.0F;
        // Zero once the burst has happened, so lane strikes stop and the return stroke takes over.
        float gate = Fx.in(p, 0.30F, 0.05F) * (f.sinceBurst() < 0.0F ? 1.0F : 0.0F);
        for (int lane = 0; lane < LANES; lane++) {
            int k = lane * 6;
            // Cleared before the gate check so a lane that is gated, idle or skipped never keeps
            // last frame's flash.
            STRIKE[k] = 0.0F;
            if (gate <= 0.0F) {
                continue;
            }
            // Must use the same 3.1 offset and CADENCE as phase(), so a lane rerolls exactly when
            // its phase wraps.
            long epoch = (long) Math.floor((t + lane * 3.1F) / CADENCE);
            // Seeded from position, epoch and lane, so every frame within a cycle draws the same
            // bolt. The draw order below (idle roll, angles, radii, seed) is part of the result;
            // reordering moves every bolt.
            RandomSource random = RandomSource.create(f.run().pos.asLong() ^ epoch * 0x9E3779B9_7F4A7C15L
                    ^ lane * 7919L);
            // About 30% of cycles stay dark.
            if (random.nextFloat() < 0.30F) {
                continue; // this cloud holds its breath this cycle
            }
            float q = phase(t, lane);
            // Envelope over the 9-unit cycle: ramp to 1 by 0.15, hold to 1.2, 0.5 to 2.2, 0.9 to
            // 2.8, then a linear fade to zero at 4.5 (q = 3.65 gives 0.45), dark for the rest.
            float flash = q < 0.15F ? q / 0.15F : q < 1.2F ? 1.0F : q < 2.2F ? 0.5F
                    : q < 2.8F ? 0.9F : (q < 4.5F ? 0.9F * (1.0F - (q - 2.8F) / 1.7F) : 0.0F);
            flash *= gate * (reduced ? 0.25F : 1.0F);
            float from = random.nextFloat() * Mth.TWO_PI;
            float to = random.nextFloat() * Mth.TWO_PI;
            float rFrom = (2.0F + 7.0F * random.nextFloat()) * s;
            float rTo = (4.0F + 9.0F * random.nextFloat()) * s;
            STRIKE[k] = flash;
            STRIKE[k + 1] = Mth.cos(from) * rFrom;
            // Bolts start just under the cloud base.
            STRIKE[k + 2] = sky - 0.4F * s;
            STRIKE[k + 3] = Mth.sin(from) * rFrom;
            STRIKE[k + 4] = Mth.cos(to) * rTo;
            STRIKE[k + 5] = Mth.sin(to) * rTo;
            SEED[lane] = random.nextLong();
            lit = Math.max(lit, flash);
        }
        return lit;
    }

    /** A return stroke's own flicker: a hard crash, a stutter, a low glow — a fixed dim level when flashes are hidden. */
    private static float returnFlash(float since, boolean reduced) {
        // The flicker pattern repeats every 10 units of since.
        float beat = since % 10.0F;
        return reduced ? 0.22F : beat < 1.4F ? 1.0F : beat < 3.0F ? 0.55F : beat < 4.0F ? 0.85F : 0.14F;
    }

    /** How bright the return stroke's flash is right now — zero before the burst; after the main stroke only aftershocks remain. */
    private static float strokeFlash(float since, float p, boolean reduced) {
        if (since < 0.0F) {
            return 0.0F;
        }
        if (since < 120.0F) {
            // The main stroke lasts 120 units; the same threshold marks main in returnStroke().
            return returnFlash(since, reduced) * Fx.out(since, 80.0F, 40.0F);
        }
        // Aftershocks: a short flicker every cycle, fading out with the effect.
        float beat = (since - 120.0F) % AFTERSHOCK;
        // One aftershock every 26 units, flickering for 3.4 of them.
        float k = beat < 1.2F ? 1.0F : beat < 2.6F ? 0.5F : beat < 3.4F ? 0.8F : 0.0F;
        return (reduced ? Math.min(k, 0.22F) : k) * 0.75F * Fx.out(p, 0.74F, 0.06F);
    }

    /** The return stroke: one bolt from the cloud down to the eye, with repeating shockwaves. Returns brightness. */
    private static float returnStroke(VertexConsumer vc, PoseStack stack, CoreFx.Frame f, float sky, float eye,
            float since, boolean reduced) {
        float s = f.s();
        PoseStack.Pose pose = stack.last();
        float flash = strokeFlash(since, f.p(), reduced);
        if (flash <= 0.0F) {
            return 0.0F;
        }
        boolean main = since < 120.0F;
        // Aftershocks are thinner bolts with fewer branches and a single shockwave.
        float beat = main ? since : (since - 120.0F) % AFTERSHOCK;
        // The tip descends from sky to eye over 0.9 units of beat; in the main phase beat is
        // since, so it reaches the eye once and stays.
        float bottom = Mth.lerp(Math.min(1.0F, beat / 0.9F), sky, eye);
        // Main epochs change every 10 units, matching returnFlash's period, and count from 0;
        // aftershock epochs start at 1000 so their seeds differ from the main stroke's.
        long epoch = main ? (long) (since / 10.0F) : 1000L + (long) ((since - 120.0F) / AFTERSHOCK);
        long seed = f.run().pos.asLong() ^ epoch * 73428767L;
        Lightning.strike(vc, pose, 0.0F, sky, 0.0F, 0.0F, bottom, 0.0F, (main ? 0.42F : 0.30F) * s, flash, VIOLET,
                WHITE, seed, main ? 7 : 4);
        for (int wave = 0; wave < (main ? 3 : 1); wave++) {
            // Waves are 7 units apart and each lasts 40. For aftershocks beat stays under 26, so
            // the single ring stops at q below 0.65 and never finishes expanding.
            float q = (beat - wave * 7) / 40.0F;
            if (q < 0.0F || q >= 1.0F) {
                continue;
            }
            Fx.shockFront(vc, pose, 72, (1.0F + (main ? 19.0F : 9.0F) * Fx.easeOut(q)) * s, 0.22F * s,
                    f.ground() + 0.09F, wave * 0.4F,
                    Fx.argb((1.0F - q) * (main ? 0.85F : 0.5F), wave == 0 ? PALE : VIOLET));
        }
        return flash;
    }
}
