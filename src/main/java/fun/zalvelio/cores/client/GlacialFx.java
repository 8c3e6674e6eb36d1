/*
 * Draws the frost activation effect for one frame from a CoreFx.Frame, which supplies progress p,
 * scale s, time t, ground height and the run's spike list. render() draws the sigil and spikes
 * first, adds the pillar and shockwaves only once p reaches the burst point at 0.55, and draws the
 * aurora last. Each part fetches its own buffers from the shared MultiBufferSource using
 * FxRenderTypes or vanilla entityTranslucent types. Parts that move geometry wrap it in
 * pushPose/popPose, so the PoseStack is back in its incoming state when the next part runs.
 */
package fun.zalvelio.cores.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import fun.zalvelio.cores.ActivationStyle;
import fun.zalvelio.cores.ZalveLioCores;
import fun.zalvelio.cores.activation.Spikes;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

/** The frost activation effect: a sigil, ice spikes, a pillar, shockwaves and an aurora. */
final class GlacialFx {

    /**
     * Static drawing routines only; never instantiated.
     */
    private GlacialFx() {
    }

    /**
     * Effect textures in the mod's namespace, each used through FxRenderTypes.glow or tinted,
     * which cache one render type per texture.
     */
    private static final ResourceLocation BEAM = ZalveLioCores.id("textures/effect/beam_core.png");
    private static final ResourceLocation CRYSTAL = ZalveLioCores.id("textures/effect/crystal.png");
    private static final ResourceLocation SLEEVE = ZalveLioCores.id("textures/effect/snow_sleeve.png");
    private static final ResourceLocation HALO = ZalveLioCores.id("textures/effect/halo.png");
    private static final ResourceLocation SIGIL = ZalveLioCores.id("textures/effect/sigil_frost.png");

    /**
     * Vanilla block textures bound directly through entityTranslucent, so the spikes and shards
     * look like real ice blocks.
     */
    private static final ResourceLocation ICE =
            ResourceLocation.withDefaultNamespace("textures/block/ice.png");
    private static final ResourceLocation PACKED_ICE =
            ResourceLocation.withDefaultNamespace("textures/block/packed_ice.png");

    /**
     * Plain RGB values with no alpha; each draw call supplies alpha through Fx.argb.
     */
    private static final int WHITE = 0xF2FDFF;
    private static final int PALE = 0xDDFBFF;
    private static final int CYAN = 0x8EEBFF;
    private static final int ICE_BLUE = 0x9BE8FF;
    private static final int DEEP = 0x36B2E0;

    /**
     * Curtain colours, used only by the aurora.
     */
    private static final int AURORA_BLUE = 0x78E8FF;
    private static final int AURORA_CYAN = 0x5AD2FF;
    private static final int AURORA_VIOLET = 0xA070FF;

    static void render(CoreFx.Frame fx, PoseStack pose, MultiBufferSource buffers) {
        sigil(fx, pose, buffers);
        spikes(fx, pose, buffers);
        // 0.55 is the burst point; sigil() and pillar() measure their flash and timing from the
        // same value.
        if (fx.p() >= 0.55f) {
            // The pillar and the shockwaves only appear once the burst has happened.
            pillar(fx, pose, buffers);
            waves(fx, pose, buffers);
        }
        aurora(fx, pose, buffers);
    }

    // Two wavy curtain rings high above the core, fading in and out around the burst.
    private static void aurora(CoreFx.Frame fx, PoseStack pose, MultiBufferSource buffers) {
        float p = fx.p();
        float s = fx.s();

        // Combines an in-ramp anchored at p=0.50 with an out-ramp anchored at 0.85, and returns
        // before any buffer is requested while the product is zero.
        float fade = Fx.in(p, 0.50f, 0.12f) * Fx.out(p, 0.85f, 0.12f);
        if (fade <= 0f) return;

        float t = fx.t();
        float radius = 10f * s;
        // The curtain starts 4·s below its resting height of 7·s and rises as the easing argument
        // runs from 0 at p=0.50 to 1 at p=0.70.
        float baseY = 7f * s - 4f * s * (1f - Fx.easeOut((p - 0.50f) / 0.20f));
        float span = 9f * s;
        // Four height fractions give three vertical bands per slice, so each frame emits 96 × 3 ×
        // 2 = 576 quads.
        float[] heights = {0f, 0.12f, 0.45f, 1f};
        VertexConsumer vc = buffers.getBuffer(FxRenderTypes.GLOW);
        PoseStack.Pose last = pose.last();
        int seg = 96;

        for (int layer = 0; layer < 2; layer++) {
            // The second layer is wider (1.28×), shorter (0.8× rise) and starts 2·s higher, so the
            // two curtains do not coincide.
            float r = radius * (layer == 0 ? 1.0f : 1.28f);
            float rise = span * (layer == 0 ? 1.0f : 0.8f);
            float base = baseY + layer * 2f * s;

            for (int i = 0; i < seg; i++) {
                // With 96 segments, each slice spans 2π/96, which is 3.75°.
                float a0 = Mth.TWO_PI * i / seg;
                float a1 = Mth.TWO_PI * (i + 1) / seg;
                for (int h = 0; h < heights.length - 1; h++) {
                    columnSlice(vc, last, a0, a1, heights[h], heights[h + 1], r, base, rise, s, t, layer, fade);
                }
            }
        }
    }

