package fun.zalvelio.cores.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;

/**
 * Quad-emission primitives shared by the effect families: easing, colour lerps
 * and gradient builders, and vertex helpers (textured quads with the full-bright
 * texture-level light 0x00F000F0, flat colour quads, tubes, rings).
 */
final class Fx {
    private Fx() {}

    @FunctionalInterface
    interface Gradient {
        int at(float t);
    }

    static float clamp01(float x) {
        return Mth.clamp(x, 0f, 1f);
    }

    /** Smoothstep, input clamped to [0, 1]. */
    static float ease(float x) {
        x = clamp01(x);
        return x * x * (3 - 2 * x);
    }

    /** Cubic ease-out, input clamped to [0, 1]. */
    static float easeOut(float x) {
        x = 1f - clamp01(x);
        return 1f - x * x * x;
    }

    /** Ease-out that overshoots ~10% then settles. */
    static float easeOutBack(float x) {
        x = clamp01(x) - 1f;
        // Returns 0 at x=0 and 1 at x=1, and peaks at about 1.10 near x≈0.58.
        return 1f + x * x * (2.7f * x + 1.7f);
    }

    /** Quintic smoothstep (6t^5-15t^4+10t^3): flat first and second derivative at the ends. */
    static float ssmooth(float x) {
        x = clamp01(x);
        return x * x * x * (x * (6 * x - 15) + 10);
    }

    /** In-ramp alpha: 0 -> 1 between from and from+len, over eased progress. */
    static float in(float p, float from, float len) {
        // len must be non-zero, because (p - from) / len is the progress.
        return ease((p - from) / len);
    }

    /** Out-ramp alpha: 1 -> 0 between from and from+len. */
    static float out(float p, float from, float len) {
        return 1f - ease((p - from) / len);
    }

    static int argb(float a, int rgb) {
        // Alpha is clamped before scaling so it stays in 0..255 and cannot spill into the colour
        // bits; a=0.5 gives 127.
        return ((int) (clamp01(a) * 255f) << 24) | (rgb & 0xFFFFFF);
    }

