package fun.zalvelio.cores.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fun.zalvelio.cores.HeartExtreme;
import fun.zalvelio.cores.HeartProtocol;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;

/**
 * A visual warning around the heart's eye during each dangerous window of a trial, timed from the same
 * schedules as the windows themselves.
 *
 * Pure geometry — dark quads around the eye.
 */
final class HeartInterference {
    private HeartInterference() { }

    /** The current window's warning strength, 0..1, derived from the same schedules as the windows themselves. */
    static float strength(HeartTrialClient.State s, float a) {
        // Anything with no kind or outside the trial's length has no warning.
        if (s.kind() == null || a < 0.0F || a >= HeartProtocol.length(s.kind())) {
            return 0.0F;
        }
        HeartProtocol.Kind kind = s.kind();
        float since;
        if (HeartExtreme.owns(kind)) {
            float p = HeartExtreme.at(kind, a);
            since = p - HeartExtreme.warning(kind);
            // Past 120, MEMORY repeats its warning every 40.
            if (kind == HeartProtocol.Kind.MEMORY && p >= 120.0F) {
                since = (p - 120.0F) % 40.0F;
            }
        } else {
            since = switch (kind) {
                case CALIBRATION -> {
                    int r = HeartProtocol.calibrationRound((int) a);
                    // A negative round means no strike is scheduled. -1 then falls under the
                    // cut-off below.
                    yield r < 0 ? -1.0F : a - HeartProtocol.calibrationStrike(r);
                }
                case SPECTRUM -> {
                    int r = HeartProtocol.spectrumRound((int) a);
                    yield r < 0 ? -1.0F : a - HeartProtocol.spectrumStrike(r);
                }
                // COLLAPSE repeats every 56 and warns from 28 into each cycle. The default cycle
                // is 160, warning from 70.
                case COLLAPSE -> (a % 56.0F) - 28.0F;
                case ECLIPSE, CONDUITS -> (a % HeartProtocol.fieldCycle(kind)) - HeartProtocol.fieldWarn(kind);
                default -> (a % 160.0F) - 70.0F;
            };
        }
        if (since < 0.0F || since > 15.0F) {
            return 0.0F;
        }
        // The warning fades in over the first 2 and out from 3 over 12, ending at the 15 cut-off.
        return Fx.in(since, 0.0F, 2.0F) * Fx.out(since, 3.0F, 12.0F);
    }

    /** Drawn at the origin (the core), around the eye. */
    static void render(PoseStack pose, MultiBufferSource buffers, HeartTrialClient.State s, float a, float t) {
        float k = strength(s, a);
        // Below 0.01 nothing is drawn, not even a buffer fetch.
        if (k < 0.01F) {
            return;
        }
        // dark quads, drawn with the VOID render type
        VertexConsumer vc = buffers.getBuffer(FxRenderTypes.VOID);
        PoseStack.Pose last = pose.last();
        float eye = s.eye();

        // the rim: three layers of twelve fragments, the outer layers with gaps
        for (int layer = 0; layer < 3; layer++) {
            float radius = 2.05F + layer * 0.20F + k * 0.12F;
            float lift = (layer - 1) * k * 0.26F;
            int colour = layer == 0 ? 0x080410 : layer == 1 ? 0xEDFFF9 : 0x9A6BFF;
            float width = layer == 0 ? 0.15F : 0.035F;
            for (int i = 0; i < 12; i++) {
                // The outer layers drop every fourth fragment: layer 1 drops i = 3, 7 and 11,
                // layer 2 drops i = 2, 6 and 10.
                if (layer > 0 && (i + layer) % 4 == 0) {
                    continue;
                }
                float angle = i * Mth.TWO_PI / 12.0F;
                // Each fragment spans 0.4608 rad of its 0.5236 rad (2π / 12) slot, leaving a gap
                // before the next.
                float b = angle + 0.46076694F;
                // Even fragments stand 0.10 further out, giving a jagged rim.
                float r = radius + ((i & 1) == 0 ? 0.10F : 0.0F);
                float x = r * Mth.cos(angle) + lift;
                float y = eye + r * Mth.sin(angle);
                float x2 = r * Mth.cos(b) + lift;
                float y2 = eye + r * Mth.sin(b);
                HeartExtremeCharge.darkQuad(vc, last, x, y, lift, x2, y2, lift, x2 + width * Mth.cos(b),
                        y2 + width * Mth.sin(b), lift, x + width * Mth.cos(angle), y + width * Mth.sin(angle),
                        lift, Fx.argb(0.80F * k, colour));
                HeartExtremeCharge.darkQuad(vc, last, -width, y, x, width, y, x, width, y2, x2, -width, y2, x2,
                        Fx.argb(0.65F * k, colour));
            }
        }

        // the seams: six thin slanted needles circling the eye
        for (int i = 0; i < 6; i++) {
            float angle = i * Mth.TWO_PI / 6.0F + t * 0.003F;
            // The needles close in as the warning strengthens, from radius 2.8 at k = 0 to 2.2 at
            // k = 1.
            float r = 2.2F + (1.0F - k) * 0.6F;
            float x = r * Mth.cos(angle);
            float z = r * Mth.sin(angle);
            // Needle heights cycle through −0.7, 0 and +0.7 around the eye.
            float y = eye + (i % 3 - 1) * 0.7F;
            HeartExtremeCharge.darkQuad(vc, last, x, y, z, x + 0.20F, y + 0.06F, z, x + 0.35F * k, y + 0.5F, z,
                    x - 0.04F, y + 0.24F, z, Fx.argb(0.70F * k, i % 2 == 0 ? 0x080410 : 0xB4FFE6));
        }
    }
}