    // The curtain measured at the four corners of one slice of it.
    private static void columnSlice(VertexConsumer vc, PoseStack.Pose pose, float a0, float a1, float lo, float hi,
            float radius, float baseY, float rise, float s, float t, int layer, float fade) {
        // The corners go around the quad in order: bottom-left, bottom-right, top-right, top-left.
        // Adjacent slices share edge angles and heights, so their vertices line up exactly.
        float[][] corners = {{a0, lo}, {a1, lo}, {a1, hi}, {a0, hi}}; // {angle,height fraction}

        for (float[] corner : corners) {
            float a = corner[0];
            float h = corner[1];
            // Two sine wobbles keep the radius between 0.85 and 1.15 of the base radius, and it
            // widens by up to 8% at the top edge.
            float r = radius
                    * (1f + 0.10f * Mth.sin(a * 3f + 0.020f * t + layer)
                            + 0.05f * Mth.sin(a * 7f - 0.035f * t))
                    * (1f + 0.08f * h);
            float y = baseY + 0.8f * s * Mth.sin(a * 2f + 0.015f * t + 2f * layer);
            y += h * rise * (1f + 0.15f * Mth.sin(a * 4f + 0.03f * t));

            // Brightness bands that drift around the ring over time.
            float pulse = Mth.sin(a * 2.5f - 0.04f * t + layer * 1.3f);
            // pulse² lies in [0,1], so alpha ranges from 0.35·fade to 1.0·fade.
            float alpha = (0.35f + 0.65f * pulse * pulse) * fade;

            int argb;
            // The bottom edge (h=0) and top edge (h=1) are fully transparent, so the curtain fades
            // out at both ends. The band at 0.12 carries 0.55·alpha blue and the band at 0.45
            // carries 0.30·alpha cyan.
            if (h <= 0f) {
                argb = Fx.argb(0f, AURORA_BLUE);
            } else if (h <= 0.12f) {
                argb = Fx.argb(0.55f * alpha, AURORA_BLUE);
            } else if (h <= 0.45f) {
                argb = Fx.argb(0.30f * alpha, AURORA_CYAN);
            } else {
                argb = Fx.argb(0f, AURORA_VIOLET);
            }

            Fx.col(vc, pose, Mth.cos(a) * r, y, Mth.sin(a) * r, argb);
        }
    }

