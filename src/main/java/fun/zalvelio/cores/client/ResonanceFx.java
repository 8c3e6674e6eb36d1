/*
 * Draws one client frame of the resonance activation into the GLOW buffer, driven by the frame's
 * progress p, scale s, time t and ticks since the burst. Satellite positions come from
 * OrbitalMotion, so the tails, the threads between satellites and the diamonds stay on the same
 * paths that ResonanceScript uses for its particles. After the satellites come the eye petals, the
 * rising column, up to three shock rings, and finally ZodiacFx on the same vertex consumer. Each
 * satellite diamond changes the pose only between a push and a pop, so later passes see the
 * caller's pose.
 */
package fun.zalvelio.cores.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import fun.zalvelio.cores.ActivationStyle;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;

/**
 * Резонанс: двенадцать спутников на орбитах с хвостами и нитями между собой, лепестки глаза
 * вокруг центра, столб вверх и ударные кольца после вспышки.
 */
final class ResonanceFx {

    private ResonanceFx() {
    }

    static final float LENS_HEIGHT = 7F;

    static void render(CoreFx.Frame f, PoseStack stack, MultiBufferSource buffers) {
        float p = f.p();
        float s = f.s();
        float t = f.t();
        float age = f.sinceBurst();
        // Product of an in-ramp and an out-ramp of p. Every element scaled by it vanishes when
        // either ramp is zero.
        float a = Fx.in(p, 0.01F, 0.10F) * Fx.out(p, 0.84F, 0.15F);
        VertexConsumer vc = buffers.getBuffer(FxRenderTypes.GLOW);

        // Орбиты и высота центра берутся из OrbitalMotion.
        OrbitalMotion.radius(p, age);
        float centre = OrbitalMotion.centre(p) * s;

        // ── Спутники: хвост из отрезков по прошлым положениям и нить к соседу через одного.
        for (int i = 0; i < OrbitalMotion.SATELLITES; i++) {
            OrbitalMotion.Point pos = OrbitalMotion.point(i, t, p, age);
            // Хвост позади спутника, тоньше и прозрачнее к концу.
            for (int k = 0; k < 24; k++) {
                float delay = k * 0.6F;
                OrbitalMotion.Point q = OrbitalMotion.point(i, t - delay, p, age);
                OrbitalMotion.Point Q = OrbitalMotion.point(i, t - delay - 0.6F, p, age);
                float alpha = a * (1F - k / 24F) * 0.68F;
                Fx.thread(vc, stack.last(), q.x() * s, q.y() * s, q.z() * s, Q.x() * s, Q.y() * s, Q.z() * s,
                        (0.025F + 0.055F * (1F - k / 24F)) * s, 0F, 0F, 1,
                        Fx.fade(Fx.argb(alpha, 0xB7F7FF), Fx.argb(alpha * 0.8F, 0x2F87FA)));
            }

            // Links each satellite to the one two indices ahead. The modulo wraps the last indices
            // back to the start, so every satellite draws exactly one thread.
            OrbitalMotion.Point next = OrbitalMotion.point((i + 2) % OrbitalMotion.SATELLITES, t, p, age);
            float web = Fx.in(p, 0.26F, 0.20F) * Fx.out(p, 0.83F, 0.12F);
            Fx.thread(vc, stack.last(), pos.x() * s, pos.y() * s, pos.z() * s,
                    next.x() * s, next.y() * s, next.z() * s, 0.045F * s, 0.12F * s, t * 0.025F, 12,
                    Fx.fade(Fx.argb(web * 0.30F, 0x429CFF), Fx.argb(web * 0.30F, 0xB9F5FF)));

            // Translating and rotating inside push/pop keeps each diamond's transform from leaking
            // into the next satellite or into the eye and rings. Adding i to the Y angle gives
            // each satellite its own phase.
            stack.pushPose();
            stack.translate(pos.x() * s, pos.y() * s, pos.z() * s);
            stack.mulPose(Axis.YP.rotation(t * 0.08F + i));
            stack.mulPose(Axis.ZP.rotation(t * 0.04F));
            diamond(vc, stack, 0.18F * s, Fx.argb(a * 0.9F, 0xD4FAFF));
            stack.popPose();
        }

        // ── Глаз: шесть лепестков вокруг центра, раскрываются после вспышки.
        float iris = Fx.in(p, 0.25F, 0.18F) * Fx.out(p, 0.78F, 0.16F);
        for (int blade = 0; blade < 6; blade++) {
            // Blades are spaced a sixth of a turn apart. B adds the same π/3 (1.0471976), so each
            // petal reaches exactly to where the next one starts.
            float turn = t * 0.035F + blade * Mth.TWO_PI / 6F;
            // Grows from 1 toward 6 over 42 ticks after the burst, which moves the outer edge from
            // 3.2·s toward 8.2·s.
            float spread = 1 + 5 * Fx.in(age, 0, 42);
            float inner = 0.85F * s;
            float outer = (2.2F + spread) * s;
            float A = turn + 0.62F;
            float B = turn + 1.0471976F;
            // Four vertices per petal: bright inner points at turn and B, and faint outer points
            // at A (raised 0.45·s) and at B (lowered 0.12·s), which gives the petal a tilt.
            Fx.col(vc, stack.last(), Mth.cos(turn) * inner, centre, Mth.sin(turn) * inner,
                    Fx.argb(iris * 0.45F, 0xBDFAFF));
            Fx.col(vc, stack.last(), Mth.cos(A) * outer, centre + 0.45F * s, Mth.sin(A) * outer,
                    Fx.argb(iris * 0.08F, 0x277CFF));
            Fx.col(vc, stack.last(), Mth.cos(B) * outer, centre - 0.12F * s, Mth.sin(B) * outer,
                    Fx.argb(iris * 0.08F, 0x277CFF));
            Fx.col(vc, stack.last(), Mth.cos(B) * inner, centre, Mth.sin(B) * inner,
                    Fx.argb(iris * 0.45F, 0xBDFAFF));
        }

        // ── Столб от основания луча вверх, пока идёт сбор.
        float gather = Fx.in(p, 0.42F, 0.13F) * Fx.out(p, 0.68F, 0.15F);
        // The column starts at the beam base that CoreAim gives for this style and core size, and
        // it ends 31·s above the orbit centre.
        float eye = CoreAim.beamBase(ActivationStyle.RESONANCE, f.core().size(), p);
        if (gather > 0.0F) {
            Fx.tubeColor(vc, stack.last(), 8, (0.24F + 0.30F * Fx.in(p, 0.42F, 0.13F)) * s,
                    eye, centre + 31.0F * s, 0.0F,
                    Fx.fade(Fx.argb(gather * 0.58F, 0x98EFFF), Fx.argb(0.0F, 0x2A84FF)), 24);
        }

        // ── Три ударных кольца после вспышки, с шагом в 10 тиков.
        if (age >= 0) {
            for (int i = 0; i < 3; i++) {
                // Ring i starts 10·i ticks after the burst and lasts 44 ticks. At age 20, ring 0
                // has q≈0.45, ring 1 has q≈0.23 and ring 2 has just begun.
                float q = (age - i * 10) / 44F;
                if (q < 0 || q >= 1) continue;
                Fx.shockFront(vc, stack.last(), 64, (1.3F + 12F * Fx.easeOut(q)) * s, 0.13F * s,
                        centre, 0F, Fx.argb((1F - q) * a * 0.65F, 0xB3F4FF));
            }
        }

        ZodiacFx.render(f, stack, vc);
    }

