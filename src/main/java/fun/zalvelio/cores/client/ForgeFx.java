package fun.zalvelio.cores.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import fun.zalvelio.cores.CoreSize;
import fun.zalvelio.cores.ZalveLioCores;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The Forge Core's rendered effect, built from procedural geometry driven by
 * {@link CoreFx.Frame}:
 * <ul>
 *   <li><b>Accretion disk</b>: a dark underlay ring and two glowing, rotating bands.</li>
 *   <li><b>Jets</b>: gated by {@link PulsarSequence#jetPower}, with faint glow cones, red
 *       sheath tubes, an orange outer shell and a white-hot core.</li>
 *   <li><b>Poloidal field</b>: dipole field-line shells around the hollow centre,
 *       brightening with heat.</li>
 *   <li><b>Shock fronts</b>: expanding rings on the ground after the burst.</li>
 * </ul>
 */
final class ForgeFx {

    private ForgeFx() {}

    // Heat ramp, from white-hot down to crimson.
    static final int WHITE_HOT = 0xFFF3CF;
    static final int YELLOW = 0xFFC25A;
    static final int ORANGE = 0xFF7A1F;
    static final int RED = 0xE8301A;
    static final int CRIMSON = 0x9E1408;

    private static final ResourceLocation BEAM =
            ZalveLioCores.id("textures/effect/beam_core.png");
    private static final ResourceLocation SHELL =
            ZalveLioCores.id("textures/effect/beam_shell.png");
    private static final ResourceLocation HALO =
            ZalveLioCores.id("textures/effect/halo.png");
    private static final ResourceLocation ACCRETION =
            ZalveLioCores.id("textures/effect/accretion.png");

    /** Tilt of the jet axis from the vertical (rad). */
    private static final float TILT = 0.32F;

    static void render(CoreFx.Frame f, PoseStack pose, MultiBufferSource buffers) {
        float p = f.p();
        float S = f.s() * 1.12F;
        float tt = f.t();
        float sinceB = f.sinceBurst();

        // Envelope multiplied into both power and heat, so every effect driven by them rises and
        // falls with it.
        float em = Fx.in(p, 0.025F, 0.12F) * Fx.out(p, 0.84F, 0.14F);
        float angle = PulsarSequence.angle(tt, f.run().ticks);
        float pillar = PulsarSequence.centre(f.core().size() == CoreSize.LARGE, p);
        float power = PulsarSequence.jetPower(p) * em;
        float heat = PulsarSequence.heat(p) * em;
        // The jet tilt eases in with p instead of starting at full TILT.
        float tilt = TILT * Fx.in(p, 0.24F, 0.16F);

        // Floor bloom under the forge.
        float jetLen = 60F * S;
        // Captured before the pillar translate, so floor effects stay at f.ground() whatever the
        // pillar height.
        PoseStack.Pose ground = pose.last();
        VertexConsumer glow = buffers.getBuffer(FxRenderTypes.glow(HALO));
        Fx.flat(glow, ground, 9F * S, f.ground() + 0.04F, 0,
                Fx.argb(heat * 0.55F, ORANGE));

        glow = buffers.getBuffer(FxRenderTypes.GLOW);
        // Pulsing glow ring on the floor.
        Fx.softRing(glow, ground, 64, (3F + 0.4F * Mth.sin(tt * 0.15F)) * S, 0.25F * S,
                f.ground() + 0.06F, 0, Fx.argb(heat * 0.6F, RED));
        // Two shock fronts expanding after the burst, the second one 9 ticks later.
        for (int k = 0; k < 2; k++) {
            // Fronts are 9 ticks apart and each lives 38 ticks. At sinceB = 20 the first is at k01
            // ≈ 0.53 and the second at 11/38 ≈ 0.29. Before the burst sinceB is negative, so
            // neither draws.
            float since = sinceB - k * 9;
            float k01 = since / 38F;
            if (k01 >= 0 && k01 < 1) {
                Fx.shockFront(glow, ground, 72, (2F + 16F * Fx.easeOut(k01)) * S, 0.25F * S,
                        f.ground() + 0.08F, 0,
                        Fx.argb((1F - k01) * 0.9F, k == 0 ? YELLOW : ORANGE));
            }
        }

        // Disk, field and jets at the pillar centre.
        pose.pushPose();
        pose.translate(0, pillar, 0);
        PoseStack.Pose body = pose.last();

        // Dark underlay disk, drawn first.
        VertexConsumer occl = buffers.getBuffer(FxRenderTypes.tinted(ACCRETION));
        // Sits 0.05·S below the glow disk and is slightly wider on both edges, and it turns the
        // opposite way.
        Fx.ringTex(occl, body, 72, 1.6F * S, 7.2F * S, -0.05F * S, -angle * 0.05F, 3F,
                Fx.argb(heat * 0.7F, 0x2A0A05), Fx.argb(heat * 0.5F, 0x140504));

        // Glowing disk, fading out toward its outer edge.
        glow = buffers.getBuffer(FxRenderTypes.glow(ACCRETION));
        Fx.ringTex(glow, body, 72, 1.5F * S, 6.6F * S, 0, angle * 0.06F, 3F,
                Fx.argb(heat, WHITE_HOT), Fx.argb(0F, CRIMSON));
        // Narrower band, rotating faster.
        Fx.ringTex(glow, body, 72, 1.8F * S, 5.4F * S, 0.04F * S, angle * 0.09F + 1.3F, 2F,
                Fx.argb(heat * 0.8F, YELLOW), Fx.argb(0F, RED));

        // Poloidal field: dipole shells about the tilted jet axis.
        pose.mulPose(Axis.YP.rotation(angle));
        // Y spin then Z tilt makes the jet axis lean by tilt and precess with angle. The field,
        // jets and sparks below all inherit this pose.
        pose.mulPose(Axis.ZP.rotation(tilt));
        PoseStack.Pose spin = pose.last();
        glow = buffers.getBuffer(FxRenderTypes.GLOW);
        field(glow, spin, S, tt, angle, heat);

        // Same threshold as the spark loop below; keep them equal so jets and sparks appear
        // together.
        if (power > 0.002F) {
            // Faint glow cones, upright, opening by the tilt angle.
            pose.pushPose();
            // Undoing the tilt stands the cone upright. With half-angle equal to tilt, its surface
            // reaches the leaning jet as it precesses. At tilt 0 the cone collapses to a line.
            pose.mulPose(Axis.ZP.rotation(-tilt)); // cone to level
            cone(glow, pose.last(), tilt, 1.5F * S, jetLen * 0.55F,
                    Fx.argb(power * 0.07F, ORANGE));
            // Flipping half a turn about X mirrors the cone onto the lower pole.
            pose.mulPose(Axis.XP.rotation(Mth.PI)); // down
            cone(glow, pose.last(), tilt, 1.5F * S, jetLen * 0.55F,
                    Fx.argb(power * 0.07F, ORANGE));
            pose.popPose();

            // Red sheath tube around each jet.
            for (int pole = 0; pole < 2; pole++) {
                pose.pushPose();
                if (pole == 1) pose.mulPose(Axis.XP.rotation(Mth.PI));
                Fx.Gradient occlC = Fx.fade(Fx.argb(power * 0.30F, RED), Fx.argb(0F, CRIMSON));
                Fx.tubeColor(glow, pose.last(), 10, 2.4F * S, 0.30F * S, 9F * S, 0.60F * S,
                        jetLen, tt * 0.01F, occlC, 16);
                pose.popPose();
            }
            // Jet shell over the white core.
            jets(pose, buffers.getBuffer(FxRenderTypes.glow(SHELL)), S, jetLen, tt, power, false);
            jets(pose, buffers.getBuffer(FxRenderTypes.glow(BEAM)), S, jetLen, tt, power, true);
        }

        // Sparks running up both jets.
        glow = buffers.getBuffer(FxRenderTypes.glow(HALO));
        for (int pole = 0; pole < 2 && power > 0.002F; pole++) {
            for (int i = 0; i < 10; i++) {
                float u = (i + (tt * 0.06F) % 1F) / 10F;
                pose.pushPose();
                pose.translate(0, (pole == 0 ? 1 : -1) * (1.2F * S + u * jetLen * 0.7F), 0);
                Fx.billboard(pose, glow, (1.3F - 0.7F * u) * S, 0,
                        Fx.argb(power * (1F - u) * 0.85F, i % 3 == 0 ? WHITE_HOT : YELLOW));
                pose.popPose();
            }
        }

        // Central glow, flaring on the burst.
        float burst = sinceB >= 0 ? Fx.out(sinceB, 2F, 26F) : 0;
        Fx.billboard(pose, glow, (1.8F + 1.6F * heat + 6F * burst) * S, tt * 0.02F,
                Fx.argb(Math.max(heat * 0.8F, burst), WHITE_HOT));
        Fx.billboard(pose, glow, (3.5F + 2F * heat) * S, -tt * 0.015F,
                Fx.argb(heat * 0.45F, ORANGE));

        // Matches the push before the pillar translate, so none of the spin or tilt leaks to the
        // caller.
        pose.popPose();
    }

    /**
     * Draws both jets, up and down: either the thin white-hot core or the wider orange
     * outer shell.
     */
    private static void jets(PoseStack pose, VertexConsumer buf, float s, float length, float tt,
            float power, boolean inner) {
        for (int pole = 0; pole < 2; pole++) {
            pose.pushPose();
            if (pole == 1) pose.mulPose(Axis.XP.rotation(Mth.PI));
            if (inner) {
                // The core runs to 0.92 of the length and the shell to 0.80, so the white tip
                // shows past the shell.
                Fx.tube(buf, pose.last(), 6, 0.34F * s, 0.10F * s, 3F * s, 0.5F * s,
                        length * 0.92F, tt * 0.2F, 1F, -tt * 0.35F, 0.25F,
                        Fx.fade(Fx.argb(power, WHITE_HOT), Fx.argb(0F, YELLOW)), 14);
            } else {
                Fx.tube(buf, pose.last(), 8, 1.05F * s, 0.20F * s, 6F * s, 0.55F * s,
                        length * 0.80F, -tt * 0.1F, 2F, -tt * 0.18F, 0.12F,
                        Fx.fade(Fx.argb(power * 0.85F, ORANGE), Fx.argb(0F, RED)), 14);
            }
            pose.popPose();
        }
    }

    /**
     * Poloidal-field wireframe: three dipole shells of six field lines each about the
     * jet axis, with bright charge pulses travelling along the lines, brightening with heat.
     */
    private static void field(VertexConsumer buf, PoseStack.Pose pose, float s, float tt,
            float angle, float heat) {
        // Nothing is drawn until heat is visible.
        if (heat <= 0.004F) return;
        int meridians = 6;
        int steps = 24;
        for (int shell = 0; shell < 3; shell++) {
            // Shell radii are 2.8·S, 4.1·S and 5.4·S.
            float rMax = (2.8F + 1.3F * shell) * s;
            // Start and end each line where it meets the hollow centre's radius.
            float theta0 = (float) Math.asin(Math.sqrt(1.5F * s / rMax));
            // A dipole line has r = rMax·sin²θ, so it meets radius 1.5·S where sinθ =
            // √(1.5·S/rMax). For shell 0, √(1.5/2.8) ≈ 0.732, so θ0 ≈ 0.82 rad. Every rMax is at
            // least 2.8·S, which keeps the root at or below 1 as long as s is non-zero.
            for (int m = 0; m < meridians; m++) {
                // Lines are 60° apart; each shell is offset by 0.5 rad and they all drift slowly
                // against the disk spin.
                float phi = m * Mth.TWO_PI / meridians + shell * 0.5F - angle * 0.06F;
                float cx = Mth.cos(phi);
                float cz = Mth.sin(phi);
                float px = 0, py = 0, pz = 0;
                for (int i = 0; i <= steps; i++) {
                    // Symmetric about the equator, so each line runs from the upper edge of the
                    // hollow to the lower one, with y along the jet axis.
                    float theta = Mth.lerp(i / (float) steps, theta0, Mth.PI - theta0);
                    float st = Mth.sin(theta);
                    float r = rMax * st * st;
                    float x = r * st * cx;
                    float y = r * Mth.cos(theta);
                    float z = r * st * cz;
                    // The first point only seeds the previous position; segments start from the
                    // second.
                    if (i > 0) {
                        // Segments near the moving pulse positions are drawn bright and thicker.
                        float u = i / (float) steps;
                        // The modulo by 0.5 gives two pulses per line. Each is 0.06 of u wide,
                        // which covers one or two of the 24 segments. The m·0.17 term staggers
                        // pulses between lines.
                        boolean charged = Math.abs(((u + tt * 0.02F + m * 0.17F) % 0.5F) - 0.25F) < 0.03F;
                        float wave = charged ? 1F : 0F;
                        // Base alpha drops per shell: 0.40, 0.32 and 0.24 of heat. Only the inner
                        // shell is yellow.
                        int c = Fx.lerpArgb(wave, Fx.argb(heat * (0.40F - 0.08F * shell), shell == 0 ? YELLOW : ORANGE),
                                Fx.argb(heat, WHITE_HOT));
                        Fx.thread(buf, pose, px, py, pz, x, y, z,
                                (charged ? 0.20F : 0.10F) * s, 0, 0, 1, q -> c);
                    }
                    px = x;
                    py = y;
                    pz = z;
                }
            }
        }
    }

    /** Soft cone from {@code from} to {@code to}, fading from the full colour to transparent. */
    private static void cone(VertexConsumer buf, PoseStack.Pose pose, float angle, float from,
            float to, int color) {
        int ring = 32;
        int rows = 6;
        // Radius grows as y·tan(angle), so the cone's apex is at the origin even though drawing
        // starts at from.
        float k = (float) Math.tan(angle);
        for (int i = 0; i < ring; i++) {
            float a0 = Mth.TWO_PI * i / ring;
            float a1 = Mth.TWO_PI * (i + 1) / ring;
            for (int j = 0; j < rows; j++) {
                float y0 = Mth.lerp(j / (float) rows, from, to);
                float y1 = Mth.lerp((j + 1) / (float) rows, from, to);
                // The masked colour keeps RGB with alpha 0, so each row fades from full colour at
                // from to transparent at to.
                int c0 = Fx.lerpArgb(j / (float) rows, color, color & 0xFFFFFF);
                int c1 = Fx.lerpArgb((j + 1) / (float) rows, color, color & 0xFFFFFF);
                Fx.col(buf, pose, Mth.cos(a0) * y0 * k, y0, Mth.sin(a0) * y0 * k, c0);
                Fx.col(buf, pose, Mth.cos(a1) * y0 * k, y0, Mth.sin(a1) * y0 * k, c0);
                Fx.col(buf, pose, Mth.cos(a1) * y1 * k, y1, Mth.sin(a1) * y1 * k, c1);
                Fx.col(buf, pose, Mth.cos(a0) * y1 * k, y1, Mth.sin(a0) * y1 * k, c1);
            }
        }
    }
}
