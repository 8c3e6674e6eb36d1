/*
 * Draws the twelve zodiac glyphs as a ring of flat line art that turns slowly around the origin
 * and bobs up and down, fading each sign in and out at its own point in the frame's phase. Each
 * glyph is a set of polylines on a small integer grid. The grid is scaled by the frame size and
 * turned into thin quads by line. The quads are drawn twice: first wide and faint in blue, then
 * narrow and brighter in pale cyan. A pair of side brackets frames each glyph.
 */
package fun.zalvelio.cores.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.util.Mth;

final class ZodiacFx {

    /**
     * Indexed by sign number 0 to 11 in render, so it must keep exactly twelve entries in that
     * order. Each inner array is one polyline of flat x,y pairs joined in sequence on a grid
     * running from -4 to 4, and it must have even length or render reads past its end.
     */
    private static final float[][][] GLYPHS = {
        // Aries ♈ — two rams' horns
        {{-3, 2, -3, 3, -2, 4, -1, 4, 0, 3, 0, -4}, {3, 2, 3, 3, 2, 4, 1, 4, 0, 3}},
        // Taurus ♉ — head with two horns
        {{-3,4,-3,2,-2,1,2,1,3,2,3,4}, {-2,1,-3,0,-3,-2,-2,-3,2,-3,3,-2,3,0,2,1}},
        // Gemini ♊ — twin columns
        {{-3,4,0,3,3,4}, {-3,-4,0,-3,3,-4}, {-2,3,-2,-3}, {2,3,2,-3}},
        // Cancer ♋ — twin bubbles
        {{-4,2,-2,3,1,3,3,2}, {-4,2,-4,0,-2,0,-2,2,-4,2}, {4,-2,2,-3,-1,-3,-3,-2}, {4,-2,4,0,2,0,2,-2,4,-2}},
        // Leo ♌ — mane and curled tail
        {{-3,-1,-4,0,-4,2,-3,3,-1,3,0,2,0,0,-1,-1,-3,-1}, {0,2,0,4,2,4,3,3,3,1,1,-3,2,-4,4,-3}},
        // Virgo ♍ — with sweeping arm
        {{-4,3,-4,-3}, {-4,2,-3,3,-2,2,-2,-3}, {-2,2,-1,3,0,2,0,-3}, {0,2,2,3,3,2,3,-1,1,-3,0,-4,3,-4}},
        // Libra ♎ — horns and balance bar
        {{-4,-3,4,-3}, {-4,0,-2,0,-2,2,-1,3,1,3,2,2,2,0,4,0}},
        // Scorpio ♏ — barbed stinger
        {{-4,3,-4,-3}, {-4,2,-3,3,-2,2,-2,-3}, {-2,2,-1,3,0,2,0,-3,2,-3,4,-1}, {2,-1,4,-1,4,-3}},
        // Sagittarius ♐ — drawn arrow
        {{-3,-3,3,3}, {-1,3,3,3,3,-1}, {-3,1,1,-3}},
        // Capricorn ♑ — head and curling tail
        {{-4,3,-3,0,-2,3,0,3,0,-3,2,-4,4,-3,4,-1,3,0,1,-2,0,-3}},
        // Aquarius ♒ — double wave
        {{-4,2,-2,4,0,2,2,4,4,2}, {-4,-2,-2,0,0,-2,2,0,4,-2}},
        // Pisces ♓ — two fish and a tie cord
        {{-3,4,-2,2,-2,-2,-3,-4}, {3,4,2,2,2,-2,3,-4}, {-4,0,4,0}}
    };

    private ZodiacFx() {}

    /**
     * Multiplies a fade-in factor and a fade-out factor whose start points are staggered by sign
     * index. Sign 0 starts fading in at phase 0.10 and out at 0.76; sign 11 starts at 0.199 and
     * 0.925, so later signs appear and leave later.
     */
    static float visibility(int sign, float phase) {
        return Fx.in(phase, 0.10F + sign * 0.009F, 0.10F) * Fx.out(phase, 0.76F + sign * 0.015F, 0.035F);
    }

    static void render(CoreFx.Frame f, PoseStack stack, VertexConsumer vc) {
        float s = f.s();
        float radius = 10.5F * s;
        for (int i = 0; i < 12; i++) {
            float a = visibility(i, f.p());
            // Invisible signs are skipped entirely, which also avoids pushing a pose for them.
            if (a <= 0) continue;
            // Signs are spaced 30 degrees apart, and the whole ring advances with time.
            float angle = f.t() * 0.01F + Mth.TWO_PI * i / 12F;
            stack.pushPose();
            stack.translate(Mth.cos(angle) * radius, (4.0F + 0.20F * Mth.sin(f.t() * 0.02F + i)) * s,
                    Mth.sin(angle) * radius);
            // Turns the glyph about the vertical axis by a quarter turn minus its orbit angle, so
            // its facing follows its place on the ring.
            stack.mulPose(Axis.YP.rotation(-angle + Mth.HALF_PI));
            // Grid units of 0.20*s put a glyph's -4..4 extent at -0.8*s..0.8*s, inside the
            // brackets at ±1.15*s.
            float unit = 0.20F * s;
            // Pass 0 lays a wide, dim underlay of width 0.075*s at alpha 0.14. Pass 1 draws the
            // narrow, bright core of width 0.024*s at alpha 0.72 over it.
            for (int pass = 0; pass < 2; pass++) {
                int color = Fx.argb(a * (pass == 0 ? 0.14F : 0.72F), pass == 0 ? 0x2685ee : 0xacf3ff);
                for (float[] path : GLYPHS[i]) {
                    for (int k = 2; k < path.length; k += 2)
                        line(vc, stack.last(), path[k - 2] * unit, path[k - 1] * unit, path[k] * unit,
                                path[k + 1] * unit, (pass == 0 ? 0.075F : 0.024F) * s, color);
                }
            }
            int c = Fx.argb(a * 0.40F, 0x3bb8ff);
            // Each side gets a vertical bar from y 0.8*s to -0.8*s plus a short tick angled inward
            // at its top.
            for (int side : new int[] {-1, 1}) {
                line(vc, stack.last(), side * 1.15F * s, 0.80F * s, side * 1.15F * s, -0.80F * s,
                        0.016F * s, c);
                line(vc, stack.last(), side * 1.15F * s, 0.80F * s, side * 0.95F * s, 1.0F * s,
                        0.016F * s, c);
            }
            stack.popPose();
        }
    }

    /**
     * Emits one quad of four vertices at z 0, offset by half the width along the segment's normal.
     * For (0,0)→(1,0) with width 0.1 the normal is (0,0.05), giving (0,0.05), (0,-0.05),
     * (1,-0.05), (1,0.05).
     */
    private static void line(VertexConsumer vc, PoseStack.Pose pose,
            float x, float y, float xx, float yy, float width, int color) {
        float dx = xx - x, dy = yy - y;
        float len = Mth.sqrt(dx * dx + dy * dy);
        // Near-zero segments are dropped because dividing by len would give NaN offsets.
        if (len < 1.0E-5F) return;
        float nx = -dy / len * width * 0.5F, ny = dx / len * width * 0.5F;
        Fx.col(vc, pose, x + nx, y + ny, 0, color);
        Fx.col(vc, pose, x - nx, y - ny, 0, color);
        Fx.col(vc, pose, xx - nx, yy - ny, 0, color);
        Fx.col(vc, pose, xx + nx, yy + ny, 0, color);
    }
}