    /** Per-channel lerp of two ARGB colours. t clamped. */
    static int lerpArgb(float t, int c0, int c1) {
        t = clamp01(t);
        // Alpha uses >>> so a set top bit is not sign-extended; the other channels are masked
        // instead.
        int a0 = c0 >>> 24, r0 = (c0 >> 16) & 0xFF, g0 = (c0 >> 8) & 0xFF, b0 = c0 & 0xFF;
        int a1 = c1 >>> 24, r1 = (c1 >> 16) & 0xFF, g1 = (c1 >> 8) & 0xFF, b1 = c1 & 0xFF;
        // Channels truncate toward zero: alpha 0xFF to 0x00 at t=0.5 gives 127.
        int a = (int) (a0 + (a1 - a0) * t);
        int r = (int) (r0 + (r1 - r0) * t);
        int g = (int) (g0 + (g1 - g0) * t);
        int b = (int) (b0 + (b1 - b0) * t);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /** Linear gradient between two ARGB colours. */
    static Gradient fade(int opaque, int clear) {
        return t -> lerpArgb(t, opaque, clear);
    }

    static void tex(VertexConsumer vc, PoseStack.Pose pose, float x, float y, float z,
                    int c, float u, float v) {
        // Light is fixed at full-bright and the normal always points up, so shading never depends
        // on the pose. No overlay is set, so vc's format must not need one; entity() is the
        // variant that sets one.
        vc.addVertex(pose, x, y, z).setColor(c).setUv(u, v).setLight(LightTexture.FULL_BRIGHT).setNormal(pose, 0, 1, 0);
    }

    static void col(VertexConsumer vc, PoseStack.Pose pose, float x, float y, float z, int c) {
        vc.addVertex(pose, x, y, z).setColor(c);
    }

    /** Vertical tube segmented along y: sides x rows grid, u around the tube,
     *  v = v0 + height above y0 * vPerBlock. */
    static void tube(VertexConsumer vc, PoseStack.Pose pose,
                     int sides, float radius, float y0, float y1, float angle, float uRepeat, float v0, float vPerBlock,
                     Gradient colorAt, int rows) {
        for (int s = 0; s < sides; s++) {
            // angle rotates where the seam falls. sides or rows of 0 draw nothing; otherwise the
            // tube emits sides*rows*4 vertices.
            float a0 = angle + Mth.TWO_PI * s / sides, a1 = angle + Mth.TWO_PI * (s + 1) / sides;
            float x0 = Mth.cos(a0) * radius, z0 = Mth.sin(a0) * radius;
            float x1 = Mth.cos(a1) * radius, z1 = Mth.sin(a1) * radius;
            // u steps evenly around the tube: uRepeat 2 over 8 sides gives steps of 0.25, ending
            // at 2 at the seam.
            float u0 = uRepeat * s / sides, u1 = uRepeat * (s + 1) / sides;
            for (int r = 0; r < rows; r++) {
                float t0 = (float) r / rows, t1 = (float) (r + 1) / rows;
                float ya = y0 + (y1 - y0) * t0, yb = y0 + (y1 - y0) * t1;
                // The gradient receives the fraction of height (0..1), not blocks.
                int ca = colorAt.at(t0), cb = colorAt.at(t1);
                // v follows height in blocks, so a taller tube repeats the texture: vPerBlock 0.5
                // over 4 blocks spans v0..v0+2.
                float va = v0 + (ya - y0) * vPerBlock, vb = v0 + (yb - y0) * vPerBlock;
                tex(vc, pose, x0, ya, z0, ca, u0, va);
                tex(vc, pose, x1, ya, z1, ca, u1, va);
                tex(vc, pose, x1, yb, z1, cb, u1, vb);
                tex(vc, pose, x0, yb, z0, cb, u0, vb);
            }
        }
    }

    /** Taper-radius tube (radius rBottom@y0..@y0+growLen, then radius). */
    static void tube(VertexConsumer vc, PoseStack.Pose pose,
                     int sides, float radius, float rBottom, float growLen,
                     float y0, float y1, float angle, float uRepeat, float v0, float vPerBlock,
                     Gradient colorAt, int rows) {
        for (int s = 0; s < sides; s++) {
            float a0 = angle + Mth.TWO_PI * s / sides, a1 = angle + Mth.TWO_PI * (s + 1) / sides;
            float u0 = uRepeat * s / sides, u1 = uRepeat * (s + 1) / sides;
            for (int r = 0; r < rows; r++) {
                float t0 = (float) r / rows, t1 = (float) (r + 1) / rows;
                float ya = y0 + (y1 - y0) * t0, yb = y0 + (y1 - y0) * t1;
                int ca = colorAt.at(t0), cb = colorAt.at(t1);
                float va = v0 + (ya - y0) * vPerBlock, vb = v0 + (yb - y0) * vPerBlock;
                // Radius changes with height, so the corner positions are recomputed per row
                // instead of per side.
                float ra = taperRadius(ya, y0, rBottom, radius, growLen);
                float rb = taperRadius(yb, y0, rBottom, radius, growLen);
                tex(vc, pose, Mth.cos(a0) * ra, ya, Mth.sin(a0) * ra, ca, u0, va);
                tex(vc, pose, Mth.cos(a1) * ra, ya, Mth.sin(a1) * ra, ca, u1, va);
                tex(vc, pose, Mth.cos(a1) * rb, yb, Mth.sin(a1) * rb, cb, u1, vb);
                tex(vc, pose, Mth.cos(a0) * rb, yb, Mth.sin(a0) * rb, cb, u0, vb);
            }
        }
    }

    /** Colour-only variant of the taper-radius tube. */
    static void tubeColor(VertexConsumer vc, PoseStack.Pose pose,
                          int sides, float radius, float rBottom, float growLen,
                          float y0, float y1, float angle, Gradient colorAt, int rows) {
        for (int s = 0; s < sides; s++) {
            float a0 = angle + Mth.TWO_PI * s / sides, a1 = angle + Mth.TWO_PI * (s + 1) / sides;
            for (int r = 0; r < rows; r++) {
                float t0 = (float) r / rows, t1 = (float) (r + 1) / rows;
                float ya = y0 + (y1 - y0) * t0, yb = y0 + (y1 - y0) * t1;
                int ca = colorAt.at(t0), cb = colorAt.at(t1);
                float ra = taperRadius(ya, y0, rBottom, radius, growLen);
                float rb = taperRadius(yb, y0, rBottom, radius, growLen);
                col(vc, pose, Mth.cos(a0) * ra, ya, Mth.sin(a0) * ra, ca);
                col(vc, pose, Mth.cos(a1) * ra, ya, Mth.sin(a1) * ra, ca);
                col(vc, pose, Mth.cos(a1) * rb, yb, Mth.sin(a1) * rb, cb);
                col(vc, pose, Mth.cos(a0) * rb, yb, Mth.sin(a0) * rb, cb);
            }
        }
    }

    /** Column radius at height y for a tube that tapers from rBottom (at y0) to radius
     *  (over growLen blocks), smoothstepped. */
    private static float taperRadius(float y, float y0, float rBottom, float radius, float growLen) {
        // It only tapers outward. An rBottom at or above radius, or a non-positive growLen, gives
        // a straight tube, and this also avoids dividing by zero.
        if (rBottom >= radius || growLen <= 0f) return radius;
        // Example: rBottom 0.2, radius 1, growLen 2, one block above y0. Then t=0.5, g=0.5 and the
        // radius is 0.6.
        float t = clamp01((y - y0) / growLen);
        float g = t * t * (3 - 2 * t);
        return Mth.lerp(g, rBottom, radius);
    }

    /** Colour-only tube: position-colour vertices (no texture). */
    static void tubeColor(VertexConsumer vc, PoseStack.Pose pose,
                          int sides, float radius, float y0, float y1, float angle,
                          Gradient colorAt, int rows) {
        for (int s = 0; s < sides; s++) {
            float a0 = angle + Mth.TWO_PI * s / sides, a1 = angle + Mth.TWO_PI * (s + 1) / sides;
            float x0 = Mth.cos(a0) * radius, z0 = Mth.sin(a0) * radius;
            float x1 = Mth.cos(a1) * radius, z1 = Mth.sin(a1) * radius;
            for (int r = 0; r < rows; r++) {
                float t0 = (float) r / rows, t1 = (float) (r + 1) / rows;
                float ya = y0 + (y1 - y0) * t0, yb = y0 + (y1 - y0) * t1;
                int ca = colorAt.at(t0), cb = colorAt.at(t1);
                col(vc, pose, x0, ya, z0, ca);
                col(vc, pose, x1, ya, z1, ca);
                col(vc, pose, x1, yb, z1, cb);
                col(vc, pose, x0, yb, z0, cb);
            }
        }
    }

    /** Horizontal ring (annulus) at height y, radius rIn..rOut, per-edge colour. */
    static void ring(VertexConsumer vc, PoseStack.Pose pose, int segments,
                     float rIn, float rOut, float y, float angle, int colIn, int colOut) {
        for (int s = 0; s < segments; s++) {
            float a0 = angle + Mth.TWO_PI * s / segments, a1 = angle + Mth.TWO_PI * (s + 1) / segments;
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0), c1 = Mth.cos(a1), s1 = Mth.sin(a1);
            col(vc, pose, c0 * rIn, y, s0 * rIn, colIn);
            col(vc, pose, c0 * rOut, y, s0 * rOut, colOut);
            col(vc, pose, c1 * rOut, y, s1 * rOut, colOut);
            col(vc, pose, c1 * rIn, y, s1 * rIn, colIn);
        }
    }

