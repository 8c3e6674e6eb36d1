/*
 * Renders one frame of the classic activation from a CoreFx.Frame. Rays burst from the core
 * between RAYS_FROM and RAYS_TO. A ground shock ring spreads for 44 ticks after the burst. From
 * 0.55p to PILLAR_TO, a two-layer beacon-textured tube runs from 0 up to f.sky(). The ray layout
 * is seeded by the core's block position, so every frame rebuilds the same rays. The rays are
 * drawn twice, into the colour and the depth ray render types. render keeps no state and writes
 * straight into buffers fetched from the MultiBufferSource.
 */
package fun.zalvelio.cores.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fun.zalvelio.cores.CoreColor;
import fun.zalvelio.cores.CoreSize;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BeaconRenderer;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Classic activation: rays bursting from the core, a ground shock front after
 * the burst at 0.55p, then a beacon-textured pillar up to the sky. */
final class ClassicFx {

    /**
     * Together with -0.5, this places each ray's three tip corners 120 degrees apart on a circle
     * whose radius is the ray width.
     */
    private static final float HALF_SQRT_3 = (float) (Math.sqrt(3.0) / 2.0);

    private static final float RAYS_FROM = 0.12f;
    private static final float RAYS_TO = 0.92f;
    private static final float PILLAR_TO = 0.95f;

    private ClassicFx() {}

    static void render(CoreFx.Frame f, PoseStack pose, MultiBufferSource buffers) {
        float p = f.p();
        CoreSize size = f.run().size;
        CoreColor color = f.run().color;
        // The packed block position seeds the ray RNG, so each core gets its own fixed ray layout
        // that stays stable from frame to frame.
        long seed = f.core().getBlockPos().asLong();

        if (p >= RAYS_FROM && p < RAYS_TO) {
            // The same geometry goes into both ray render types. Both calls use the same seed, so
            // the depth triangles match the colour triangles exactly.
            rays(pose, p, size, color, seed, buffers.getBuffer(RenderType.dragonRays()));
            rays(pose, p, size, color, seed, buffers.getBuffer(RenderType.dragonRaysDepth()));
        }

        // The ring lasts 44 ticks after the burst, and negative sinceBurst values are skipped. Its
        // radius eases from 0.8 to 15.8 times f.s(), and its alpha falls linearly from 0.8; q =
        // 0.5 gives alpha 0.4.
        if (f.sinceBurst() >= 0 && f.sinceBurst() < 44.0f) {
            float q = f.sinceBurst() / 44.0f;
            Fx.shockFront(buffers.getBuffer(FxRenderTypes.GLOW), pose.last(), 64,
                    (0.8f + 15.0f * Fx.easeOut(q)) * f.s(), 0.24f * f.s(), f.ground() + 0.08f,
                    0.0f, Fx.argb((1.0f - q) * 0.8f, color.light));
        }

        Level level = f.core().getLevel();
        if (p < 0.55f || p >= PILLAR_TO || level == null) {
            return;
        }
        // q rescales the pillar window to 0..1 for the Fx.in ramps; for example, p = 0.75 gives
        // (0.75 - 0.55) / 0.4 = 0.5.
        float q = (p - 0.55f) / (PILLAR_TO - 0.55f);
        float fade = Fx.in(q, 0.0f, 0.06f) * BeamEnvelope.opacity(p, 0.76f, PILLAR_TO);
        float radius = 0.32f * size.fxScale * Fx.in(q, 0.0f, 0.06f);
        if (radius <= 0.01f) {
            return;
        }

        VertexConsumer beam = buffers.getBuffer(FxRenderTypes.glow(BeaconRenderer.BEAM_LOCATION));
        // Both tubes share one scroll value taken from f.t(). The texture slides at the same rate
        // on the bright inner core (0.6 radius, alpha 0.75) and on the faint outer sheath (full
        // radius, alpha 0.14).
        float scroll = -f.t() * 0.025f;
        Fx.tube(beam, pose.last(), 4, radius * 0.6f, 0.0f, f.sky(), f.t() * 0.02f,
                1.0f, scroll, 1.0f, t -> Fx.argb(0.75f * fade, color.light), 8);
        Fx.tube(beam, pose.last(), 4, radius, 0.0f, f.sky(), 0.0f,
                1.0f, scroll, 1.0f, t -> Fx.argb(0.14f * fade, color.light), 8);
    }

