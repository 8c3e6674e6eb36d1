/*
 * Draws the Core of Silence for one frame from the frame's progress p, scale s, time t and time
 * since the burst. Fade factors built from windows over p (veil, birth, death, wink) scale the
 * alpha of each layer and the hole's radius, so a single progress value drives the whole timeline.
 * render issues the layers in a fixed order: clock face, ground shock fronts, streams, orbit
 * rails, the far half of the disc, the black sphere, the near half, camera-facing rings, dust and
 * the flash billboard. The disc is split by the camera direction so that the sphere paints between
 * its two halves.
 */
package fun.zalvelio.cores.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import fun.zalvelio.cores.ActivationClock;
import fun.zalvelio.cores.ZalveLioCores;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The Core of Silence: a black sphere hung above the core, ringed by a tilted
 * accretion disc, inflowing streams, graduated orbit rails and expanding rings.
 */
final class SilenceFx {
    /** Height of the hole above the core, in blocks at scale 1. */
    static final float HOLE = 12.0F;
    private static final ResourceLocation ACCRETION = ZalveLioCores.id("textures/effect/accretion.png");
    private static final ResourceLocation HALO = ZalveLioCores.id("textures/effect/halo.png");
    private static final int WHITE = 0xFFFFFF;
    private static final int SILVER = 0xE5E7EF;
    private static final int GREY = 0xA9AEB8;
    /** The disc's tilt about Z. */
    private static final float DISK_TILT = 0.36F;

    /**
     * Holds only static drawing helpers and is never instantiated.
     */
    private SilenceFx() {
    }