    // The ground sigil, pulsing faster as the charge builds.
    private static void sigil(CoreFx.Frame fx, PoseStack pose, MultiBufferSource buffers) {
        float p = fx.p();
        float s = fx.s();
        // The sigil fades in just after activation starts and out late in the run, and is skipped
        // entirely while fade is zero.
        float fade = Fx.in(p, 0.02f, 0.12f) * Fx.out(p, 0.82f, 0.13f);

        if (fade <= 0f) return;

        // The sigil grows from 60% to full size over the progress window starting at p=0.02.
        float grow = 0.6f + 0.4f * Fx.easeOut((p - 0.02f) / 0.15f);
        // wind climbs from 0 to 1 by the burst, raising the breathing rate from 0.10 to 0.40 per
        // unit of t.
        float wind = Fx.clamp01(p / 0.55f);
        float breathe = 0.5f + 0.5f * Mth.sin(fx.t() * (0.10f + 0.30f * wind));

        // A brief flash at the burst that decays quickly.
        float flash = p >= 0.55f ? (float) Math.exp(-(p - 0.55f) / 0.04f) : 0f;
        // Clamped to 1 because the terms can exceed it: at full wind, peak breathe and flash they
        // sum to 1.55.
        float bright = Math.min(1f, 0.4f + 0.2f * breathe + 0.35f * wind + 0.6f * flash) * fade;

        float spin = SolarFx.chargeSpin(fx, 0.004f, 0.015f);
        float y = fx.ground() + 0.03f;
        PoseStack.Pose last = pose.last();

        // The texture is drawn twice: a dark alpha-blended layer, then an additive cyan copy 0.005
        // higher so the two layers do not z-fight.
        Fx.flat(buffers.getBuffer(FxRenderTypes.tinted(SIGIL)), last, 4.4f * s * grow, y, spin,
                Fx.argb(0.9f * fade, DEEP));
        Fx.flat(buffers.getBuffer(FxRenderTypes.glow(SIGIL)), last, 4.4f * s * grow, y + 0.005f,
                spin, Fx.argb(bright, CYAN));

        // Counter-rotating rings around it, and a fading glow disc beneath.
        VertexConsumer vc = buffers.getBuffer(FxRenderTypes.GLOW);
        int line = Fx.argb(bright, WHITE);
        // Six-segment rings are hexagons. The outer one is offset by π/6 and spins slower and the
        // other way than the sigil.
        Fx.ring(vc, last, 6, 1.9f * s * grow, 2.05f * s * grow, y + 0.01f, -spin * 1.5f, line, line);
        Fx.ring(vc, last, 6, 5.3f * s * grow, 5.45f * s * grow, y + 0.01f, -spin * 0.7f + 0.5235988f, line, line);
        // A disc from radius 0, bright cyan at the centre and fading to transparent at the edge,
        // drawn just below the sigil.
        Fx.ring(vc, last, 48, 0f, 5.5f * s * grow, y - 0.005f, 0f, Fx.argb(0.2f * bright, CYAN), Fx.argb(0f, DEEP));
    }

    // How far a spike has sunk back into the ground, from 0 to 1.
    private static float sunk(CoreFx.Frame fx, Spikes.Spike spike) {
        // Stays at the low end before the spike's sink() progress and reaches fully sunk 0.06 of
        // progress later.
        return Fx.ease((fx.p() - spike.sink()) / 0.06f);
    }

    // The ice spikes, inner ones in ice and outer ones in packed ice, lit by the world.
    private static void spikes(CoreFx.Frame fx, PoseStack pose, MultiBufferSource buffers) {
        float p = fx.p();

        // Gated on the first spike's emerge value. Together with the break below, this relies on
        // the spike list being ordered by ascending emerge; a spike out of order would be skipped.
        if (fx.run().spikes.isEmpty() || p < fx.run().spikes.get(0).emerge()) return;

        // With no level, spikes are drawn at full brightness instead of sampled light.
        Level level = fx.core().getLevel();
        BlockPos at = fx.core().getBlockPos();

        // Two passes, one per material.
        for (int pass = 0; pass < 2; pass++) {
            // The pass decides which block texture's buffer is used, and each spike is drawn only
            // in the pass matching its outer flag.
            VertexConsumer vc = buffers.getBuffer(pass == 0
                    ? RenderType.entityTranslucent(ICE)
                    : RenderType.entityTranslucent(PACKED_ICE));

            for (Spikes.Spike spike : fx.run().spikes) {
                if (p < spike.emerge()) break;
                if (pass == 0 && spike.outer()) continue;
                if (pass == 1 && !spike.outer()) continue;

                float retract = sunk(fx, spike);
                if (retract >= 1f) continue;

                // Height follows g directly, while the width below clamps g to 1, so only the
                // height takes part in easeOutBack's growth curve.
                float g = Fx.easeOutBack((p - spike.emerge()) / spike.grow());
                float height = spike.height() * g;
                if (height < 0.02f) continue;

                // Width scales from 55% to 100% of the spike's half-width as it grows.
                float half = spike.half() * (0.55f + 0.45f * Math.min(g, 1f));
                float x = Mth.cos(spike.angle()) * spike.radius();
                float z = Mth.sin(spike.angle()) * spike.radius();

                pose.pushPose();
                // Sinking lowers the whole spike by retract times its full height; at retract 0.5
                // half of it is underground.
                pose.translate(x, fx.ground() - retract * spike.height(), z);
                // Applied in this order, the rotations face the spike outward along its angle,
                // lean it by its tilt, then spin it about its own axis.
                pose.mulPose(Axis.YP.rotation(-spike.angle()));
                pose.mulPose(Axis.ZP.rotation(-spike.tilt()));
                pose.mulPose(Axis.YP.rotation(spike.twist()));

                if (pass < 2) {
                    // Light is sampled at the block under the spike's world position: the core
                    // block's centre plus the spike offset, at groundY+0.5.
                    int light = level == null ? LightTexture.FULL_BRIGHT : LevelRenderer.getLightColor(level,
                            BlockPos.containing(at.getX() + 0.5 + x, fx.run().groundY + 0.5, at.getZ() + 0.5 + z));

                    // Inner spikes use 0xEE alpha, while outer ones are fully opaque.
                    Fx.crystal(vc, pose.last(), half, height, 0.6f * fx.s(), light,
                            pass == 0 ? 0xEEFFFFFF : 0xFFFFFFFF);
                }

                pose.popPose();
            }
        }
    }