    /** Soft annulus: opaque at radius r, fading to transparent at r-width inside
     *  and at r+0.6*width outside. */
    static void softRing(VertexConsumer vc, PoseStack.Pose pose, int segments,
                         float r, float width, float y, float angle, int c) {
        // t is the same colour with zero alpha, so both rings fade in hue toward the edges.
        int t = c & 0x00FFFFFF;
        // The two rings share the edge at r. r=3, width=1 gives 2..3 inside and 3..3.6 outside.
        ring(vc, pose, segments, Math.max(0f, r - width), r, y, angle, t, c);
        ring(vc, pose, segments, r, r + width * 0.6f, y, angle, c, t);
    }

    /** Shock-front ring at radius r: three bands rising to a crest shaped by
     *  {@link PressureSurface}, transparent at the inner and outer edges. */
    static void shockFront(VertexConsumer vc, PoseStack.Pose pose, int segments,
                           float r, float thick, float y, float angleOffset, int c) {
        // The width has a floor that grows with radius: at r=10 it is 0.55, so a smaller thick is
        // ignored.
        float w = Math.max(thick, r * 0.045f + 0.1f);
        int t = c & 0x00FFFFFF;
        int soft = scaleAlpha(c, 0.32f);
        for (int s = 0; s < segments; s++) {
            float a0 = angleOffset + Mth.TWO_PI * s / segments, a1 = angleOffset + Mth.TWO_PI * (s + 1) / segments;
            // Crest radius and height are evaluated at each edge angle, so neighbouring segments
            // share their edge vertices and the front stays closed.
            float r0 = PressureSurface.crestRadius(a0, r), r1 = PressureSurface.crestRadius(a1, r);
            float h0 = PressureSurface.crestHeight(a0, w), h1 = PressureSurface.crestHeight(a1, w);
            // Band edges run from inner to outer: r0-2.6w, r0-0.5w, crest r0, then r0+w. The
            // heights are 0, 0.55h, h, 0 and the colours are transparent, 32% alpha, full,
            // transparent. Inner radii are clamped at 0 so they never cross the centre.
            float[] rr0 = {Math.max(0f, r0 - w * 2.6f), Math.max(0f, r0 - w * 0.5f), r0, r0 + w};
            float[] rr1 = {Math.max(0f, r1 - w * 2.6f), Math.max(0f, r1 - w * 0.5f), r1, r1 + w};
            float[] hh0 = {0f, h0 * 0.55f, h0, 0f}, hh1 = {0f, h1 * 0.55f, h1, 0f};
            int[] cc = {t, soft, c, t};
            // This gives three quads per segment (12 vertices). Band b joins edge b to edge b+1.
            for (int band = 0; band < 3; band++) {
                col(vc, pose, Mth.cos(a0) * rr0[band], y + hh0[band], Mth.sin(a0) * rr0[band], cc[band]);
                col(vc, pose, Mth.cos(a1) * rr1[band], y + hh1[band], Mth.sin(a1) * rr1[band], cc[band]);
                col(vc, pose, Mth.cos(a1) * rr1[band + 1], y + hh1[band + 1], Mth.sin(a1) * rr1[band + 1], cc[band + 1]);
                col(vc, pose, Mth.cos(a0) * rr0[band + 1], y + hh0[band + 1], Mth.sin(a0) * rr0[band + 1], cc[band + 1]);
            }
        }
    }