    /**
     * Draws count rays as open three-sided cones from the origin. The centre vertex is white and
     * loses alpha while fading. The tips use the core's mid colour with zero alpha. The RNG is
     * recreated from seed on every call, so ray i gets the same rotation, length and width each
     * frame; only p adds spin.
     */
    private static void rays(PoseStack pose, float p, CoreSize size, CoreColor color, long seed, VertexConsumer buffer) {
        float grow;
        float fade;
        // Before 0.55p the rays grow across 0.43 of progress (0.12 to 0.55). After that they stay
        // full size and fade across 0.37 (0.55 to RAYS_TO).
        if (p < 0.55f) {
            grow = (p - RAYS_FROM) / 0.43f;
            fade = 0.0f;
        } else {
            grow = 1.0f;
            fade = (p - 0.55f) / 0.37f;
        }
        // The count follows the mean of grow and grow squared, times 100 for LARGE or 64
        // otherwise; for example, grow 0.5 with 64 gives floor(0.375 * 64) = 24 rays.
        int count = Mth.floor(((grow + grow * grow) / 2.0f) * (size == CoreSize.LARGE ? 100 : 64));
        float scale = size.fxScale;
        int centre = FastColor.ARGB32.colorFromFloat(1.0f - fade, 1.0f, 1.0f, 1.0f);
        int tip = color.mid & 0x00FFFFFF;

        RandomSource random = RandomSource.create(seed);
        Quaternionf rotation = new Quaternionf();
        Vector3f origin = new Vector3f();
        Vector3f a = new Vector3f();
        Vector3f b = new Vector3f();
        Vector3f c = new Vector3f();

        // Rotations pile up on one pushed pose, so each ray's rotation multiplies onto the
        // previous ray's. popPose hands the caller back its pose.
        pose.pushPose();
        // Each ray takes eight floats in a fixed order. As count rises, the earlier rays keep
        // their shape and new ones are added after them.
        for (int i = 0; i < count; i++) {
            rotation.rotationXYZ(
                            random.nextFloat() * Mth.TWO_PI,
                            random.nextFloat() * Mth.TWO_PI,
                            random.nextFloat() * Mth.TWO_PI)
                    .rotateXYZ(
                            random.nextFloat() * Mth.TWO_PI,
                            random.nextFloat() * Mth.TWO_PI,
                            random.nextFloat() * Mth.TWO_PI + p * Mth.HALF_PI);
            pose.mulPose(rotation);

            // The base length is 3 to 9 times scale. Fading stretches it by up to 3 more, and at
            // grow 0 it is cut to 45%.
            float length = (random.nextFloat() * 6.0f + 3.0f + fade * 3.0f) * scale
                    * (0.45f + 0.55f * grow);
            float width = (random.nextFloat() * 0.55f + 0.25f + fade * 0.5f) * scale;
            a.set(-HALF_SQRT_3 * width, length, -0.5f * width);
            b.set(HALF_SQRT_3 * width, length, -0.5f * width);
            c.set(0.0f, length, width);

            // Three triangles fan out from the origin to the tip edges a-b, b-c and c-a, forming
            // the sides of the cone.
            PoseStack.Pose last = pose.last();
            buffer.addVertex(last, origin).setColor(centre);
            buffer.addVertex(last, a).setColor(tip);
            buffer.addVertex(last, b).setColor(tip);
            buffer.addVertex(last, origin).setColor(centre);
            buffer.addVertex(last, b).setColor(tip);
            buffer.addVertex(last, c).setColor(tip);
            buffer.addVertex(last, origin).setColor(centre);
            buffer.addVertex(last, c).setColor(tip);
            buffer.addVertex(last, a).setColor(tip);
        }
        pose.popPose();
    }
}
