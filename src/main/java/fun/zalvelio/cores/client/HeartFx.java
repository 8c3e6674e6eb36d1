package fun.zalvelio.cores.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import fun.zalvelio.cores.CoreColor;
import fun.zalvelio.cores.CoreSize;
import fun.zalvelio.cores.ZalveLioCores;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.util.RenderUtil;

/**
 * The heart's charge effects: ghost cores, their beams and halos, the charge ball, the burst and the dome.
 */
final class HeartFx {
    private static final ResourceLocation BEAM = ZalveLioCores.id("textures/effect/prism_beam.png");
    private static final ResourceLocation HALO = ZalveLioCores.id("textures/effect/halo.png");

    /** Base scale of a ghost core model. */
    private static final float GHOST_SCALE = 1.6F;

    private HeartFx() { }

    /** Ghost positions, evenly spaced on a wide ring 12 blocks above the ground. */
    static Vector3f ghostAt(int i, float ground) {
        // The angle is the ghost's share of a full turn plus a fixed 0.26 rad offset, at a radius
        // of 36 blocks. Ghost 0 sits at 0.26 rad, not on the +X axis.
        float a = (Mth.TWO_PI * i) / HeartSequence.GHOSTS.length + 0.26F;
        return new Vector3f(Mth.cos(a) * HeartSequence.GHOST_RADIUS, ground + HeartSequence.GHOST_HEIGHT, Mth.sin(a) * HeartSequence.GHOST_RADIUS);
    }

    /** Height of the heart's eye at phase p, in blocks. */
    static float eye(float p) {
        // 32 / 16 doubles the lift, so a lift of 5 puts the eye 10 blocks up.
        return HeartSequence.lift(p) * HeartSequence.LIFT_PX / 16.0F;
    }