    private static int scaleAlpha(int c, float k) {
        // k is expected in [0, 1]. With alpha 255 and k 0.32 the result is 81. Above 1 the alpha
        // passes 255 and the shift drops the excess bits.
        return ((int) ((c >>> 24) * k) << 24) | (c & 0xFFFFFF);
    }

    /** Horizontal textured ring (annulus) at height y, radius rIn..rOut:
     *  u runs around the ring ({@code uRepeat} times), v across the band. */
    static void ringTex(VertexConsumer vc, PoseStack.Pose pose, int segments,
                        float rIn, float rOut, float y, float angle, float uRepeat, int c) {
        for (int s = 0; s < segments; s++) {
            float a0 = angle + Mth.TWO_PI * s / segments, a1 = angle + Mth.TWO_PI * (s + 1) / segments;
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0), c1 = Mth.cos(a1), s1 = Mth.sin(a1);
            float u0 = uRepeat * s / segments, u1 = uRepeat * (s + 1) / segments;
            tex(vc, pose, c0 * rIn, y, s0 * rIn, c, u0, 0.0f);
            tex(vc, pose, c0 * rOut, y, s0 * rOut, c, u0, 1.0f);
            tex(vc, pose, c1 * rOut, y, s1 * rOut, c, u1, 1.0f);
            tex(vc, pose, c1 * rIn, y, s1 * rIn, c, u1, 0.0f);
        }
    }

    /** ringTex with per-edge colours (inner -> outer). */
    static void ringTex(VertexConsumer vc, PoseStack.Pose pose, int segments,
                        float rIn, float rOut, float y, float angle, float uRepeat, int innerC, int outerC) {
        for (int s = 0; s < segments; s++) {
            float a0 = angle + Mth.TWO_PI * s / segments, a1 = angle + Mth.TWO_PI * (s + 1) / segments;
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0), c1 = Mth.cos(a1), s1 = Mth.sin(a1);
            float u0 = uRepeat * s / segments, u1 = uRepeat * (s + 1) / segments;
            tex(vc, pose, c0 * rIn, y, s0 * rIn, innerC, u0, 0.0f);
            tex(vc, pose, c0 * rOut, y, s0 * rOut, outerC, u0, 1.0f);
            tex(vc, pose, c1 * rOut, y, s1 * rOut, outerC, u1, 1.0f);
            tex(vc, pose, c1 * rIn, y, s1 * rIn, innerC, u1, 0.0f);
        }
    }

    /** Textured filled disc (ring from the centre) with centre and rim colours. */
    static void disc(VertexConsumer vc, PoseStack.Pose pose, int segments,
                     float radius, float y, int centerColor, int edgeColor) {
        // With rIn 0 every inner vertex sits at the centre, so each segment is a triangle.
        ringTex(vc, pose, segments, 0f, radius, y, 0f, 1f, centerColor, edgeColor);
    }

    /** Horizontal textured square at height y, rotated by ry about the Y axis. */
    static void flat(VertexConsumer vc, PoseStack.Pose pose, float half, float y, float ry, int color) {
        float c = Mth.cos(ry) * half, s = Mth.sin(ry) * half;
        tex(vc, pose, -c + s, y, -s - c, color, 0, 0);
        tex(vc, pose, -c - s, y, -s + c, color, 0, 1);
        tex(vc, pose, c - s, y, s + c, color, 1, 1);
        tex(vc, pose, c + s, y, s - c, color, 1, 0);
    }

    /** Camera-facing quad (billboard) around the local origin. */
    static void billboard(PoseStack pose, VertexConsumer vc, float half, float roll, int color) {
        pose.pushPose();
        // Camera rotation is applied on top of the current pose. The quad faces the camera only if
        // that pose carries no rotation of its own. pushPose/popPose keep this rotation out of
        // later draws.
        pose.mulPose(Minecraft.getInstance().gameRenderer.getMainCamera().rotation());
        pose.mulPose(Axis.ZP.rotation(roll));
        PoseStack.Pose p = pose.last();
        // v=1 is at the bottom so the texture reads upright.
        tex(vc, p, -half, -half, 0, color, 0, 1);
        tex(vc, p, half, -half, 0, color, 1, 1);
        tex(vc, p, half, half, 0, color, 1, 0);
        tex(vc, p, -half, half, 0, color, 0, 0);
        pose.popPose();
    }

    /** A billboard plus a second one rolled a further quarter turn — a cheap star/glow cross. */
    static void billboardCrossed(PoseStack pose, VertexConsumer vc, float half, float roll, int color) {
        billboard(pose, vc, half, roll, color);
        pose.pushPose();
        pose.mulPose(Minecraft.getInstance().gameRenderer.getMainCamera().rotation());
        pose.mulPose(Axis.ZP.rotation(roll + Mth.HALF_PI));
        PoseStack.Pose p = pose.last();
        tex(vc, p, -half, -half, 0, color, 0, 1);
        tex(vc, p, half, -half, 0, color, 1, 1);
        tex(vc, p, half, half, 0, color, 1, 0);
        tex(vc, p, -half, half, 0, color, 0, 0);
        pose.popPose();
    }

    /** Camera-facing spikes radiating from the centre; every other spike is shorter,
     *  and lengths pulse over time. */
    static void corona(PoseStack pose, VertexConsumer vc, int points,
                       float inner, float length, float pulse, float width,
                       float roll, float time, int color, int tipColor) {
        pose.pushPose();
        pose.mulPose(Minecraft.getInstance().gameRenderer.getMainCamera().rotation());
        PoseStack.Pose p = pose.last();
        for (int i = 0; i < points; i++) {
            float a = roll + Mth.TWO_PI * i / points;
            // The i*2.1 offset keeps neighbouring spikes out of step. With pulse below 1, len
            // stays positive: length 2 and pulse 0.2 give 1.6..2.4, and odd spikes get 0.62 of
            // that.
            float len = length * (1f + pulse * Mth.sin(time * 0.13f + i * 2.1f))
                    * (i % 2 == 0 ? 1f : 0.62f);
            float c = Mth.cos(a), s = Mth.sin(a);
            // The perpendicular to the spike direction, so the base is 2*width wide.
            float px = -s * width, py = c * width;
            col(vc, p, c * inner - px, s * inner - py, 0f, color);
            col(vc, p, c * inner + px, s * inner + py, 0f, color);
            col(vc, p, c * (inner + len), s * (inner + len), 0f, tipColor);
            // The tip is repeated to make each spike a triangle within a quad.
            col(vc, p, c * (inner + len), s * (inner + len), 0f, tipColor);
        }
        pose.popPose();
    }

    /** Vertical ribbon winding around the Y axis at {@code radius}, one full turn every
     *  {@code blocksPerTurn} blocks from y0 to y1; v advances half a unit per block. */
    static void helix(VertexConsumer vc, PoseStack.Pose pose, float radius, float width, float y0, float y1,
                      float blocksPerTurn, float phase, int steps, float v0, Gradient colorAt) {
        float half = width / 2f;
        for (int i = 0; i < steps; i++) {
            float t0 = (float) i / steps, t1 = (float) (i + 1) / steps;
            float ya = y0 + (y1 - y0) * t0, yb = y0 + (y1 - y0) * t1;
            // blocksPerTurn must be non-zero. Steps must be enough per turn: 4 blocks per turn
            // over 8 blocks with 16 steps gives 8 steps per turn.
            float a0 = phase + Mth.TWO_PI * (ya - y0) / blocksPerTurn;
            float a1 = phase + Mth.TWO_PI * (yb - y0) / blocksPerTurn;
            float ax = Mth.cos(a0) * radius, az = Mth.sin(a0) * radius;
            float bx = Mth.cos(a1) * radius, bz = Mth.sin(a1) * radius;
            int ca = colorAt.at(t0), cb = colorAt.at(t1);
            float va = v0 + (ya - y0) * 0.5f, vb = v0 + (yb - y0) * 0.5f;
            // The ribbon stands vertically, width tall, with u 0 at its lower edge and 1 at its
            // upper edge.
            tex(vc, pose, ax, ya - half, az, ca, 0f, va);
            tex(vc, pose, bx, yb - half, bz, cb, 0f, vb);
            tex(vc, pose, bx, yb + half, bz, cb, 1f, vb);
            tex(vc, pose, ax, ya + half, az, ca, 1f, va);
        }
    }

    /** Swaying thread from (x0, y0, z0) to (x1, y1, z1) drawn as two crossed flat-colour
     *  strips; {@code bow} sets the sway amplitude, which is zero at both ends. */
    static void thread(VertexConsumer vc, PoseStack.Pose pose, float x0, float y0, float z0,
                       float x1, float y1, float z1, float width, float bow, float phase, int steps,
                       Gradient colorAt) {
        float half = width / 2f;
        float px = 0f, py = 0f, pz = 0f;
        // Visits steps+1 points and draws one segment between each pair. steps 0 draws nothing.
        for (int i = 0; i <= steps; i++) {
            float t = (float) i / steps;
            // sin(PI*t) is 0 at t=0 and t=1, so the ends stay pinned to the given points.
            float sway = bow * Mth.sin(Mth.PI * t) * Mth.sin(phase + t * 7f);
            float sway2 = bow * Mth.sin(Mth.PI * t) * Mth.cos(phase * 1.3f + t * 5f);
            float x = Mth.lerp(t, x0, x1) + sway;
            float y = Mth.lerp(t, y0, y1);
            float z = Mth.lerp(t, z0, z1) + sway2;
            // The first point only seeds px/py/pz.
            if (i > 0) {
                int ca = colorAt.at((float) (i - 1) / steps), cb = colorAt.at(t);
                // strip widened along x
                col(vc, pose, px - half, py, pz, ca);
                col(vc, pose, px + half, py, pz, ca);
                col(vc, pose, x + half, y, z, cb);
                col(vc, pose, x - half, y, z, cb);
                // strip widened along z
                col(vc, pose, px, py, pz - half, ca);
                col(vc, pose, px, py, pz + half, ca);
                col(vc, pose, x, y, z + half, cb);
                col(vc, pose, x, y, z - half, cb);
            }
            px = x;
            py = y;
            pz = z;
        }
    }

    /** Square crystal pillar: four upright side faces from {@code buried} below y=0 up to
     *  the shoulder at 0.62 of {@code height}, then four facets meeting at the apex
     *  (the closing edge is a degenerate quad). Drawn with the given packed light. */
    static void crystal(VertexConsumer vc, PoseStack.Pose pose, float half, float height, float buried,
                        int light, int color) {
        float neck = height * 0.62f;
        // corner and outward are index-aligned. Face f runs from corner f to corner f+1, and
        // outward[f] is that face's normal, e.g. f=0 lies at z=-half and faces -z.
        float[][] corner = {{-half, -half}, {half, -half}, {half, half}, {-half, half}};
        float[][] outward = {{0f, -1f}, {1f, 0f}, {0f, 1f}, {-1f, 0f}};
        // Side faces map u in block units across their width, so the texture repeats rather than
        // stretches.
        float w = half * 2f;                                              // one side's horizontal span
        for (int f = 0; f < 4; f++) {
            float[] p0 = corner[f], p1 = corner[(f + 1) % 4];
            float ox = outward[f][0], oz = outward[f][1];
            // upright side face (flat normal): buried foot -> shoulder
            entity(vc, pose, p0[0], -buried, p0[1], color, 0f,          neck + buried, light, ox, 0f, oz);
            entity(vc, pose, p1[0], -buried, p1[1], color, w,           neck + buried, light, ox, 0f, oz);
            entity(vc, pose, p1[0], neck, p1[1], color, w, 0f, light, ox, 0f, oz);
            entity(vc, pose, p0[0], neck, p0[1], color, 0f, 0f, light, ox, 0f, oz);
            // slanted tip facet: shoulder -> apex
            float tipH = height - neck;
            // The facet slopes by half over tipH, so ny grows as the tip flattens: half 0.5 and
            // height 2 give tipH 0.76 and ny ≈ 0.55.
            float ny = half / (float) Math.sqrt(half * half + tipH * tipH);
            entity(vc, pose, p0[0], neck, p0[1], color, 0f,        tipH, light, ox, ny, oz);
            entity(vc, pose, p1[0], neck, p1[1], color, w,         tipH, light, ox, ny, oz);
            entity(vc, pose, 0f,   height, 0f,   color, half, 0f, light, ox, ny, oz);
            // Quads take four vertices, so the apex is repeated to turn each facet into a
            // triangle.
            entity(vc, pose, 0f,   height, 0f,   color, half, 0f, light, ox, ny, oz);   // degenerate closing edge
        }
    }

    private static void entity(VertexConsumer vc, PoseStack.Pose pose, float x, float y, float z,
                               int color, float u, float v, int light, float nx, float ny, float nz) {
        // Unlike tex, this sets an overlay and a caller-supplied light for formats that carry
        // both.
        vc.addVertex(pose, x, y, z).setColor(color).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(pose, nx, ny, nz);
    }
}