    private static void ellipse(VertexConsumer vc, PoseStack stack, float radius, float squash, float width, float a, int color) {
        stack.pushPose();
        stack.scale(1F, 1F, squash);
        Fx.softRing(vc, stack.last(), 64, radius, width, 0F, 0F, Fx.argb(a, color));
        stack.popPose();
    }

    /**
     * Builds an octahedron from eight faces: for each quarter of the equator, one face goes to the
     * top apex and one to the bottom apex, with the apex 1.6·r from the centre.
     */
    private static void diamond(VertexConsumer vc, PoseStack stack, float r, int color) {
        for (int side = 0; side < 4; side++) {
            float a = side * Mth.HALF_PI;
            float b = (side + 1) * Mth.HALF_PI;
            for (int y : new int[]{-1, 1}) {
                Fx.col(vc, stack.last(), Mth.cos(a) * r, 0, Mth.sin(a) * r, color);
                Fx.col(vc, stack.last(), Mth.cos(b) * r, 0, Mth.sin(b) * r, color);
                // The apex is emitted twice, so each four-vertex group has its last two vertices
                // at one point and forms a triangular face.
                Fx.col(vc, stack.last(), 0, y * r * 1.6F, 0, color);
                Fx.col(vc, stack.last(), 0, y * r * 1.6F, 0, color);
            }
        }
    }
}