    static void render(CoreFx.Frame frame, PoseStack pose, MultiBufferSource buffers) {
        float p = frame.p();
        float s = frame.s();
        float t = frame.t();
        float since = frame.sinceBurst();
        // veil gates the alpha of nearly every layer, while birth grows the hole and death shrinks
        // it; all three are windows over p.
        float veil = Fx.in(p, 0.060F, 0.200F) * Fx.out(p, 0.820F, 0.160F);
        float birth = Fx.in(p, 0.250F, 0.300F);
        float death = Fx.in(p, 0.760F, 0.060F);
        // Worked example: with birth 1, death 0 and s 1, r is (0.35 + 2.5) = 2.85 blocks. The 0.01
        // floor keeps the radius positive when death reaches 1 and the product would otherwise be
        // zero.
        float r = Math.max(0.01F, (0.35F + 2.5F * birth) * s * (1.0F - death));

        // Height of the hole's centre above the core in this frame. The sphere, disc, rings, rails
        // and the stream end points are all placed relative to it.
        float cy = HOLE * s;
        // The orbit time used for the stream twist, the rail rotation, the bead motion and the
        // disc spin.
        float clock = CollapseClock.orbitTime(t, ActivationClock.burstTick(frame.run().ticks));
        // Time after the burst at which the leftover dust starts to fade out.
        float settleT = 54.0F;

        // Captured before any push, so the shock fronts, streams and sphere use the untranslated
        // core transform even after later pushes and pops.
        PoseStack.Pose last = pose.last();

        /* -------- 0. the clock face ---------------------------------------- */
        ClockFaceFx.render(frame, pose, buffers, veil);

        VertexConsumer os = buffers.getBuffer(FxRenderTypes.GLOW);

        // Three silver shock fronts on the ground after the burst.
        for (int i = 0; i < 3; i++) {
            // Fronts start 18 units of sinceBurst apart and each lasts 42. Example: since = 30
            // gives m = 0.714 for i = 0 and m = 0.286 for i = 1, while i = 2 gives a negative m
            // and is skipped.
            float ago = since - i * 18.0F;
            float m = ago / 42.0F;
            if (m >= 0.0F && m < 1.0F) {
                float dr = (7.2F + 12.0F * Fx.easeOut(m)) * s;
                Fx.shockFront(os, last, 72, dr, 0.30F * s, frame.ground() + 0.10F, i * 0.12F, Fx.argb((1.0F - m) * veil * 0.7F, SILVER));
            }
        }

        /* -------- 1. streams drawn up into the hole ------------------------ */
        streams(os, last, frame, r, cy, clock, veil * (1.0F - death));

        /* -------- 2. three counter-rotating rails -------------------------- */
        orbits(os, pose, frame, cy, clock, veil * birth);

        /* -------- 3. the accretion disc ------------------------------------ */
        // The disc is drawn in two passes, far half and near half, split by the
        // direction to the camera expressed in the disc's own plane.
        Camera cam = Minecraft.getInstance().gameRenderer.getMainCamera();
        // Tilts the disc about Z and adds a slight extra lean about X; the same quaternion places
        // both disc passes.
        Quaternionf tilt = Axis.ZP.rotation(DISK_TILT).mul(Axis.XP.rotation(0.18F));
        // Camera offset from the block centre, lowered by cy so that it is measured from the
        // hole's centre.
        Vector3f toEye = new Vector3f(
                (float) (cam.getPosition().x - frame.run().pos.getX() - 0.5),
                (float) (cam.getPosition().y - frame.run().pos.getY() - 0.5) - cy,
                (float) (cam.getPosition().z - frame.run().pos.getZ() - 0.5));
        // The conjugate of this unit quaternion is its inverse, so toEye ends up in the disc's own
        // frame and disk can decide the side from its x and z alone.
        new Quaternionf(tilt).conjugate().transform(toEye);
        float wheel = veil * birth * (1.0F - death);
        // Slow spin of the disc texture, in radians per unit of orbit time.
        float spin = clock * 0.035F;

        // The sphere and both disc passes share this radius, so the disc always clears the
        // sphere's edge.
        float eye = r;
        pose.pushPose();
        pose.translate(0.0F, cy, 0.0F);
        pose.mulPose(tilt);

        // the far face first, so the sphere and the near face paint on top.
        VertexConsumer shade = buffers.getBuffer(FxRenderTypes.tinted(ACCRETION));
        // The dark tinted layer is offset 0.40 rad from the bright glow layer, so their texture
        // streaks do not line up.
        disk(shade, pose.last(), eye, spin + 0.40F, toEye, false, wheel, 0x0C0D10, 0x3A3E45);
        VertexConsumer light = buffers.getBuffer(FxRenderTypes.glow(ACCRETION));
        disk(light, pose.last(), eye, spin, toEye, false, wheel, WHITE, GREY);
        pose.popPose();

        // The black sphere of the hole itself.
        VertexConsumer shadow = buffers.getBuffer(FxRenderTypes.SHADE);
        // At full veil the sphere is nearly opaque black.
        int dark = Fx.argb(veil * 0.97F, 0x000000);
        // A 12 by 32 latitude and longitude grid gives 384 quads. Each vertex is lifted by cy
        // inside vertex, because last carries no translation.
        for (int i = 0; i < 12; i++) { // latitude
            for (int j = 0; j < 32; j++) { // longitude
                float v0 = Mth.PI * i / 12.0F;
                float v1 = Mth.PI * (i + 1) / 12.0F;
                float u0 = Mth.TWO_PI * j / 32.0F;
                float u1 = Mth.TWO_PI * (j + 1) / 32.0F;
                vertex(shadow, last, u0, v0, eye, cy, dark);
                vertex(shadow, last, u1, v0, eye, cy, dark);
                vertex(shadow, last, u1, v1, eye, cy, dark);
                vertex(shadow, last, u0, v1, eye, cy, dark);
            }
        }

        // The near face, drawn over the sphere.
        pose.pushPose();
        // Repeats the far pass's transform with nearSide true. The segments skipped there are
        // drawn here, so together the two passes cover each of the 72 segments exactly once.
        pose.translate(0.0F, cy, 0.0F);
        pose.mulPose(tilt);
        shade = buffers.getBuffer(FxRenderTypes.tinted(ACCRETION));
        disk(shade, pose.last(), eye, spin + 0.40F, toEye, true, wheel, 0x0C0D10, 0x3A3E45);
        light = buffers.getBuffer(FxRenderTypes.glow(ACCRETION));
        disk(light, pose.last(), eye, spin, toEye, true, wheel, WHITE, GREY);
        pose.popPose();

        /* -------- 4. camera-facing rings around the hole ------------------- */
        os = buffers.getBuffer(FxRenderTypes.GLOW);
        pose.pushPose();
        pose.translate(0.0F, cy, 0.0F);
        // The camera rotation plus a quarter turn about X orients the rings so that they face the
        // viewer from any angle.
        pose.mulPose(cam.rotation());
        pose.mulPose(Axis.XP.rotation(Mth.HALF_PI));
        PoseStack.Pose face = pose.last();
        float open = veil * birth * (1.0F - death);
        // A bright rim just outside the sphere, 1.08 radii out, whose thickness scales with both
        // the hole and s.
        Fx.softRing(os, face, 72, eye * 1.08F, eye * 0.22F + 0.06F * s, 0.0F, 0.0F, Fx.argb(open, WHITE));
        // A faint band between 1.15 and 2.7 radii, with its two colours at open*0.20 alpha and at
        // zero alpha.
        Fx.ring(os, face, 72, eye * 1.15F, eye * 2.7F, 0.0F, 0.0F, Fx.argb(open * 0.20F, GREY), Fx.argb(0.0F, GREY));

        // three expanding rings after the burst.
        for (int i = 0; i < 3; i++) {
            float ago = since - i * 18.0F;
            // Same 18-unit stagger as the shock fronts, but each ring lives 30 units. Example:
            // since = 15 gives m = 0.5 for i = 0 only, with alpha 0.3 times veil.
            float m = ago / 30.0F;
            if (m >= 0.0F && m < 1.0F) {
                Fx.softRing(os, face, 72, eye * 1.20F + 7.0F * s * Fx.easeOut(m),
                        0.5F * s, 0.0F, 0.0F, Fx.argb((1.0F - m) * veil * 0.6F, SILVER));
            }
        }

        // A brief flash as the hole collapses.
        float wink = Fx.in(p, 0.800F, 0.015F) * Fx.out(p, 0.815F, 0.050F);
        // wink is a short window just after p = 0.8. It drives both this ring and the billboard at
        // the end of render.
        if (wink > 0.0F) {
            // The ring widens from 0.5·s toward 9.5·s as its own ramp over p rises.
            Fx.softRing(os, face, 72, (0.5F + 9.0F * Fx.in(p, 0.800F, 0.060F)) * s, 0.8F * s, 0.0F, 0.0F, Fx.argb(wink * 0.8F, WHITE));
        }
        pose.popPose();

        /* -------- 5. leftover dust (halo.png billboards, deterministic) ---- */
        float leftover = Fx.in(since, 0.0F, 6.0F) * Fx.out(since, settleT, 14.0F);
        // Dust fades in over the first 6 units after the burst and fades out around settleT.
        if (leftover > 0.0F) {
            // Both passes draw the same 64 seeded positions: dark tinted motes, with smaller
            // glowing cores at 0.45 size on top.
            dust(pose, buffers.getBuffer(FxRenderTypes.tinted(HALO)), frame, s, Fx.argb(leftover * 0.85F, 0x15171B), 1.0F);
            dust(pose, buffers.getBuffer(FxRenderTypes.glow(HALO)), frame, s, Fx.argb(leftover * 0.9F, WHITE), 0.45F);
        }

        // the flash's billboard at the hole.
        os = buffers.getBuffer(FxRenderTypes.glow(HALO));
        // The billboard grows with wink up to 5·s, so it vanishes when the flash ends.
        if (wink > 0.0F) {
            pose.pushPose();
            pose.translate(0.0F, cy, 0.0F);
            Fx.billboard(pose, os, 5.0F * s * wink, 0.0F, Fx.argb(wink, WHITE));
            pose.popPose();
        }
    }

