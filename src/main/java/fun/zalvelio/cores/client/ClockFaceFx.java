package fun.zalvelio.cores.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fun.zalvelio.cores.ZalveLioCores;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/** A clock face lying flat just above the core's ground.
 *
 * A dark ground plate, two hand silhouettes, the dial texture on top and
 * glowing outlines for the hands, a second hand and the bezel. The bezel
 * pulses with each bell strike after the burst. */
final class ClockFaceFx {

    /** World radius of the dial, before scaling. */
    static final float RADIUS = 7.2f;

    private static final ResourceLocation DIAL =
            ZalveLioCores.id("textures/effect/clock_dial.png");

    private static final int SILVER = 0xE5E7EF;

    private static final int INK = 0x0B0C10;

    private ClockFaceFx() {}

    static void render(CoreFx.Frame f, PoseStack pose, MultiBufferSource buffers, float a) {
        float s = f.s();
        // Each layer gets its own height, from y − 0.02 up to y + 0.07, so the stacked flat layers
        // do not fight for depth.
        float y = f.ground() + 0.05f;
        float r = RADIUS * s;
        float p = f.p();
        PoseStack.Pose last = pose.last();

        float hour = CollapseClock.hand(p, false);
        float minute = CollapseClock.hand(p, true);
        // The second hand turns four times as fast as the minute hand.
        float second = minute * 4.0f; // visual seconds
        int strike = CollapseClock.strike(f.sinceBurst());

        VertexConsumer vc = buffers.getBuffer(FxRenderTypes.SHADE);
        Fx.disc(vc, last, 64, r * 1.02f, y - 0.02f,
                Fx.argb(a * 0.66f, INK), Fx.argb(a * 0.55f, 0x1A1C22));

        hand(vc, last, hour, 3.9f * s, 0.36f * s, y + 0.02f, Fx.argb(a * 0.92f, INK));
        hand(vc, last, minute, 5.7f * s, 0.24f * s, y + 0.03f, Fx.argb(a * 0.92f, INK));

        // The dial texture brightens with each bell strike and fades back
        // until the next one.
        vc = buffers.getBuffer(FxRenderTypes.glow(DIAL));
        // bell is 1 at each strike and falls linearly to 0 over 18 ticks. For example, 27 ticks
        // after the burst gives 27 % 18 = 9, so bell = 0.5. Outside the strikes bell is 0.
        float bell = strike >= 0 ? 1.0f - (f.sinceBurst() % CollapseClock.CHIME_TICKS)
                / CollapseClock.CHIME_TICKS : 0.0f;
        Fx.flat(vc, last, r, y, 0.0f, Fx.argb(a * (0.72f + 0.28f * bell), SILVER));

        vc = buffers.getBuffer(FxRenderTypes.GLOW);
        outline(vc, last, hour, 3.9f * s, 0.36f * s, y + 0.04f,
                0.05f * s, Fx.argb(a * 0.95f, SILVER));
        outline(vc, last, minute, 5.7f * s, 0.24f * s, y + 0.05f,
                0.045f * s, Fx.argb(a * 0.95f, SILVER));

        // Ghost copies trail behind the minute hand and fade out after 0.45p.
        float smear = Fx.out(p, 0.45f, 0.1f);
        // Ghosts are spaced 0.07 rad behind the hand, with alpha stepping down from 6/7 to 1/7 of
        // the base.
        for (int i = 1; smear > 0.0f && i <= 6; i++) {
            outline(vc, last, minute - i * 0.07f, 5.7f * s, 0.24f * s, y + 0.045f,
                    0.03f * s, Fx.argb(a * smear * 0.3f * (1.0f - i / 7.0f), 0xA9AEB8));
        }

        // A thin second hand through the centre, turning four times as fast
        // as the minute hand.
        float sx = Mth.sin(second), sz = -Mth.cos(second);
        // The second hand runs from 1.4·s behind the pivot to 6.3·s ahead of it.
        Fx.thread(vc, last, -sx * 1.4f * s, y + 0.06f, -sz * 1.4f * s,
                sx * 6.3f * s, y + 0.06f, sz * 6.3f * s, 0.05f * s, 0.0f, 0.0f, 1,
                q -> Fx.argb(a * 0.85f, 0xFFFFFF));

        // Centre pin.
        Fx.softRing(vc, last, 24, 0.3f * s, 0.1f * s, y + 0.07f,
                0.0f, Fx.argb(a, 0xFFFFFF));
        // Bezel ring, pulsing with the bell.
        Fx.softRing(vc, last, 120, r * 1.0f, 0.12f * s, y + 0.06f, 0.0f,
                Fx.argb(a * (0.35f + 0.65f * bell), SILVER));
    }

    /** A kite along the hand's angle, with a short tail behind the pivot.
     * Returns the four corners as x/z pairs: tail, one side, tip, other side. */
    private static float[] kite(float angle, float length, float width) {
        float sx = Mth.sin(angle), sz = -Mth.cos(angle);
        // (nx, nz) is the hand's direction turned 90° in the x/z plane, so it gives the kite its
        // width.
        float nx = -sz, nz = sx;
        // The tail reaches 0.2·length behind the pivot and the widest point is 0.14·length ahead;
        // for length 5.7 that is 1.14 back and 0.8 forward.
        float tail = -0.2f * length;
        float waist = 0.14f * length;
        return new float[] {
                sx * tail, sz * tail,
                sx * waist + nx * width, sz * waist + nz * width,
                sx * length, sz * length,
                sx * waist - nx * width, sz * waist - nz * width,
        };
    }

    private static void hand(VertexConsumer vc, PoseStack.Pose last, float angle,
                             float length, float width, float y, int color) {
        float[] k = kite(angle, length, width);
        // The texture corners are assigned in the same order as the kite corners.
        Fx.tex(vc, last, k[0], y, k[1], color, 0.0f, 0.0f);
        Fx.tex(vc, last, k[2], y, k[3], color, 1.0f, 0.0f);
        Fx.tex(vc, last, k[4], y, k[5], color, 1.0f, 1.0f);
        Fx.tex(vc, last, k[6], y, k[7], color, 0.0f, 1.0f);
    }

    /** The hand's edges as a closed loop of threads. */
    private static void outline(VertexConsumer vc, PoseStack.Pose last, float angle,
                                float length, float width, float y, float line, int color) {
        float[] k = kite(angle, length, width);
        Fx.Gradient flat = q -> color;
        for (int i = 0; i < 4; i++) {
            // j wraps from 3 back to 0, which closes the loop.
            int j = (i + 1) % 4;
            Fx.thread(vc, last, k[i * 2], y, k[i * 2 + 1],
                    k[j * 2], y, k[j * 2 + 1], line, 0.0f, 0.0f, 1, flat);
        }
    }
}