    /** Renders the charge sequence; the hard and absolute runs have their own renderers. */
    static void render(CoreFx.Frame f, PoseStack pose, MultiBufferSource buffers) {
        // These checks run before anything is drawn. If both flags are set, the hard renderer
        // wins.
        if (f.run().hardHeart) {
            HeartExtremeCharge.render(f, pose, buffers);
            return;
        }
        if (f.run().absoluteHeart) {
            HeartAbsoluteCharge.render(f, pose, buffers);
            return;
        }

        float p = f.p();
        float t = f.t();
        Matrix4f m = pose.last().pose();
        // The camera offset is read from the pose matrix's translation column. strip uses it to
        // turn each beam towards the viewer.
        Vector3f cam = new Vector3f(m.m30(), m.m31(), m.m32());
        float eye = eye(p);
        Vector3f heart = new Vector3f(0.0F, eye, 0.0F);

        // 1 — the ghost cores, bobbing and turning on the ring
        for (int i = 0; i < HeartSequence.GHOSTS.length; i++) {
            float k = HeartSequence.ghost(i, p);
            // Nearly invisible ghosts are skipped, so no draw calls are spent on them.
            if (k <= 0.01F) {
                continue;
            }
            Vector3f at = ghostAt(i, f.ground());
            CoreColor colour = HeartSequence.GHOSTS[i];
            // dissolve ramps from 0 to 1 over p 0.56 to 0.61. It swells each ghost by up to 30%,
            // so scale 1.6 becomes 2.08.
            float dissolve = Fx.clamp01((p - HeartSequence.GHOST_OUT) / 0.05F);

            pose.pushPose();
            // This bob of 0.4 blocks is out of step per ghost because i shifts its phase. The same
            // term is used for the beam start and the ignition flash, so they stay on the moving
            // ghost.
            pose.translate(at.x, at.y + 0.4F * Mth.sin(t * 0.05F + i), at.z);
            pose.mulPose(Axis.YP.rotation(t * 0.01F + i));
            float size = GHOST_SCALE * (1.0F + 0.3F * dissolve);
            pose.scale(size, size, size);
            ghost(pose, buffers, colour, 0.55F * k);
            pose.popPose();
        }

        // 2 — one beam per ghost, from the ghost to the heart
        VertexConsumer beam = buffers.getBuffer(FxRenderTypes.glow(BEAM));
        for (int i = 0; i < HeartSequence.GHOSTS.length; i++) {
            float k = HeartSequence.beam(i, p);
            if (k <= 0.005F) {
                continue;
            }
            CoreColor colour = HeartSequence.GHOSTS[i];
            Vector3f from = ghostAt(i, f.ground());
            Vector3f to = new Vector3f(from).lerp(heart, HeartSequence.beamReach(i, p));
            from.y += 0.4F * Mth.sin(t * 0.05F + i);
            HeartChargeBeam.render(beam, pose.last(), cam, from, to, colour, k, t, i);
        }

        // 3 — a halo around each ghost, a flash at the ghost when its beam ignites,
        //     and a ring at the heart shortly after
        VertexConsumer halo = buffers.getBuffer(FxRenderTypes.glow(HALO));
        for (int i = 0; i < HeartSequence.GHOSTS.length; i++) {
            float k = HeartSequence.ghost(i, p);
            if (k <= 0.01F) {
                continue;
            }
            CoreColor colour = HeartSequence.GHOSTS[i];
            Vector3f at = ghostAt(i, f.ground());
            pose.pushPose();
            pose.translate(at.x, at.y, at.z);
            Fx.billboard(pose, halo, 5.5F, t * 0.01F,
                    Fx.argb(0.35F * k + 0.3F * HeartSequence.beam(i, p), colour.mid));
            pose.popPose();

            float ignition = p - HeartSequence.beamStart(i);
            // The flash lasts 0.025 of the phase from the beam's start. Its alpha falls from 1 to
            // 0 while it grows from 2.2 to 4.2.
            if (ignition >= 0.0F && ignition < 0.025F) {
                float a = 1.0F - ignition / 0.025F;
                pose.pushPose();
                pose.translate(at.x, at.y + 0.4F * Mth.sin(t * 0.05F + i), at.z);
                Fx.billboard(pose, halo, 2.2F + 2.0F * Fx.in(ignition, 0.0F, 0.025F), 0.0F,
                        Fx.argb(0.48F * a, colour.mid));
                pose.popPose();
            }

            // the heart answers with a widening ring in the ghost's light colour
            float since = p - HeartSequence.beamStart(i) - HeartSequence.BEAM_GROW;
            if (since > 0.0F && since < 0.03F) {
                float a = 1.0F - since / 0.03F;
                pose.pushPose();
                pose.translate(0.0F, eye, 0.0F);
                Fx.billboard(pose, halo, 4.0F + 6.0F * (1.0F - a), -t * 0.02F,
                        Fx.argb(0.9F * a, colour.light));
                pose.popPose();
            }
        }

        // 4 — the filling charge: a breathing ball at the eye that grows with the charged ghosts
        float charge = HeartSequence.charged(p) / HeartSequence.GHOSTS.length;
        // The charge ball is hidden from p 0.97 on, leaving the burst on its own.
        if (p < 0.97F) {
            pose.pushPose();
            pose.translate(0.0F, eye, 0.0F);
            float breathe = 0.9F + 0.1F * Mth.sin(t * 0.15F);
            Fx.billboard(pose, halo, (4.0F + 7.0F * charge) * breathe, t * 0.005F,
                    Fx.argb(0.25F + 0.45F * charge, 0x8CFFD1));
            Fx.billboard(pose, halo, (3.0F + 5.0F * charge) * breathe, -t * 0.007F,
                    Fx.argb(0.2F + 0.35F * charge, 0x9A6BFF));
            pose.popPose();
        }

        // 5 — the burst at the eye: a flash and a ground ring
        float since = f.sinceBurst();
        if (since >= 0.0F && since < 30.0F) {
            float k = since / 30.0F;
            pose.pushPose();
            pose.translate(0.0F, eye, 0.0F);
            Fx.billboard(pose, halo, 8.0F + 12.0F * Fx.easeOut(k), 0.0F,
                    Fx.argb(0.9F * (1.0F - k) * (1.0F - k), 0xF0FFF8));
            pose.popPose();
        }
        // The ground ring and the dome share this GLOW buffer.
        VertexConsumer glow = buffers.getBuffer(FxRenderTypes.GLOW);
        if (since >= 0.0F && since < 40.0F) {
            float k = since / 40.0F;
            // The ring uses 96 segments and widens from 2 to 32 blocks. It sits 0.1 above the
            // ground height.
            Fx.softRing(glow, pose.last(), 96, 2.0F + 30.0F * Fx.easeOut(k), 1.2F + 2.0F * k,
                    f.ground() + 0.1F, 0.0F, Fx.argb(0.8F * (1.0F - k), 0xF0FFF8));
        }

        // 6 — the dome, fading out at the very end and flashing briefly after the burst
        float dome = HeartSequence.dome(p);
        // Fx.out fades the dome over the last 1.5% of the phase. Its brightness runs from 0.6 to 1
        // with dome(p).
        HeartDome.render(glow,
                pose.last(), f.ground(),
                Fx.out(p, 0.985F, 0.015F) * (0.6F + 0.4F * dome),
                dome, t,
                since >= 0.0F && since < 20.0F ? 1.0F - since / 20.0F : 0.0F);
    }