    // The pillar over the core: a glow, climbing rings, layered tubes, drifting shards and a halo.
    private static void pillar(CoreFx.Frame fx, PoseStack pose, MultiBufferSource buffers) {
        float p = fx.p();
        float s = fx.s();
        // q is progress since the burst.
        float q = p - 0.55f;

        float envelope = BeamEnvelope.opacity(p, 0.78f, 0.96f);
        // The pillar's width overshoots to 1.15 by q=0.03, then settles back to 1.0 by q=0.11.
        float burst = q < 0.03f
                ? 1.15f * Fx.easeOut(q / 0.03f)
                : 1.0f + 0.15f * (1f - Fx.ease((q - 0.03f) / 0.08f));

        if (burst <= 0.01f || envelope <= 0.001f) return;

        float base = CoreAim.beamBase(ActivationStyle.FROST, fx.run().size, p);
        // The top climbs to the sky height within q=0.05 and is always at least one block above
        // the base.
        float top = Math.max(base + 1f, fx.sky() * Fx.easeOut(q / 0.05f));
        float t = fx.sinceBurst();

        PoseStack.Pose last = pose.last();

        // A faint wide glow around the lower part of the pillar.
        VertexConsumer vc = buffers.getBuffer(FxRenderTypes.GLOW);
        // The wide glow covers at most the lowest 28·s of the pillar.
        Fx.tubeColor(vc, last, 12, 2.3f * s * burst, 0.35f * s * burst, 6.5f * s,
                base, base + Math.min(top - base, 28f * s), 0f,
                Fx.fade(Fx.argb(0.18f, CYAN), Fx.argb(0f, DEEP)), 10);

        // Rings spawned every 6 ticks climb the pillar; none spawn after the release point.
        float release = 0.31f * fx.run().ticks;
        // Only rings younger than 44 can show, which bounds the index window. At t=100: mn=9 and
        // mx=16; ring 9 (spawned at 54, age 46) is skipped and ring 10 (age 40) is drawn.
        int mn = Math.max(0, Mth.floor((t - 44f) / 6f));
        int mx = Mth.floor(t / 6f);

        for (int i = mn; i <= mx; i++) {
            float ring = 6f * i;
            if (ring > release) continue;

            float age = t - ring;
            if (age < 0f || age >= 44f) continue;

            // Height grows quadratically with age. At age 10 it is (1.2+4.5+0.6)·s, which is 6.3·s
            // above the base.
            float y = base + (1.2f + age * 0.45f + age * age * 0.006f) * s; // accelerating
            // Opacity falls linearly to zero at age 44, matching the age cutoff above.
            float fade = 0.85f * (1f - age / 44f) * Math.min(1f, burst) * envelope;
            float r = (2f + 0.03f * age) * s * burst;

            float rot = i * 0.4f + age * 0.02f; // the spiral
            int col = Fx.argb(fade, WHITE);
            // A thin white band ±0.12·s wide, wrapped by a cyan fringe that fades out toward the
            // outer edge.
            Fx.ring(vc, last, 6, r - 0.12f * s, r + 0.12f * s, y, rot, col, col);
            Fx.ring(vc, last, 6, r + 0.12f * s, r + 0.5f * s, y, rot,
                    Fx.argb(0.5f * fade, CYAN), Fx.argb(0f, DEEP));
        }

        // The snow sleeve, the crystal tube inside it and the bright core.
        vc = buffers.getBuffer(FxRenderTypes.tinted(SLEEVE));
        // The sleeve is capped at 30·s tall, while the crystal tube and the core below run the
        // full height up to top.
        Fx.tube(vc, pose.last(), 8, 1.75f * s * burst, 0.30f * s * burst, 6.5f * s,
                base, base + Math.min(top - base, 30f * s), -t * 0.020f, 4f, t * 0.12f, 0.3f,
                Fx.fade(Fx.argb(0.85f, WHITE), Fx.argb(0f, WHITE)), 10);

        vc = buffers.getBuffer(FxRenderTypes.tinted(CRYSTAL));
        Fx.tube(vc, pose.last(), 6, 1.05f * s * burst, 0.18f * s * burst, 5.5f * s,
                base, top, t * 0.008f, 6f, -t * 0.010f, 0.25f,
                Fx.fade(Fx.argb(0.6f, ICE_BLUE), Fx.argb(0.30f, ICE_BLUE)), 12);

        vc = buffers.getBuffer(FxRenderTypes.glow(BEAM));
        // Computed once; the colour function ignores its argument, so the core has a uniform
        // colour along its length.
        int core = Fx.argb(envelope * 1.0f, WHITE);
        Fx.tube(vc, pose.last(), 6, 0.42f * s * burst, 0.08f * s * burst, 5.0f * s,
                base, top, t * 0.040f, 2f, -t * 0.070f, 0.35f, v -> core, 6);

        // Ice shards drifting up around the pillar, fading near the bottom and top of their span.
        vc = buffers.getBuffer(RenderType.entityTranslucent(ICE));
        float height = 18f * s;
        int motes = 12;
        for (int i = 0; i < motes; i++) {
            // The 12 shards are spaced evenly over an 18·s column and scroll upward, wrapping to
            // the bottom through the modulo.
            float y = (i / (float) motes * height + t * 0.12f * s) % height;
            // Shards fade in over the lowest 2·s and out over the top 3·s of the column.
            float fade = Math.min(Math.min(1f, y / (2f * s)), Math.min(1f, (height - y) / (3f * s)))
                    * Math.min(1f, burst) * envelope;
            if (fade <= 0f) continue;

            // 2.39996 is the golden angle in radians, which spreads consecutive shards around the
            // pillar without lining up.
            float angle = t * 0.05f + i * 2.39996f;
            float r = (2.4f + 0.3f * Mth.sin(i * 1.3f)) * s * burst;

            pose.pushPose();
            pose.translate(Mth.cos(angle) * r, base + y, Mth.sin(angle) * r);
            pose.mulPose(Axis.YP.rotation(-angle));
            pose.mulPose(Axis.ZP.rotation(0.5f + 0.3f * Mth.sin(t * 0.07f + i)));
            pose.mulPose(Axis.YP.rotation(t * 0.1f + i));

            // Size is scaled by fade, so shards shrink away rather than only turning transparent.
            Fx.crystal(vc, pose.last(), 0.12f * s * fade, 0.6f * s * fade, 0f,
                    LightTexture.FULL_BRIGHT, 0xEEFFFFFF);
            pose.popPose();
        }

        // A halo at the pillar's base that flares at the burst and fades out.
        float flare = (0.3f + 0.6f * (1f - Fx.ease(q / 0.3f))) * (1f - Fx.ease((p - 0.88f) / 0.07f));
        flare *= envelope;

        if (flare > 0f) {
            pose.pushPose();
            pose.translate(0f, base, 0f);
            Fx.billboard(pose, buffers.getBuffer(FxRenderTypes.glow(HALO)),
                    3f * s * burst, 0f, Fx.argb(flare, PALE));
            pose.popPose();
        }
    }