    /** Leftover dust: deterministic halo billboards scattered around the core. */
    private static void dust(PoseStack pose, VertexConsumer c, CoreFx.Frame frame, float s, int color, float size) {
        // Seeding from the block position gives identical positions every frame and in both dust
        // passes, so the motes hold still rather than flicker.
        RandomSource rng = RandomSource.create(frame.run().pos.asLong() ^ 0x5111CEL);
        for (int i = 0; i < 64; i++) {
            float a = rng.nextFloat() * Mth.TWO_PI;
            // Motes lie 2 to 14 blocks from the axis, 0.5 to 14.5 above ground, and measure 0.10
            // to 0.20 across, all times s.
            float d = (2.0F + 12.0F * rng.nextFloat()) * s;
            float y = frame.ground() + (0.5F + 14.0F * rng.nextFloat()) * s;
            float bs = (0.10F + 0.10F * rng.nextFloat()) * s * size;
            pose.pushPose();
            pose.translate(Mth.cos(a) * d, y, Mth.sin(a) * d);
            Fx.billboard(pose, c, bs, 0.0F, color);
            pose.popPose();
        }
    }

    /**
     * The disc: a flat ribbon of azimuth quads between the inner and the outer
     * edge. Only the segments on the requested side of the camera are drawn.
     */
    private static void disk(VertexConsumer c, PoseStack.Pose pose, float eye, float spin, Vector3f toEye,
                             boolean nearSide, float wheel, int white, int grey) {
        // Skips all work once the disc's alpha is negligible.
        if (wheel <= 0.004F) {
            return;
        }
        int segs = 72;
        // The ribbon spans 1.22 to 3.9 radii; with r = 2.85 that is about 3.48 to 11.12 blocks.
        float inner = eye * 1.22F;
        float outer = eye * 3.9F;
        int edgeA = Fx.argb(wheel, white);
        int edgeB = Fx.argb(0.0F, grey);
        for (int i = 0; i < segs; i++) {
            float a0 = spin + Mth.TWO_PI * i / segs;
            float a1 = spin + Mth.TWO_PI * (i + 1) / segs;
            // A segment counts as front when its mid-direction has a positive dot product with the
            // camera offset in the disc plane. A dot of exactly zero counts as far.
            boolean front = (Mth.cos((a0 + a1) * 0.5F) * toEye.x + Mth.sin((a0 + a1) * 0.5F) * toEye.z) > 0.0F;
            if (front != nearSide) {
                continue;
            }
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0);
            float c1 = Mth.cos(a1), s1 = Mth.sin(a1);
            // u runs from 0 to 3 around the circle, so the texture repeats three times per turn.
            float u0 = 3.0F * i / segs;
            float u1 = 3.0F * (i + 1) / segs;
            // Inner vertices carry the faded colour at v 0, outer ones a fully transparent grey at
            // v 1, so the disc fades out toward its rim.
            Fx.tex(c, pose, c0 * inner, 0.0F, s0 * inner, edgeA, u0, 0.0F);
            Fx.tex(c, pose, c0 * outer, 0.0F, s0 * outer, edgeB, u0, 1.0F);
            Fx.tex(c, pose, c1 * outer, 0.0F, s1 * outer, edgeB, u1, 1.0F);
            Fx.tex(c, pose, c1 * inner, 0.0F, s1 * inner, edgeA, u1, 0.0F);
        }
    }

    /** Three spiralling streams rising from near the ground to the underside of the hole. */
    private static void streams(VertexConsumer c, PoseStack.Pose pose, CoreFx.Frame frame,
                               float r, float cy, float t, float a) {
        // The streams appear only once a window near p = 0.12 opens, on top of the caller's fade.
        float lock = a * Fx.in(frame.p(), 0.120F, 0.150F);
        if (lock <= 0.0F) {
            return;
        }
        float s = frame.s();
        float yStart = 1.2F * s;
        // The streams end at the bottom of the sphere, cy minus r.
        float yEnd = cy - r;
        int anchors = 3;
        int segs = 30;
        for (int stream = 0; stream < anchors; stream++) {
            // Each stream begins on the axis at yStart; the first segment joins that point to the
            // first point of the helix.
            float px = 0, py = yStart, pz = 0;
            for (int i = 1; i <= segs; i++) {
                float u = (float) i / segs;
                float seed = stream * Mth.TWO_PI / anchors;
                // Streams are 120 degrees apart and each makes two full turns (4π over u) as it
                // rises. The whole helix rotates with orbit time.
                float ang = seed + u * Mth.PI * 4.0F - t * 0.05F;
                // The helix radius is 0.3·s at both ends and swells to 1.9·s at u = 0.5.
                float wave = (0.3F + 1.6F * Mth.sin(Mth.PI * u)) * s;
                float x = Mth.cos(ang) * wave;
                float y = Mth.lerp(u, yStart, yEnd);
                float z = Mth.sin(ang) * wave;
                // Alpha rises from 0.25 to 0.9 along the stream, and the colour turns white in its
                // top 30 percent.
                int col = Fx.argb(lock * (0.25F + 0.65F * u), u > 0.7F ? WHITE : GREY);
                Fx.thread(c, pose, px, py, pz, x, y, z, (0.05F + 0.06F * u) * s, 0.0F, 0.0F, 1, tt -> col);
                // Each point becomes the start of the next segment, so the 30 threads form one
                // continuous chain.
                px = x;
                py = y;
                pz = z;
            }
        }
    }

    /** Three counter-rotating rails at varying inclinations, each with a bead. */
    private static void orbits(VertexConsumer c, PoseStack pose, CoreFx.Frame frame,
                               float cy, float t, float a) {
        // Returns early when the rails would be invisible.
        if (a <= 0.004F) {
            return;
        }
        float s = frame.s();
        int rails = 3;
        for (int i = 0; i < rails; i++) {
            // Rail radii are 5, 6.1 and 7.2 blocks times s.
            float rad = (5.0F + 1.1F * i) * s;
            // Rails alternate direction: +, −, + about Y.
            int sign = (i % 2 == 0) ? 1 : -1;
            pose.pushPose();
            pose.translate(0.0F, cy, 0.0F);
            pose.mulPose(Axis.YP.rotation(t * 0.009F * sign));
            // Inclinations of 0.55, 1.60 and 2.65 rad about Z keep the three rails in distinct
            // planes.
            pose.mulPose(Axis.ZP.rotation(0.55F + i * 1.05F));
            PoseStack.Pose p = pose.last();

            int col = Fx.argb(a * 0.55F, SILVER);
            Fx.ring(c, p, 96, rad - 0.05F * s, rad + 0.05F * s, 0.0F, 0.0F, col, col);

            // Graduation: 24 ticks, every sixth one long.
            Fx.Gradient graduation = x -> Fx.argb(a * 0.8F, SILVER);
            int ticks = 24;
            for (int k = 0; k < ticks; k++) {
                float ang = Mth.TWO_PI * k / ticks;
                // Ticks at k = 0, 6, 12 and 18 reach 0.45·s either side of the rail; the rest
                // reach 0.22·s.
                float len = (k % 6 == 0 ? 0.45F : 0.22F) * s;
                Fx.thread(c, p,
                        Mth.cos(ang) * (rad - len), 0.0F, Mth.sin(ang) * (rad - len),
                        Mth.cos(ang) * (rad + len), 0.0F, Mth.sin(ang) * (rad + len),
                        0.05F * s, 0.0F, 0.0F, 1, graduation);
            }

            // The bead is a short 0.08 rad arc. Its speed grows with the rail index, and i·2.1
            // spreads the starting phases.
            float pos = t * 0.030F * (i + 1) + i * 2.1F;
            Fx.thread(c, p,
                    Mth.cos(pos) * rad, 0.0F, Mth.sin(pos) * rad,
                    Mth.cos(pos + 0.08F) * rad, 0.0F, Mth.sin(pos + 0.08F) * rad,
                    0.22F * s, 0.0F, 0.0F, 1, x -> Fx.argb(a, WHITE));
            pose.popPose();
        }
    }

    /**
     * Maps spherical angles to a point on a sphere of radius r centred at (0, cy, 0). v = 0 is the
     * top, and the texture coordinates are the angles normalised to 0..1.
     */
    private static void vertex(VertexConsumer c, PoseStack.Pose pose, float u, float v, float r, float cy, int color) {
        float x = Mth.cos(u) * Mth.sin(v) * r;
        float y = cy + Mth.cos(v) * r;
        float z = Mth.sin(u) * Mth.sin(v) * r;
        Fx.tex(c, pose, x, y, z, color, u / Mth.TWO_PI, v / Mth.PI);
    }
}