    /**
     * A dimmed copy of the large core model in a core's own colours: its tinted sheet, then a faint pass on its
     * glow mask.
     */
    static void ghost(PoseStack pose, MultiBufferSource buffers, CoreColor colour, float alpha) {
        BakedGeoModel model = GeckoLibCache.getBakedModels().get(
                CoreGeoModel.modelOf(CoreSize.LARGE, colour));
        // If the model is not in GeckoLib's cache yet, the ghost is simply not drawn.
        if (model == null) {
            return;
        }
        VertexConsumer vc = buffers.getBuffer(FxRenderTypes.tinted(CoreGeoModel.textureOf(CoreSize.LARGE, colour)));
        // The sheet's alpha is capped at 0.72. For example, alpha 0.55 gives 0.6325 and alpha 0.7
        // gives 0.72.
        int argb = Fx.argb(Math.min(0.72F, alpha * 1.15F), colour.mid);

        pose.pushPose();
        pose.translate(0.0F, -0.5F, 0.0F);
        for (GeoBone bone : model.topLevelBones()) {
            bone(pose, bone, vc, argb);
        }

        // a second pass on the glow mask, in the core's own colour
        VertexConsumer energy = buffers.getBuffer(FxRenderTypes.glow(
                ZalveLioCores.id("textures/block/core_large_" + colour.id() + "_glowmask.png")));
        for (GeoBone bone : model.topLevelBones()) {
            bone(pose, bone, energy, Fx.argb(alpha * 0.18F, colour.mid));
        }
        pose.popPose();
    }

    /**
     * Walks a bone tree. Each push/pop pair keeps a bone's or cube's transform out of its
     * siblings. A hidden bone skips its own cubes but still draws its children unless it hides
     * them too.
     */
    private static void bone(PoseStack pose, GeoBone bone, VertexConsumer vc, int argb) {
        pose.pushPose();
        RenderUtil.prepMatrixForBone(pose, bone);
        if (!bone.isHidden()) {
            for (GeoCube cube : bone.getCubes()) {
                pose.pushPose();
                RenderUtil.translateToPivotPoint(pose, cube);
                RenderUtil.rotateMatrixAroundCube(pose, cube);
                RenderUtil.translateAwayFromPivotPoint(pose, cube);
                PoseStack.Pose last = pose.last();
                for (GeoQuad quad : cube.quads()) {
                    // Null quads are skipped.
                    if (quad == null) {
                        continue;
                    }
                    for (GeoVertex v : quad.vertices()) {
                        vc.addVertex(last, v.position().x(), v.position().y(), v.position().z())
                                .setColor(argb)
                                .setUv(v.texU(), v.texV())
                                .setLight(LightTexture.FULL_BRIGHT)
                                .setNormal(last, quad.normal().x(), quad.normal().y(), quad.normal().z());
                    }
                }
                pose.popPose();
            }
        }
        if (!bone.isHidingChildren()) {
            for (GeoBone child : bone.getChildBones()) {
                bone(pose, child, vc, argb);
            }
        }
        pose.popPose();
    }

    /**
     * A camera-facing strip from a to b whose colour runs from c0 to c1 and whose texture scrolls by scroll.
     */
    static void strip(VertexConsumer vc, PoseStack.Pose pose, Vector3f cam, Vector3f a, Vector3f b,
                      float width, int c0, int c1, float scroll) {
        Vector3f dir = new Vector3f(b).sub(a);
        float length = dir.length();
        // A zero-length strip has no direction to draw along.
        if (length < 1.0E-4F) {
            return;
        }
        Vector3f view = new Vector3f(a).add(b).mul(0.5F).add(cam);
        Vector3f side = dir.cross(view, new Vector3f());
        // When the beam points straight along the view vector the cross product vanishes and
        // cannot be normalized, so nothing is drawn.
        if (side.lengthSquared() < 1.0E-10F) {
            return;
        }
        // Each edge sits width / 2 from the centre line.
        side.normalize(width / 2.0F);

        float v0 = -scroll;
        // The texture repeats once every 12.5 blocks (0.08 per block), so a 25-block strip spans
        // two repeats before scrolling.
        float v1 = -scroll + length * 0.08F;
        Fx.tex(vc, pose, a.x - side.x, a.y - side.y, a.z - side.z, c0, 0.0F, v0);
        Fx.tex(vc, pose, a.x + side.x, a.y + side.y, a.z + side.z, c0, 1.0F, v0);
        Fx.tex(vc, pose, b.x + side.x, b.y + side.y, b.z + side.z, c1, 1.0F, v1);
        Fx.tex(vc, pose, b.x - side.x, b.y - side.y, b.z - side.z, c1, 0.0F, v1);
    }
}