    // Two staggered ground shockwaves and a faster one at the core's height.
    private static void waves(CoreFx.Frame fx, PoseStack pose, MultiBufferSource buffers) {
        float s = fx.s();
        VertexConsumer vc = buffers.getBuffer(FxRenderTypes.GLOW);
        PoseStack.Pose last = pose.last();

        for (int i = 0; i < 2; i++) {
            // The two ground fronts start 12 ticks apart, and each lasts 48 ticks after it starts.
            float t = (fx.sinceBurst() - 12 * i) / 48f;
            if (t < 0f || t > 1f) continue;

            // The radius grows from 0.8·s to 14.8·s, while the width narrows from 1.15·s to
            // 0.15·s.
            float r = (0.8f + 14f * Fx.easeOut(t)) * s;
            float width = (1.0f * (1f - t) + 0.15f) * s;
            Fx.shockFront(vc, last, 96, r, width,
                    fx.ground() + 0.05f, 0f, Fx.argb(0.9f * (1f - t), i == 0 ? WHITE : CYAN));
        }

        // A third front lasts 32 ticks at the core's own height (y=0), growing from 0.6·s to
        // 12.6·s.
        float u = fx.sinceBurst() / 32f;
        if (u >= 0f && u <= 1f) {
            Fx.shockFront(vc, last, 96, (0.6f + 12f * Fx.easeOut(u)) * s,
                    0.5f * s * (1f - u) + 0.05f, 0f, 0f, Fx.argb(0.8f * (1f - u), PALE));
        }

    }
}
