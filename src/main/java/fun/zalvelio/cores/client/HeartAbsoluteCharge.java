/*
 * Draws one frame of the Absolute heart's charge sequence and plays its sounds and particles on
 * the client. render shifts the pose to the ground and calls draw, which reads the sequence's
 * curves at progress p and time t. draw queues floor discs, rings, fault cracks, chains,
 * lightning, crystals and the black sun into one shared canvas, draws the dome and flushes the
 * canvas before adding ghost models, textured beams and halos. render clears the canvas and pops
 * the pose even if drawing throws. tick runs separately each client tick and fires one-off effects
 * when progress crosses a mark since the last recorded progress.
 */
package fun.zalvelio.cores.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import fun.zalvelio.cores.CoreColor;
import fun.zalvelio.cores.ZalveLioCores;
import fun.zalvelio.cores.particle.EnergyParticleOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Client-side rendering, sounds and particles for the Absolute heart's charge sequence. */
final class HeartAbsoluteCharge {

    /**
     * Colours are plain 0xRRGGBB values with no alpha byte; Fx.argb joins each with an alpha, and
     * the lerpArgb calls further down use the same colours with a full alpha byte and mask it off
     * again.
     */
    static final int GOLD = 0xFFC94A, PALE = 0xFFF1C2, EMBER = 0xF2862E;
    static final int NIGHT = 0x05040C, INK = 0x14102A, CRIMSON = 0xC2185B, BLOOD = 0xB0101C;

    /**
     * BEAM is the texture for every camera-facing strip and HALO for every billboard. Both get a
     * glow render type through FxRenderTypes.glow.
     */
    private static final ResourceLocation BEAM = ZalveLioCores.id("textures/effect/prism_beam.png");
    private static final ResourceLocation HALO = ZalveLioCores.id("textures/effect/halo.png");
    /**
     * One canvas is shared by every render call. Lines and flat quads build up in it during draw,
     * and render clears it after each frame, so nothing carries over into the next frame.
     */
    private static final TrialCanvas CANVAS = new TrialCanvas();

    /**
     * Only static members; never instantiated.
     */
    private HeartAbsoluteCharge() {
    }

    /**
     * Everything draw emits is relative to the ground point. The try/finally always runs clear and
     * popPose, so an exception in draw leaves neither the canvas nor the PoseStack out of balance.
     */
    static void render(CoreFx.Frame f, PoseStack pose, MultiBufferSource buffers) {
        float p = f.p();
        float t = f.t();
        float ground = f.ground();
        // HeartFx.eye(p) is measured from the frame's own origin. Subtracting ground gives the
        // heart's height in the translated space that draw works in.
        float eye = HeartFx.eye(p) - ground;
        pose.pushPose();
        pose.translate(0.0F, ground, 0.0F);
        try {
            draw(pose, buffers, p, t, eye);
        } finally {
            CANVAS.clear();
            pose.popPose();
        }
    }

    /**
     * The order matters. All canvas geometry must be queued before c.flush, because render clears
     * the canvas afterwards and anything queued later would be dropped. Ghost models, textured
     * strips and halos draw straight into buffers after the flush.
     */
    private static void draw(PoseStack pose, MultiBufferSource buffers, float p, float t, float eye) {
        TrialCanvas c = CANVAS;
        // The gather level is multiplied by one minus smooth((p - 0.94) / 0.05). The argument runs
        // from 0 at p = 0.94 to 1 at p = 0.99, so the floor effects fade out over that span.
        float gather = HeartAbsoluteSequence.gather(p) * (1.0F - HeartAbsoluteSequence.smooth((p - 0.94F) / 0.05F));
        float crush = HeartAbsoluteSequence.crush(p);
        float beats = HeartAbsoluteSequence.beats(p);
        float fling = HeartAbsoluteSequence.fling(p);
        float settle = HeartAbsoluteSequence.settle(p);
        float open = HeartAbsoluteSequence.eye(p);
        // absorbed(p) divided by the number of ghosts, used as the fraction of ghosts already
        // taken in. It widens and brightens the heart halo and dims the gold ring at radius 20.
        float held = HeartAbsoluteSequence.absorbed(p) / HeartAbsoluteSequence.GHOSTS.length;
        Matrix4f mat = pose.last().pose();
        // The translation column of the current pose matrix. blackSun negates it to find where the
        // viewer sits relative to the local origin, and the strips receive it as given.
        Vector3f cam = new Vector3f(mat.m30(), mat.m31(), mat.m32());

        // The sun hangs a fixed SUN_Y above the heart, and its radius follows the sequence's
        // sunRadius curve.
        float sunY = eye + HeartAbsoluteSequence.SUN_Y;
        float sunR = HeartAbsoluteSequence.sunRadius(p);

        // ---- dark floor disc and the expanding shockwave ------------------------------------
        c.disc(TrialCanvas.SHADE, 0.0F, 0.0F, 22.0F, 0.03F, Fx.argb(0.55F * gather, NIGHT), Fx.argb(0.0F, NIGHT),
                1.0F, 0.0F, 0.0F);
        float wave = HeartAbsoluteSequence.wave(p);                                      // shockwave
        // The same end fade as in gather, applied to the shockwave discs so they vanish with the
        // rest of the floor.
        float end = 1.0F - HeartAbsoluteSequence.smooth((p - 0.94F) / 0.05F);
        if (wave > 0.0F) {
            // The shockwave radius scales linearly to 26 blocks. For example, wave = 0.5 gives a
            // dark disc of radius 13 with a crimson and a pale ring on its edge.
            float r = 26.0F * wave;
            c.disc(TrialCanvas.SHADE, 0.0F, 0.0F, r, 0.035F, Fx.argb(0.5F * end, NIGHT), Fx.argb(0.42F * end, NIGHT),
                    1.0F, 0.0F, 0.0F);
            // The edge rings show only while the wave is still travelling, and their alpha falls
            // as 1 - wave. Once wave reaches 1 only the dark disc is left.
            if (wave < 1.0F) {
                HeartTrialFx.glowRing(c, 0.0F, 0.0F, r, 1.1F, 0.07F, Fx.argb(0.8F * (1.0F - wave), CRIMSON));
                HeartTrialFx.glowRing(c, 0.0F, 0.0F, r - 0.6F, 0.35F, 0.075F, Fx.argb(0.9F * (1.0F - wave), PALE));
            }
        }
        // A gold ring at radius 20 fades as ghosts are absorbed: alpha 0.35 * gather * (1 - held).
        // It is gone once held reaches 1.
        HeartTrialFx.glowRing(c, 0.0F, 0.0F, 20.0F, 0.5F, 0.05F,
                Fx.argb(0.35F * gather * (1.0F - held), GOLD));

        // ---- floor cracks --------------------------------------------------------------------
        floorCracks(c, p, t, gather);

        // ---- trails behind ghosts being absorbed ---------------------------------------------
        for (int i = 0; i < HeartAbsoluteSequence.GHOSTS.length; i++) {
            float q = HeartAbsoluteSequence.absorb(i, p);
            // Trails only exist while a ghost is mid-absorption, that is for absorb in (0, 1).
            if (q <= 0.0F || q >= 1.0F) {
                continue;
            }
            int colour = HeartAbsoluteSequence.GHOSTS[i].mid;
            float[] was = null;
            // Thirteen samples step back in progress by 0.03 / 16 each, reaching 0.0225 behind p
            // at s = 12. Width and alpha fall as 1 - s / 13, from about 0.92 on the newest segment
            // to 1/13 on the oldest.
            for (int s = 0; s <= 12; s++) {
                float back = p - s * 0.03F / 16.0F;                                       // back over the last frames
                float[] g = HeartAbsoluteSequence.ghost(i, back, t, eye);
                // The first sample only seeds the previous point, so 12 segments are drawn.
                if (was != null) {
                    c.line(TrialCanvas.GLOW, was[0], was[1], was[2], g[0], g[1], g[2], 0.07F * (1.0F - s / 13.0F),
                            Fx.argb(0.8F * (1.0F - s / 13.0F), colour));
                }
                was = g;
            }
        }

        // ---- chains and pillars ----------------------------------------------------------------
        chains(c, p, t, eye);
        pillars(c, p, t, eye);

        // ---- lightning, and the rings of the fling ---------------------------------------------
        lightning(c, p, t, eye, sunY, sunR);
        // A pale ring sweeps out to radius 26 as fling goes from 0 to 1, fading as it goes. It
        // stops once fling is complete.
        if (p >= HeartAbsoluteSequence.BURST && fling < 1.0F) {
            HeartTrialFx.glowRing(c, 0.0F, 0.0F, 26.0F * fling, 2.4F, 0.06F,
                    Fx.argb(0.9F * (1.0F - fling), PALE));
        }
        if (p >= HeartAbsoluteSequence.BURST) {
            // The burst ring grows from radius 3 to 26 over 0.03 of progress after BURST. Halfway,
            // at p = BURST + 0.015, k = 0.5 gives radius 14.5 and alpha 0.35.
            float k = Fx.clamp01((p - HeartAbsoluteSequence.BURST) / 0.03F);                                    // burst ring
            HeartTrialFx.glowRing(c, 0.0F, 0.0F, 3.0F + 23.0F * k, 1.5F, 0.07F,
                    Fx.argb(0.7F * (1.0F - k), GOLD));
        }

        // ---- crystal shards --------------------------------------------------------------------
        for (int i = 0; i < HeartAbsoluteSequence.GHOSTS.length; i++) {
            // The shard array holds x, height above the heart, z, size and alpha in indexes 0 to
            // 4. Nearly invisible shards are skipped.
            float[] s = HeartAbsoluteSequence.shard(i, p, t);
            if (s[4] <= 0.01F) {
                continue;
            }
            // Each shard spins slowly with t, and the index offsets its phase. Its edges heat
            // toward pale by whichever of crush and beats is stronger.
            crystal(c, s[0], eye + s[1], s[2], s[3], t * 0.03F + i, s[4], Math.max(crush, beats));
        }

        // ---- the black sun and its eye -----------------------------------------------------------
        blackSun(c, cam, sunY, sunR, HeartAbsoluteSequence.sunRise(p), open, p, t);

        // ---- the dome, fading out at the very end ------------------------------------------------
        float dome = HeartSequence.dome(p);
        // The dome's dark tint goes into the VOID buffer and its glow into the GLOW buffer. Both
        // take the same alpha: the Fx.out fade near p = 0.985 times 0.5 + 0.5 * dome.
        HeartDome.tintAbsolute(buffers.getBuffer(FxRenderTypes.VOID), pose.last(), 0.0F,
                Fx.out(p, 0.985F, 0.015F) * (0.5F + 0.5F * dome), dome, t);
        HeartDome.renderAbsolute(buffers.getBuffer(FxRenderTypes.GLOW), pose.last(), 0.0F,
                Fx.out(p, 0.985F, 0.015F) * (0.5F + 0.5F * dome), dome, t, 0.0F, 0, 999.0F);

        // ---- one batch for every line ------------------------------------------------------
        c.flush(pose.last(), buffers);

        // ---- the ghosts --------------------------------------------------------------------
        for (int i = 0; i < HeartAbsoluteSequence.GHOSTS.length; i++) {
            // The ghost array holds position in indexes 0 to 2, scale in 3 and visibility in 4.
            // Ghosts at or below 0.01 visibility are not drawn.
            float[] g = HeartAbsoluteSequence.ghost(i, p, t, eye);
            if (g[4] <= 0.01F) {
                continue;
            }
            pose.pushPose();
            pose.translate(g[0], g[1], g[2]);
            // Each ghost turns slowly with t and spins an extra 6 radians over its absorption,
            // since absorb runs from 0 to 1.
            pose.mulPose(Axis.YP.rotation(t * 0.01F + i + 6.0F * HeartAbsoluteSequence.absorb(i, p)));
            pose.scale(g[3], g[3], g[3]);
            HeartFx.ghost(pose, buffers, HeartAbsoluteSequence.GHOSTS[i], 0.55F * g[4]);
            pose.popPose();
        }

        // ---- beams from ghosts being absorbed to the heart ---------------------------------
        VertexConsumer beam = buffers.getBuffer(FxRenderTypes.glow(BEAM));
        for (int i = 0; i < HeartAbsoluteSequence.GHOSTS.length; i++) {
            float q = HeartAbsoluteSequence.absorb(i, p);
            if (q <= 0.0F || q >= 1.0F) {
                continue;
            }
            float[] g = HeartAbsoluteSequence.ghost(i, p, t, eye);
            // The beam narrows as the ghost is drawn in: width 1.2 * (1 - q) + 0.3 goes from 1.5
            // at the start to 0.3 on arrival. Its colour runs from the ghost's light colour to
            // gold at the heart.
            HeartFx.strip(beam, pose.last(), cam, new Vector3f(g[0], g[1], g[2]),
                    new Vector3f(0.0F, eye, 0.0F), 1.2F * (1.0F - q) + 0.3F,
                    Fx.argb(0.7F, HeartAbsoluteSequence.GHOSTS[i].light),
                    Fx.argb(0.9F, GOLD), t * 0.12F);
        }

        // ---- the beam from the heart up to the sun while the eye is open -------------------
        if (open > 0.005F) {
            HeartFx.strip(beam, pose.last(), cam, new Vector3f(0.0F, eye + 1.7F, 0.0F),
                    new Vector3f(0.0F, sunY, 0.0F), 4.0F * open, Fx.argb(0.4F * open, GOLD),
                    Fx.argb(0.2F * open, EMBER), t * 0.03F);
            HeartFx.strip(beam, pose.last(), cam, new Vector3f(0.0F, eye + 1.7F, 0.0F),
                    new Vector3f(0.0F, sunY, 0.0F), 0.5F * open, Fx.argb(0.95F * open, PALE),
                    Fx.argb(0.6F * open, PALE), t * 0.15F);
        }

        // ---- light pillars where each ghost was torn free ----------------------------------
        for (int i = 0; i < HeartAbsoluteSequence.GHOSTS.length; i++) {
            float k = HeartAbsoluteSequence.pillar(i, p);
            if (k <= 0.0F) {
                continue;
            }
            // The ghost is sampled where it stood when absorption began. tornAt passes the time
            // value of that same moment, so the pillar stays fixed instead of following the
            // ghost's later motion.
            float[] g = HeartAbsoluteSequence.ghost(i, HeartAbsoluteSequence.absorbStart(i), tornAt(i, p, t), eye);
            // The pillar rises as k grows. The argument of smooth reaches 1 at k = 0.2, after
            // which the height holds at PILLAR_H while the strips fade as 1 - k.
            float top = HeartAbsoluteSequence.PILLAR_H * HeartAbsoluteSequence.smooth(k * 5.0F);
            HeartFx.strip(beam, pose.last(), cam, new Vector3f(g[0], 0.0F, g[2]),
                    new Vector3f(g[0], top, g[2]), 2.6F * (1.0F - k * 0.6F),
                    Fx.argb(0.85F * (1.0F - k), GOLD), Fx.argb(0.0F, EMBER), t * 0.1F);
            HeartFx.strip(beam, pose.last(), cam, new Vector3f(g[0], 0.0F, g[2]),
                    new Vector3f(g[0], top * 0.8F, g[2]), 0.6F, Fx.argb(1.0F - k, PALE),
                    Fx.argb(0.0F, PALE), t * 0.2F);
        }

        // ---- a beam sinking from the sun down to the heart ---------------------------------
        float sink = HeartAbsoluteSequence.smooth((p - 0.82F) / 0.08400001F);
        if (sink > 0.0F && sink < 1.0F) {
            // The beam's lower end slides from the sun down to the heart. Its alpha runs from 0 at
            // the top to 0.95 at the bottom, three blocks below the top.
            float y = Mth.lerp(sink, sunY, eye);
            HeartFx.strip(beam, pose.last(), cam, new Vector3f(0.0F, y + 3.0F, 0.0F),
                    new Vector3f(0.0F, y, 0.0F), 1.4F, Fx.argb(0.0F, GOLD),
                    Fx.argb(0.95F, PALE), t * 0.2F);
        }

        // ---- halos: ghosts, absorption flashes, the heart ----------------------------------
        VertexConsumer halo = buffers.getBuffer(FxRenderTypes.glow(HALO));
        for (int i = 0; i < HeartAbsoluteSequence.GHOSTS.length; i++) {
            float[] g = HeartAbsoluteSequence.ghost(i, p, t, eye);
            if (g[4] > 0.01F) {
                pose.pushPose();
                pose.translate(g[0], g[1], g[2]);
                Fx.billboard(pose, halo, 4.5F * g[3], t * 0.01F,
                        Fx.argb(0.3F * g[4], HeartAbsoluteSequence.GHOSTS[i].mid));
                pose.popPose();
            }
            // flash at the heart just after a ghost arrives
            float since = p - HeartAbsoluteSequence.absorbStart(i) - HeartAbsoluteSequence.ABSORB_LEN;
            // A flash at the heart for 0.02 of progress after each ghost's absorption ends. With k
            // = since / 0.02 the halo grows from 4 to 11 while fading out.
            if (since > 0.0F && since < 0.02F) {
                float k = since / 0.02F;
                pose.pushPose();
                pose.translate(0.0F, eye, 0.0F);
                Fx.billboard(pose, halo, 4.0F + 7.0F * k, -t * 0.02F,
                        Fx.argb(0.95F * (1.0F - k), HeartAbsoluteSequence.GHOSTS[i].light));
                pose.popPose();
            }
        }
        pose.pushPose();
        pose.translate(0.0F, eye, 0.0F);
        // A beat counts fully, and the crush at 40 percent. breathe swings the size between 0.8
        // and 1.0 of its value with sin(t * 0.15).
        float pulse = Math.max(beats, crush * 0.4F);
        float breathe = 0.9F + 0.1F * Mth.sin(t * 0.15F);
        // The heart halo grows with held and pulse and switches from gold to pale once pulse
        // passes 0.5.
        Fx.billboard(pose, halo, (4.0F + 5.0F * held + 5.0F * pulse) * breathe, t * 0.005F,
                Fx.argb((0.2F + 0.4F * held) * gather + 0.5F * pulse, pulse > 0.5F ? PALE : GOLD));
        Fx.billboard(pose, halo, (3.0F + 3.0F * held) * breathe, -t * 0.007F,
                Fx.argb(0.25F * gather, CRIMSON));
        // The large pale flash grows from 8 to 40 across the fling and fades out as fling reaches
        // 1.
        if (p >= HeartAbsoluteSequence.BURST && fling < 1.0F) {
            Fx.billboard(pose, halo, 8.0F + 32.0F * fling, 0.0F, Fx.argb(1.0F - fling, PALE));
        }
        pose.popPose();

        // ---- glow around the shards ----------------------------------------------------------
        for (int i = 0; i < HeartAbsoluteSequence.GHOSTS.length; i++) {
            float[] s = HeartAbsoluteSequence.shard(i, p, t);
            if (s[4] <= 0.01F) {
                continue;
            }
            pose.pushPose();
            pose.translate(s[0], eye + s[1], s[2]);
            // The shard glow swells with heartbeats and drops to half its alpha once settle
            // reaches 1.
            Fx.billboard(pose, halo, 1.6F + 1.2F * beats, t * 0.05F + i,
                    Fx.argb(0.5F * s[4] * (1.0F - 0.5F * settle), GOLD));
            pose.popPose();
        }
    }

    /** The black sun: a camera-facing disc, its corona and rays, and the eye that opens on it. */
    private static void blackSun(TrialCanvas c, Vector3f cam, float y, float r, float rise,
            float open, float p, float t) {
        // A sun this small would be invisible, and the ray and eye sizes scale from r, so nothing
        // is drawn.
        if (r <= 0.05F) {
            return;
        }
        Vector3f s = new Vector3f(0.0F, y, 0.0F);
        // The unit vector from the sun's centre toward the viewer. right and up then span the
        // plane facing the camera.
        Vector3f f = new Vector3f(cam).negate().sub(s).normalize();                       // toward the camera
        // The cross product with world up vanishes when the view runs straight up or down the
        // sun's axis. In that case x is used as right so the basis stays defined.
        Vector3f right = new Vector3f(f).cross(0.0F, 1.0F, 0.0F);
        if (right.lengthSquared() < 1.0E-4F) {
            right.set(1.0F, 0.0F, 0.0F);
        }
        right.normalize();
        Vector3f up = new Vector3f(right).cross(f).normalize();

        // Each of the 48 segments adds one wedge to the black disc and three annular bands. The
        // wedge is a quad whose first two corners both sit at the centre.
        final int segments = 48;
        for (int k = 0; k < segments; k++) {
            float a0 = Mth.TWO_PI * k / segments;
            float a1 = Mth.TWO_PI * (k + 1) / segments;
            // The disc, solid out to the limb.
            sunQuad(c, TrialCanvas.VOID, s, right, up, f, 0.0F, 0.0F, 0.0F, 0.0F,
                    Mth.cos(a0) * r, Mth.sin(a0) * r, Mth.cos(a1) * r, Mth.sin(a1) * r,
                    Fx.argb(0.97F * rise, NIGHT), Fx.argb(0.97F * rise, NIGHT), 0.0F);

            // The bright rim and, beyond it, a fading corona.
            float r0 = r * 0.97F, r1 = r * 1.05F, r2 = r * 1.55F, r3 = r * 2.6F;
            // Bands run from 0.97r to 1.05r as a bright rim, then to 1.55r and 2.6r as a fading
            // blood-red corona. Each quad's first two corners take c01 and its outer corners c23,
            // so colour blends outward. The lift values push the layers in front of each other
            // toward the camera.
            sunQuad(c, TrialCanvas.GLOW, s, right, up, f, Mth.cos(a0) * r0, Mth.sin(a0) * r0, Mth.cos(a1) * r0, Mth.sin(a1) * r0,
                    Mth.cos(a1) * r1, Mth.sin(a1) * r1, Mth.cos(a0) * r1, Mth.sin(a0) * r1,
                    Fx.argb(0.95F * rise, PALE), Fx.argb(0.7F * rise, GOLD), 0.02F);
            sunQuad(c, TrialCanvas.GLOW, s, right, up, f, Mth.cos(a0) * r1, Mth.sin(a0) * r1, Mth.cos(a1) * r1, Mth.sin(a1) * r1,
                    Mth.cos(a1) * r2, Mth.sin(a1) * r2, Mth.cos(a0) * r2, Mth.sin(a0) * r2,
                    Fx.argb(0.75F * rise, BLOOD), Fx.argb(0.12F * rise, BLOOD), 0.01F);
            sunQuad(c, TrialCanvas.GLOW, s, right, up, f, Mth.cos(a0) * r2, Mth.sin(a0) * r2, Mth.cos(a1) * r2, Mth.sin(a1) * r2,
                    Mth.cos(a1) * r3, Mth.sin(a1) * r3, Mth.cos(a0) * r3, Mth.sin(a0) * r3,
                    Fx.argb(0.12F * rise, BLOOD), Fx.argb(0.0F, BLOOD), 0.005F);
        }

        // Rays of flickering length around the limb.
        final int rays = 30;
        // Ray lengths change once every two units of t. They are 1.25r plus up to 0.55r from the
        // hash's low byte, so a byte of 255 gives 1.8r.
        int flicker = (int) (t / 2.0F);
        for (int k = 0; k < rays; k++) {
            float a = Mth.TWO_PI * (k + 0.5F) / rays + t * 0.002F;
            float w = 0.05F;
            float len = r * (1.25F + 0.55F * ((hash(flicker * 131 + k) & 0xFF) / 255.0F));
            float ca = Mth.cos(a), sa = Mth.sin(a);
            float cl = Mth.cos(a - w), sl = Mth.sin(a - w);
            float cr = Mth.cos(a + w), sr = Mth.sin(a + w);
            // A ray is a quad with both tip corners at one point, so it is a triangle. Its base
            // spans 0.05 radians on each side of its angle on the limb, and every third ray is
            // gold rather than blood-red.
            sunQuad(c, TrialCanvas.GLOW, s, right, up, f, cl * r, sl * r, cr * r, sr * r, ca * len, sa * len, ca * len, sa * len,
                    Fx.argb(0.65F * rise, k % 3 == 0 ? GOLD : BLOOD), Fx.argb(0.0F, BLOOD), 0.015F);
        }

        // A brief four-pointed glint at the limb around p = 0.538.
        float ring = Fx.clamp01(1.0F - Math.abs(p - 0.538F) / 0.012F);
        if (ring > 0.0F) {
            float a = 0.75F, cx = Mth.cos(a) * r, cy = Mth.sin(a) * r, d = 1.4F + 2.5F * ring;
            // Two thin diamonds cross at the limb point at angle 0.75. One is horizontal and one
            // vertical, each 2d long and 0.6d wide, with d from 1.4 to 3.9 as ring peaks.
            sunQuad(c, TrialCanvas.GLOW, s, right, up, f, cx - d, cy, cx, cy + d * 0.3F, cx + d, cy, cx, cy - d * 0.3F,
                    Fx.argb(ring, 0xFFFFFF), Fx.argb(ring, 0xFFFFFF), 0.03F);
            sunQuad(c, TrialCanvas.GLOW, s, right, up, f, cx, cy - d, cx + d * 0.3F, cy, cx, cy + d, cx - d * 0.3F, cy,
                    Fx.argb(ring, 0xFFFFFF), Fx.argb(ring, 0xFFFFFF), 0.03F);
        }

        if (open <= 0.01F) {
            return;
        }
        // The eye: a grid of flat cells across the disc, bounded by the lids, with a slit pupil
        // that wanders until the gaze fixes.
        final int n = 19;
        // The eye is a 19 by 19 grid spanning 1.8r. With r = 10, cell is about 0.947, width 8.6,
        // and iris 4, and lid is 4.8 when fully open.
        float cell = 2.0F * r * 0.90F / n;
        float width = r * 0.86F;
        float lid = r * 0.48F * open;                                                     // half-height of the open lids
        // fix rises over 0.03 of progress once the eye has finished opening. It scales the
        // wandering offsets lookU and lookV down to zero, which fixes the gaze.
        float fix = HeartAbsoluteSequence.smooth((p - HeartAbsoluteSequence.EYE_OPEN - HeartAbsoluteSequence.EYE_OPEN_LEN) / 0.03F);
        float lookU = (1.0F - fix) * r * 0.22F * Mth.sin(t * 0.37F) * Mth.sin(t * 0.11F);
        float lookV = (1.0F - fix) * r * 0.08F * Mth.cos(t * 0.29F);
        float iris = r * 0.40F;
        // The slit narrows as the gaze fixes.
        float slitW = cell * (0.7F + 0.5F * (1.0F - fix));
        float slitH = iris * 0.9F;
        for (int j = 0; j < n; j++) {
            for (int i = 0; i < n; i++) {
                float u = (i - (n - 1) / 2.0F) * cell;
                float v = (j - (n - 1) / 2.0F) * cell;
                // The lid boundary is a parabola in u: the full half-height lid at the centre,
                // falling to zero at |u| = width. Cells outside it are skipped.
                float edge = lid * (1.0F - (u / width) * (u / width));                    // lid shape: widest in the middle
                if (Math.abs(u) >= width || Math.abs(v) >= edge) {
                    continue;
                }
                // Cells within one cell of the lid boundary form a pale outline whatever the iris
                // beneath them.
                boolean rim = Math.abs(v) + cell >= edge;                                 // a cell on the lid
                float du = u - lookU, dv = v - lookV, d = Mth.sqrt(du * du + dv * dv);
                int colour;
                if (rim) {
                    colour = Fx.argb(0.95F, PALE);
                } else if (Math.abs(du) < slitW * 0.5F && Math.abs(dv) < slitH * (1.0F - (du / slitW) * (du / slitW) * 0.5F)) {
                    continue;
                } else if (d < iris * 0.45F) {
                    colour = Fx.argb(0.95F, PALE);
                } else if (d < iris * 0.8F) {
                    colour = Fx.argb(0.9F, GOLD);
                } else if (d < iris) {
                    colour = Fx.argb(0.85F, EMBER);
                } else {
                    colour = Fx.argb(0.35F, CRIMSON);
                }
                float half = cell * 0.5F;
                sunQuad(c, TrialCanvas.GLOW, s, right, up, f, u - half, v - half, u + half, v - half, u + half, v + half,
                        u - half, v + half, colour, colour, 0.06F);
            }
        }
    }

    /**
     * Maps four (u, v) points in the camera-facing plane to world space as s + right * u + up * v.
     * Then every corner moves lift units along f toward the viewer, so larger lifts draw in front.
     */
    private static void sunQuad(TrialCanvas c, int layer, Vector3f s, Vector3f right, Vector3f up, Vector3f f,
            float u0, float v0, float u1, float v1, float u2, float v2, float u3, float v3, int c01, int c23, float lift) {
        float lx = f.x * lift, ly = f.y * lift, lz = f.z * lift;
        c.flat(layer,
                s.x + right.x * u0 + up.x * v0 + lx, s.y + right.y * u0 + up.y * v0 + ly, s.z + right.z * u0 + up.z * v0 + lz,
                s.x + right.x * u1 + up.x * v1 + lx, s.y + right.y * u1 + up.y * v1 + ly, s.z + right.z * u1 + up.z * v1 + lz,
                s.x + right.x * u2 + up.x * v2 + lx, s.y + right.y * u2 + up.y * v2 + ly, s.z + right.z * u2 + up.z * v2 + lz,
                s.x + right.x * u3 + up.x * v3 + lx, s.y + right.y * u3 + up.y * v3 + ly, s.z + right.z * u3 + up.z * v3 + lz,
                c01, c23);
    }

    /** Chains from the heart to each ghost: alternating link outlines along a sagging quadratic curve. */
    private static void chains(TrialCanvas c, float p, float t, float eye) {
        // Chains grow from the heart outward as chain(i, p) goes from 0 to 1. Chains with almost
        // no reach are skipped.
        for (int i = 0; i < HeartAbsoluteSequence.GHOSTS.length; i++) {
            float reach = HeartAbsoluteSequence.chain(i, p);
            if (reach <= 0.01F) {
                continue;
            }
            float[] g = HeartAbsoluteSequence.ghost(i, p, t, eye);
            // Sag from the sequence's slack, with a slow sway.
            float sag = HeartAbsoluteSequence.slack(i, p)
                    + 0.35F * Mth.sin(t * 0.05F + i * 1.7F) * HeartAbsoluteSequence.slack(i, p) / HeartAbsoluteSequence.CHAIN_SAG;
            float ax = 0.0F, ay = eye, az = 0.0F;
            float bx = g[0], by = g[1], bz = g[2];
            // The control point sits 2 * sag below the midpoint. A quadratic curve at s = 0.5
            // weighs the control point by 0.5, so the middle of the chain dips by exactly sag.
            float mx = (ax + bx) / 2.0F, my = (ay + by) / 2.0F - 2.0F * sag, mz = (az + bz) / 2.0F;
            float length = Mth.sqrt((bx - ax) * (bx - ax) + (by - ay) * (by - ay) + (bz - az) * (bz - az));
            // One link per CHAIN_LINK of straight-line length, and never fewer than four.
            int links = Math.max(4, (int) (length / HeartAbsoluteSequence.CHAIN_LINK));
            // Chains whose ghost is being absorbed read taut and bright.
            boolean taut = HeartAbsoluteSequence.absorb(i, p) > 0.0F;
            // Alpha follows ghostIn, so a chain appears with its ghost.
            int colour = Fx.argb((taut ? 0.95F : 0.75F) * HeartAbsoluteSequence.ghostIn(i, p),
                    taut ? PALE : GOLD);
            for (int k = 0; k < links; k++) {
                float s0 = (float) k / links;
                float s1 = (float) (k + 1) / links;
                // Only whole links are drawn. With 10 links and reach 0.55, links ending at 0.1 to
                // 0.5 draw and the sixth, which ends at 0.6, does not.
                if (s1 > reach) {
                    break;                                                            // only the part reached so far
                }
                float[] p0 = bezier(ax, ay, az, mx, my, mz, bx, by, bz, s0);
                float[] p1 = bezier(ax, ay, az, mx, my, mz, bx, by, bz, s1);
                float dx = p1[0] - p0[0], dy = p1[1] - p0[1], dz = p1[2] - p0[2];
                float dl = Mth.sqrt(dx * dx + dy * dy + dz * dz);
                // A link of near-zero length has no direction to normalise, so it is skipped.
                if (dl < 1.0E-4F) {
                    continue;
                }
                dx /= dl;
                dy /= dl;
                dz /= dl;
                // A horizontal side vector is used. A vertical link has none, so x is used
                // instead.
                float sx = -dz, sy = 0.0F, sz = dx;                                   // perpendicular to the link
                float sl = Mth.sqrt(sx * sx + sz * sz);
                if (sl < 1.0E-4F) {
                    sx = 1.0F;
                    sl = 1.0F;
                }
                sx /= sl;
                sz /= sl;
                // On odd links the side becomes the cross product of side and direction, which is
                // perpendicular to both. Neighbouring links are turned a quarter turn apart, as in
                // a real chain.
                if (k % 2 == 1) {                                                     // alternate the link orientation
                    float ux = sy * dz - sz * dy, uy = sz * dx - sx * dz, uz = sx * dy - sy * dx;
                    sx = ux;
                    sy = uy;
                    sz = uz;
                }
                float w = 0.13F;
                // Each link extends 18 percent of its length past both ends, so neighbours
                // overlap. Its four lines outline a rectangle 0.26 wide.
                float over = dl * 0.18F;                                              // links overlap slightly
                float x0 = p0[0] - dx * over, y0 = p0[1] - dy * over, z0 = p0[2] - dz * over;
                float x1 = p1[0] + dx * over, y1 = p1[1] + dy * over, z1 = p1[2] + dz * over;
                c.line(TrialCanvas.GLOW, x0 + sx * w, y0 + sy * w, z0 + sz * w, x1 + sx * w, y1 + sy * w, z1 + sz * w, 0.025F, colour);
                c.line(TrialCanvas.GLOW, x0 - sx * w, y0 - sy * w, z0 - sz * w, x1 - sx * w, y1 - sy * w, z1 - sz * w, 0.025F, colour);
                c.line(TrialCanvas.GLOW, x0 + sx * w, y0 + sy * w, z0 + sz * w, x0 - sx * w, y0 - sy * w, z0 - sz * w, 0.025F, colour);
                c.line(TrialCanvas.GLOW, x1 + sx * w, y1 + sy * w, z1 + sz * w, x1 - sx * w, y1 - sy * w, z1 - sz * w, 0.025F, colour);
            }
        }
    }

    private static float[] bezier(float ax, float ay, float az, float mx, float my, float mz,
            float bx, float by, float bz, float s) {
        // Quadratic Bernstein weights (1-s)^2, 2s(1-s) and s^2 sum to 1. s = 0 gives the heart end
        // and s = 1 the ghost end.
        float a = (1.0F - s) * (1.0F - s), m = 2.0F * s * (1.0F - s), b = s * s;
        return new float[]{a * ax + m * mx + b * bx, a * ay + m * my + b * by, a * az + m * mz + b * bz};
    }

    /** Floor marks where each ghost was torn free: a glowing disc, a widening ring and five cracks. */
    private static void pillars(TrialCanvas c, float p, float t, float eye) {
        for (int i = 0; i < HeartAbsoluteSequence.GHOSTS.length; i++) {
            float k = HeartAbsoluteSequence.pillar(i, p);
            if (k <= 0.0F) {
                continue;
            }
            // Where the ghost stood when its absorption began.
            float[] g = HeartAbsoluteSequence.ghost(i, HeartAbsoluteSequence.absorbStart(i), tornAt(i, p, t), eye);
            // As k goes from 0 to 1 the disc fades, the gold ring widens from radius 1 to 6, and
            // five cracks move out from radius 1.2 to 2.6. The ghost index turns the pattern for
            // each ghost.
            c.disc(TrialCanvas.GLOW, g[0], g[2], 1.6F, 0.05F, Fx.argb(0.8F * (1.0F - k), PALE), Fx.argb(0.0F, GOLD), 1.0F, 0.0F, 0.0F);
            HeartTrialFx.glowRing(c, g[0], g[2], 1.0F + 5.0F * k, 0.5F, 0.06F, Fx.argb(0.8F * (1.0F - k), GOLD));
            for (int s = 0; s < 5; s++) {
                float a = s * Mth.TWO_PI / 5.0F + i;
                float r = 1.2F + 1.4F * k;
                c.crack(g[0] + Mth.cos(a) * r, g[2] + Mth.sin(a) * r, 1.1F, a * 2.0F + i, 0.065F,
                        Fx.argb(0.9F * (1.0F - k), GOLD));
            }
        }
    }

    /** Flickering bolts from the underside of the black sun to the shards, between p = 0.45 and 0.55. */
    private static void lightning(TrialCanvas c, float p, float t, float eye, float sunY, float sunR) {
        // Bolts strike only from CRUSH up to BURST, and only while the sun is visible.
        if (p < HeartAbsoluteSequence.CRUSH || p >= HeartAbsoluteSequence.BURST || sunR <= 0.05F) {
            return;
        }
        int tick = (int) t;
        // Every third whole tick draws nothing, so the bolts flicker. Bolt shapes come only from
        // the tick and bolt indexes, so they hold for a tick and change on the next.
        if (tick % 3 == 2) {
            return;
        }                                                   // flicker, not beam
        float strength = HeartAbsoluteSequence.crush(p);
        for (int b = 0; b < 3; b++) {
            // hash is non-negative, so the modulo always gives a valid ghost index. Shards that
            // are almost invisible get no bolt.
            int k = hash(tick * 31 + b * 7) % HeartAbsoluteSequence.GHOSTS.length;
            float[] s = HeartAbsoluteSequence.shard(k, p, t);
            if (s[4] <= 0.05F) {
                continue;
            }
            // Bolts start just above the sun's lower edge, at 0.9 of its radius below the centre.
            float x0 = 0.0F, y0 = sunY - sunR * 0.9F, z0 = 0.0F;
            float x1 = s[0], y1 = eye + s[1], z1 = s[2];
            // a jagged strip: eight segments walking from one to the other
            float px = x0, py = y0, pz = z0;
            final int steps = 8;
            for (int q = 1; q <= steps; q++) {
                float f = (float) q / steps;
                // The sideways offset swells to 1.6 at mid-bolt with sin(pi * f) and is zero at
                // the last point, so every bolt ends exactly on its shard.
                float jitter = q == steps ? 0.0F : 1.6F * Mth.sin(Mth.PI * f);    // lightning, not a laser
                int h = hash(tick * 977 + b * 131 + q);
                // The hash's low byte and next byte map from 0 to 255 onto -1 to 1 for the x and z
                // offsets. Height follows the straight line.
                float nx = Mth.lerp(f, x0, x1) + jitter * ((h & 0xFF) / 127.5F - 1.0F);
                float ny = Mth.lerp(f, y0, y1);
                float nz = Mth.lerp(f, z0, z1) + jitter * (((h >>> 8) & 0xFF) / 127.5F - 1.0F);
                // Each segment draws twice: a wide faint crimson glow and a thin bright pale core.
                c.line(TrialCanvas.GLOW, px, py, pz, nx, ny, nz, 0.16F, Fx.argb(0.35F * strength, CRIMSON));
                c.line(TrialCanvas.GLOW, px, py, pz, nx, ny, nz, 0.05F, Fx.argb(0.95F * strength, PALE));
                px = nx;
                py = ny;
                pz = nz;
            }
        }
    }

    /** Time value at which ghost i began to be absorbed, at 680 ticks per unit of progress. */
    private static float tornAt(int i, float p, float t) {
        // t counts ticks, and one unit of progress is 680 ticks. For example, 0.1 of progress
        // since the absorption start means 68 ticks earlier.
        return t - (p - HeartAbsoluteSequence.absorbStart(i)) * 680.0F;
    }

    /** Integer mixing hash, always non-negative. */
    private static int hash(int v) {
        // Xor-shift and multiply rounds mix every input bit into the result. The final mask clears
        // the sign bit, so callers can use modulo and byte shifts without negative values.
        v ^= v >>> 16;
        v *= 2146121005;
        v ^= v >>> 15;
        v *= -2073254261;
        v ^= v >>> 16;
        return v & 0x7FFFFFFF;
    }

    private static final float BASE = 680.0F;

    /**
     * x and z form the polyline on the floor, and s holds cumulative arc length with s[0] = 0.
     * trunk is the ghost index, parent an index into CRACKS or -1 for a trunk, and fork the arc
     * length along the parent where this line leaves it.
     */
    private record Crack(float[] x, float[] z, float[] s, float width, int trunk, int parent, float fork) {
        float length() {
            return s[s.length - 1];
        }
    }

    /**
     * Built once when the class loads from a fixed seed, so every run and every client gets the
     * same map. Any change to the order or number of Random calls in cracks or walk changes the
     * whole map.
     */
    private static final Crack[] CRACKS = cracks();

    /** Builds the fixed fault map: one trunk per ghost, each with forks and sub-forks. */
    private static Crack[] cracks() {
        Random r = new Random(4343);
        List<Crack> out = new ArrayList<>();
        float edge = 25.4F;                                                    // radius where faults stop
        for (int i = 0; i < HeartAbsoluteSequence.GHOSTS.length; i++) {
            // Trunk angles are spaced evenly per ghost, turned by 0.26 radians and jittered by up
            // to 0.1 either way. Each trunk starts 2.4 from the centre.
            float a = i * Mth.TWO_PI / HeartAbsoluteSequence.GHOSTS.length + 0.26F + (r.nextFloat() - 0.5F) * 0.2F;
            Crack trunk = walk(r, 2.4F * Mth.cos(a), 2.4F * Mth.sin(a), a + 0.0F,
                    1.7F, 40, edge, 0.20F, i, -1, 0.0F, 0.3F);
            int ti = out.size();
            out.add(trunk);
            // Forks only come off trunks with more than five points, so that nextInt receives a
            // positive bound.
            int forks = 3 + r.nextInt(2);                                     // three or four forks
            for (int f = 0; f < forks && trunk.x().length > 5; f++) {
                // k falls between 2 and length - 3 inclusive, so forks never leave from the
                // trunk's first two points or its last two.
                int k = 2 + r.nextInt(trunk.x().length - 4);
                // a fork leaves 0.4 to 0.85 radians off the trunk's heading, to either side
                float dir = heading(trunk, k) + (r.nextBoolean() ? 1 : -1) * (0.4F + r.nextFloat() * 0.45F);
                Crack branch = walk(r, trunk.x()[k], trunk.z()[k], dir,
                        1.3F, 4 + r.nextInt(6), edge, 0.11F, i, ti, trunk.s()[k], 0.45F);
                int bi = out.size();
                out.add(branch);
                // A branch with more than three points forks once more when nextInt(3) gives 1 or
                // 2. The fork leaves from a point between index 1 and length - 2.
                if (branch.x().length > 3 && r.nextInt(3) > 0) {               // two in three branch again
                    int m = 1 + r.nextInt(branch.x().length - 2);
                    float d = heading(branch, m) + (r.nextBoolean() ? 1 : -1) * (0.45F + r.nextFloat() * 0.5F);
                    out.add(walk(r, branch.x()[m], branch.z()[m], d,
                            1.0F, 2 + r.nextInt(3), edge, 0.065F, i, bi, branch.s()[m], 0.55F));
                }
            }
        }
        return out.toArray(new Crack[0]);
    }

    /** One wandering fault line. Trunks are steered back toward the outward radial direction;
     *  every line stops at the edge radius. */
    private static Crack walk(Random r, float x, float z, float heading, float step, int steps,
            float edge, float width, int trunk, int parent, float fork, float jitter) {
        List<float[]> points = new ArrayList<>();
        points.add(new float[]{x, z});
        float drift = 0.0F;
        for (int k = 0; k < steps; k++) {
            // drift keeps 55 percent of its last value and adds a uniform amount in [-jitter,
            // jitter]. This bends the line smoothly instead of zigzagging.
            drift = drift * 0.55F + (r.nextFloat() - 0.5F) * jitter * 2.0F;   // a persistent wander
            heading += drift;
            // Trunks bend part of the way back toward the outward radial direction.
            if (parent < 0) {
                // For trunks, the gap between the current heading and the outward angle of the
                // current point is wrapped into [-pi, pi]. Then 35 percent of it is removed, so
                // trunks keep heading outward while they wander.
                float radial = (float) Math.atan2(z, x);
                float off = radial - heading;
                off -= Mth.TWO_PI * Math.round(off / Mth.TWO_PI);
                heading += off * 0.35F;
            }
            // Each step is 0.75 to 1.25 times the nominal step length.
            float l = step * (0.75F + 0.5F * r.nextFloat());
            float nx = x + Mth.cos(heading) * l, nz = z + Mth.sin(heading) * l;
            if (nx * nx + nz * nz > edge * edge) {                             // it stops at the edge
                // Bisect to find where the segment meets the edge, and end the line there.
                float lo = 0.0F, hi = 1.0F;
                // Twelve halvings find the crossing to within 1/4096 of the segment. lo always
                // stays inside the circle, so the last point never lies outside the edge radius.
                for (int it = 0; it < 12; it++) {
                    float m = (lo + hi) / 2.0F;
                    float mx = x + (nx - x) * m, mz = z + (nz - z) * m;
                    if (mx * mx + mz * mz > edge * edge) {
                        hi = m;
                    } else {
                        lo = m;
                    }
                }
                points.add(new float[]{x + (nx - x) * lo, z + (nz - z) * lo});
                break;
            }
            x = nx;
            z = nz;
            points.add(new float[]{x, z});
        }
        int n = points.size();
        float[] xs = new float[n], zs = new float[n], ss = new float[n];
        // Arc lengths are summed from segment lengths. s[0] stays 0 and the last entry is the
        // crack's full length.
        for (int k = 0; k < n; k++) {
            xs[k] = points.get(k)[0];
            zs[k] = points.get(k)[1];
            if (k > 0) {
                ss[k] = ss[k - 1] + Mth.sqrt((xs[k] - xs[k - 1]) * (xs[k] - xs[k - 1])
                        + (zs[k] - zs[k - 1]) * (zs[k] - zs[k - 1]));
            }
        }
        return new Crack(xs, zs, ss, width, trunk, parent, fork);
    }

    /** Heading of the segment leaving vertex k, or of the last segment at the end. */
    private static float heading(Crack c, int k) {
        // At the last vertex j is clamped, so the heading of the final segment is used.
        int j = Math.min(k + 1, c.x().length - 1);
        int i = j - 1;
        return (float) Math.atan2(c.z()[j] - c.z()[i], c.x()[j] - c.x()[i]);
    }

    /** Draws the fault map grown up to p. A trunk grows after its ghost arrives and again at the
     *  fling; a fork grows as its parent's front passes the vertex where it leaves. */
    private static void floorCracks(TrialCanvas c, float p, float t, float alpha) {
        if (alpha <= 0.01F) {
            return;
        }
        float[] front = new float[CRACKS.length];
        float[] base = new float[CRACKS.length];                          // arc length of the ancestors before each fork
        // flare is the heartbeat level, or after BURST a decay exp(-90 * (p - BURST)) if larger.
        // For example, 0.01 after the burst gives about 0.41.
        float flare = Math.max(HeartAbsoluteSequence.beats(p),
                p >= HeartAbsoluteSequence.BURST ? (float) Math.exp(-(p - HeartAbsoluteSequence.BURST) * 90.0F) : 0.0F);
        for (int j = 0; j < CRACKS.length; j++) {
            Crack k = CRACKS[j];
            if (k.parent() < 0) {
                // A trunk grows to 55 percent of its length over 0.05 of progress after its ghost
                // arrives, and the other 45 percent over 0.03 after BURST.
                float arrive = HeartAbsoluteSequence.absorbStart(k.trunk()) + HeartAbsoluteSequence.ABSORB_LEN;
                front[j] = k.length() * (0.55F * HeartAbsoluteSequence.smooth((p - arrive) / 0.05F)
                        + 0.45F * HeartAbsoluteSequence.smooth((p - HeartAbsoluteSequence.BURST) / 0.03F));
            } else {
                Crack parent = CRACKS[k.parent()];
                // A fork grows in proportion to how far its parent's front has gone past the fork
                // point. With parent length 20, fork at 8 and parent front 14, it is at 6 / 12,
                // half its own length. The 0.5 floor keeps the divisor away from zero for forks
                // near the parent's end.
                front[j] = k.length() * Fx.clamp01((front[k.parent()] - k.fork()) / Math.max(0.5F, parent.length() - k.fork()));
                // base adds up the fork offsets of every ancestor. A child's arc length then
                // continues its parent's, so the travelling glint passes smoothly into branches.
                base[j] = base[k.parent()] + k.fork();
            }
            // Cracks shorter than 0.05 are not drawn yet. This also means crack always keeps
            // vertex 0, whose s is 0.
            if (front[j] > 0.05F) {
                crack(c, k, front[j], base[j], t, alpha, flare);
            }
        }
        // A slowly turning glowing ring around the centre.
        c.annulus(TrialCanvas.GRID, 0.0F, 0.0F, 2.2F, 3.4F, 0.0F, Mth.TWO_PI, 0.045F, Fx.argb(0.5F * alpha, GOLD),
                Fx.argb(0.15F * alpha, GOLD), 1.0F, t * 0.02F, 0.0F);
    }

    /** One fault drawn up to its growth front: a dark underlay, a glowing halo and a hot core. */
    private static void crack(TrialCanvas c, Crack k, float front, float base, float t, float alpha,
            float flare) {
        // the part that exists, ending mid-span at the front if it must
        int n = k.x().length;
        // Vertices up to the front are copied. The first vertex beyond it is replaced by a point
        // interpolated along its segment at exactly the front, and copying stops there. i - 1 is
        // never negative here because s[0] is 0 and front is above zero.
        int m = 0;
        float[] xs = new float[n], zs = new float[n], ss = new float[n];
        for (int i = 0; i < n; i++) {
            if (k.s()[i] <= front) {
                xs[m] = k.x()[i];
                zs[m] = k.z()[i];
                ss[m++] = k.s()[i];
            } else {
                float f = (front - k.s()[i - 1]) / (k.s()[i] - k.s()[i - 1]);
                xs[m] = Mth.lerp(f, k.x()[i - 1], k.x()[i]);
                zs[m] = Mth.lerp(f, k.z()[i - 1], k.z()[i]);
                ss[m++] = front;
                break;
            }
        }
        // Fewer than two points give no segment to draw.
        if (m < 2) {
            return;
        }
        boolean growing = front < k.length() - 0.01F;

        float[] nx = new float[m], nz = new float[m], w = new float[m];
        int[] core = new int[m], halo = new int[m];
        for (int i = 0; i < m; i++) {
            // The direction at each point comes from its two neighbours, clamped at the ends. The
            // normal is that direction turned a quarter turn in the floor plane.
            float dx = xs[Math.min(i + 1, m - 1)] - xs[Math.max(i - 1, 0)];
            float dz = zs[Math.min(i + 1, m - 1)] - zs[Math.max(i - 1, 0)];
            float l = Math.max(1.0E-4F, Mth.sqrt(dx * dx + dz * dz));
            nx[i] = -dz / l;
            nz[i] = dx / l;
            // a fault is widest where it starts and narrows along its length and toward the front
            w[i] = k.width() * (1.0F - 0.6F * ss[i] / Math.max(1.0F, k.length()))
                    * Math.min(1.0F, (front - ss[i]) / 0.9F + 0.1F);

            // Heat: the strongest of the travelling glint, the glow near a growing tip, and the flare.
            float tip = growing ? Fx.clamp01(1.0F - (front - ss[i]) / 1.4F) : 0.0F;
            float heat = Math.max(Math.max(glint(base + ss[i], t), tip), flare);
            // The core colour blends from gold to near-white with heat. The & 0xFFFFFF strips the
            // full alpha byte so argb can apply the faded alpha.
            core[i] = Fx.argb(alpha * (0.8F + 0.2F * heat), Fx.lerpArgb(heat, 0xFFFFC94A, 0xFFFFFBEA) & 0xFFFFFF);
            halo[i] = Fx.argb(alpha * (0.16F + 0.3F * heat), heat > 0.5F ? GOLD : EMBER);
        }
        // dark underlay first
        ribbon(c, TrialCanvas.SHADE, xs, zs, nx, nz, w, 2.8F, 0.032F, m, null, Fx.argb(0.75F * alpha, NIGHT));
        // then the glowing halo and the core
        ribbon(c, TrialCanvas.GLOW, xs, zs, nx, nz, w, 3.4F, 0.042F, m, halo, 0);
        ribbon(c, TrialCanvas.GLOW, xs, zs, nx, nz, w, 1.0F, 0.050F, m, core, 0);

        // a glowing dot at the end of a fully grown trunk
        if (k.parent() < 0 && !growing) {
            c.disc(TrialCanvas.GLOW, xs[m - 1], zs[m - 1], 0.55F, 0.052F,
                    Fx.argb(alpha * (0.55F + 0.4F * flare), PALE), Fx.argb(0.0F, GOLD), 1.0F, 0.0F, 0.0F);
        }
    }

    /** Flat quad strip along the points, widened by w * scale. Null colours use the single flat colour. */
    private static void ribbon(TrialCanvas c, int layer, float[] xs, float[] zs, float[] nx,
            float[] nz, float[] w, float scale, float y, int m, int[] colours, int flat) {
        // Each segment becomes a quad with its corners offset by plus and minus the normal at each
        // end. The first two corners take the start colour and the last two the end colour.
        for (int i = 0; i + 1 < m; i++) {
            float a = w[i] * scale, b = w[i + 1] * scale;
            c.flat(layer, xs[i] + nx[i] * a, y, zs[i] + nz[i] * a,
                    xs[i] - nx[i] * a, y, zs[i] - nz[i] * a,
                    xs[i + 1] - nx[i + 1] * b, y, zs[i + 1] - nz[i + 1] * b,
                    xs[i + 1] + nx[i + 1] * b, y, zs[i + 1] + nz[i + 1] * b,
                    colours == null ? flat : colours[i], colours == null ? flat : colours[i + 1]);
        }
    }

    /** A bright pulse travelling along the cracks by arc length, repeating every 32 blocks. */
    private static float glint(float s, float t) {
        // The head moves 0.45 arc-length units per tick and wraps at 32. Brightness falls off as
        // exp(-d^2 / 1.5), about 0.51 at a distance of 1.
        float head = (t * 0.45F) % 32.0F;
        float d = s - head;
        return (float) Math.exp(-d * d / 1.5F);
    }

    /** An octahedral crystal: dark faces with glowing edges. */
    static void crystal(TrialCanvas c, float x, float y, float z, float s, float spin, float alpha, float heat) {
        // The four base corners form a square rotated by spin, with each corner s from the centre.
        // The apexes sit 1.8s above and below.
        float cs = Mth.cos(spin) * s, sn = Mth.sin(spin) * s;
        float h = s * 1.8F;
        float[] xs = {x + cs, x - sn, x - cs, x + sn};
        float[] zs = {z + sn, z + cs, z - sn, z - cs};
        int edge = Fx.argb(0.9F * alpha, Fx.lerpArgb(heat, 0xFFFFC94A, 0xFFFFF1C2) & 0xFFFFFF);
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            // Each face passes its apex twice, so the quad is a triangle. Upper faces are INK and
            // lower faces NIGHT, and the equator and both apex edges are outlined in the
            // heat-blended edge colour.
            c.flat(TrialCanvas.VOID, xs[i], y, zs[i], xs[j], y, zs[j], x, y + h, z, x, y + h, z, Fx.argb(0.92F * alpha, INK));
            c.flat(TrialCanvas.VOID, xs[i], y, zs[i], xs[j], y, zs[j], x, y - h, z, x, y - h, z, Fx.argb(0.92F * alpha, NIGHT));
            c.line(TrialCanvas.GLOW, xs[i], y, zs[i], xs[j], y, zs[j], 0.03F, edge);
            c.line(TrialCanvas.GLOW, xs[i], y, zs[i], x, y + h, z, 0.03F, edge);
            c.line(TrialCanvas.GLOW, xs[i], y, zs[i], x, y - h, z, 0.03F, edge);
        }
    }

    static void tick(Minecraft mc, ClientLevel level, ActivationEffects.Running run, float p) {
        Vec3 centre = Vec3.atCenterOf(run.pos);
        double floor = run.groundY;
        // The block-centre height above the floor is added, so eye here is measured from the
        // floor, as in render, where it is measured from ground.
        float eye = HeartFx.eye(p) + (float) (centre.y - floor);
        // The progress recorded before this tick. crossed compares it with p so that each one-off
        // effect fires on the tick its mark is passed.
        float was = ActivationEffects.progress(run.pos, -1.0F);
        // Ticks since the run began, the same time base the sequence curves use in draw.
        float t = level.getGameTime() - run.start;

        // Rising motes across the floor until the fling.
        if (p > 0.02F && p < HeartAbsoluteSequence.BURST && level.getGameTime() % 2L == 0L) {
            // A gold mote rises from a random point between 3 and 19 blocks from the centre every
            // second game tick, from p = 0.02 until the burst.
            float a = level.random.nextFloat() * Mth.TWO_PI, r = 3.0F + level.random.nextFloat() * 16.0F;
            level.addParticle(new EnergyParticleOptions(GOLD, 0.8F, 40, 0.99F), centre.x + Mth.cos(a) * r,
                    floor + 0.2, centre.z + Mth.sin(a) * r, 0.0, 0.06, 0.0);
        }

        // ---- per ghost: appearance, chaining, absorption -------------------------------------
        for (int i = 0; i < HeartAbsoluteSequence.GHOSTS.length; i++) {
            CoreColor colour = HeartAbsoluteSequence.GHOSTS[i];
            if (crossed(was, p, HeartAbsoluteSequence.GHOST_IN + i * HeartAbsoluteSequence.GHOST_STEP)) {
                // The chime plays where the ghost will stand once its fade-in ends, even though it
                // fires as the fade begins.
                float[] g = HeartAbsoluteSequence.ghost(i, HeartAbsoluteSequence.GHOST_IN + i * HeartAbsoluteSequence.GHOST_STEP + HeartAbsoluteSequence.GHOST_FADE, t, eye);
                level.playLocalSound(centre.x + g[0], floor + g[1], centre.z + g[2],
                        SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 2.5F, 0.6F + 0.05F * i, false);
            }
            if (crossed(was, p, HeartAbsoluteSequence.GHOST_IN + i * HeartAbsoluteSequence.GHOST_STEP + HeartAbsoluteSequence.GHOST_FADE)) {
                level.playLocalSound(centre.x, floor + eye, centre.z, SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 2.0F, 0.6F + 0.03F * i, false);
            }
            // The chain snap leads the absorption start by 0.006 of progress.
            if (crossed(was, p, HeartAbsoluteSequence.absorbStart(i) - 0.006F)) {
                level.playLocalSound(centre.x, floor + eye, centre.z, SoundEvents.CHAIN_HIT, SoundSource.BLOCKS, 2.5F, 0.5F, false);
            }
            // Absorption begins: sounds and a shower of motes at the ghost's floor spot.
            if (crossed(was, p, HeartAbsoluteSequence.absorbStart(i))) {
                float[] spot = HeartAbsoluteSequence.ghost(i, HeartAbsoluteSequence.absorbStart(i), t, eye);
                level.playLocalSound(centre.x + spot[0], floor, centre.z + spot[2], SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 2.5F, 0.5F, false);
                level.playLocalSound(centre.x + spot[0], floor, centre.z + spot[2], SoundEvents.DEEPSLATE_BREAK, SoundSource.BLOCKS, 2.5F, 0.5F, false);
                // Fourteen motes, alternating gold and pale, burst upward from the spot with a
                // small random sideways spread.
                for (int j = 0; j < 14; j++) {
                    level.addParticle(new EnergyParticleOptions(j % 2 == 0 ? GOLD : PALE, 1.2F, 30, 0.97F),
                            centre.x + spot[0], floor + 0.3, centre.z + spot[2], (level.random.nextDouble() - 0.5) * 0.3, 0.3 + level.random.nextDouble() * 0.5, (level.random.nextDouble() - 0.5) * 0.3);
                }
            }
            // Fires on the same crossing as the block above. The ghost's position is sampled at
            // time 0 rather than t.
            if (crossed(was, p, HeartAbsoluteSequence.absorbStart(i))) {
                float[] g = HeartAbsoluteSequence.ghost(i, p, 0.0F, eye);
                level.playLocalSound(centre.x + g[0], floor + g[1], centre.z + g[2], SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.BLOCKS, 1.6F, 1.2F + 0.04F * i, false);
            }
            // The ghost reaches the heart.
            if (crossed(was, p, HeartAbsoluteSequence.absorbStart(i) + HeartAbsoluteSequence.ABSORB_LEN)) {
                level.playLocalSound(centre.x, floor + eye, centre.z, SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.BLOCKS, 2.4F, 0.7F + 0.05F * i, false);
                level.playLocalSound(centre.x, floor + eye, centre.z, SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.BLOCKS, 2.0F, 0.55F, false);
                // On arrival the camera shakes and 24 motes spread evenly in a horizontal ring at
                // speed 0.35, alternating the ghost's light colour and gold.
                HeartTrialClient.shake(centre, 0.35F, 50.0F);
                for (int j = 0; j < 24; j++) {
                    double a = j * Math.PI * 2 / 24;
                    level.addParticle(new EnergyParticleOptions(j % 2 == 0 ? colour.light : GOLD, 1.1F, 26, 0.95F),
                            centre.x, floor + eye, centre.z, Math.cos(a) * 0.35, (level.random.nextDouble() - 0.5) * 0.2, Math.sin(a) * 0.35);
                }
            }
            // Motes trailing the ghost while it is pulled in.
            float q = HeartAbsoluteSequence.absorb(i, p);
            // A trail mote is left at the ghost every second game tick while absorption is in
            // progress.
            if (q > 0.0F && q < 1.0F && level.getGameTime() % 2L == 0L) {
                float[] g = HeartAbsoluteSequence.ghost(i, p, t, eye);
                level.addParticle(new EnergyParticleOptions(colour.light, 0.9F, 18, 0.95F),
                        centre.x + g[0], floor + g[1], centre.z + g[2], 0.0, 0.0, 0.0);
            }
        }

        if (crossed(was, p, 0.02F)) {
            level.playLocalSound(centre.x, floor + eye + HeartAbsoluteSequence.SUN_Y, centre.z,
                    SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 5.0F, 0.5F, false);
        }
        // Thunder while the lightning strikes.
        if (p >= HeartAbsoluteSequence.CRUSH && p < HeartAbsoluteSequence.BURST && level.getGameTime() % 5L == 0L) {
            level.playLocalSound(centre.x, floor + eye + 6.0, centre.z, SoundEvents.LIGHTNING_BOLT_IMPACT,
                    SoundSource.BLOCKS, 1.6F, 0.6F + level.random.nextFloat() * 0.4F, false);
        }
        if (crossed(was, p, 0.554F)) {
            level.playLocalSound(centre.x, floor + 1.0, centre.z, SoundEvents.SCULK_CATALYST_BLOOM, SoundSource.BLOCKS, 4.0F, 0.5F, false);
        }
        // Heartbeats.
        for (float b : HeartAbsoluteSequence.BEATS) {
            // Each heartbeat mark shakes the camera and plays one heartbeat as progress passes it.
            if (crossed(was, p, b)) {
                HeartTrialClient.shake(centre, 0.45F, 50.0F);
                level.playLocalSound(centre.x, floor + eye, centre.z, SoundEvents.WARDEN_HEARTBEAT, SoundSource.BLOCKS, 4.0F, 0.5F, false);
            }
        }
        // The burst at the fling, once per run.
        if (!run.burst && p >= HeartAbsoluteSequence.BURST) {
            run.burst = true;
            ActivationEffects.announce(mc, GOLD);
            HeartTrialClient.shake(centre, 0.9F, 60.0F);
            StormWeather.flash(new Vec3(centre.x, floor, centre.z), level.getGameTime(), 10, 16.0F);
            level.playLocalSound(centre.x, floor + eye, centre.z, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 4.0F, 0.5F, false);
            level.playLocalSound(centre.x, floor + eye, centre.z, SoundEvents.END_PORTAL_SPAWN, SoundSource.BLOCKS, 2.0F, 0.7F, false);
            // 160 motes leave in an even horizontal ring at speed 0.75, cycling pale, gold and
            // ember, with a small random upward speed.
            for (int i = 0; i < 160; i++) {
                double a = i * Math.PI * 2 / 160;
                level.addParticle(new EnergyParticleOptions(i % 3 == 0 ? PALE : i % 3 == 1 ? GOLD : EMBER, 1.8F, 50, 0.96F),
                        centre.x, floor + eye, centre.z, Math.cos(a) * 0.75, 0.05 + level.random.nextDouble() * 0.3, Math.sin(a) * 0.75);
            }
            level.addParticle(ParticleTypes.FLASH, centre.x, floor + eye, centre.z, 0.0, 0.0, 0.0);
        }
        if (crossed(was, p, HeartAbsoluteSequence.EYE_OPEN)) {
            level.playLocalSound(centre.x, floor + eye + HeartAbsoluteSequence.SUN_Y, centre.z, SoundEvents.ENDER_EYE_DEATH, SoundSource.BLOCKS, 3.0F, 0.5F, false);
        }
        if (crossed(was, p, HeartAbsoluteSequence.SETTLE)) {
            level.playLocalSound(centre.x, floor + eye, centre.z, SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 3.0F, 0.6F, false);
        }
    }

    private static boolean crossed(float was, float now, float mark) {
        // True only when the mark lies in (was, now]. An exact hit counts, and progress that
        // stands still or goes backward never fires.
        return was < mark && now >= mark;
    }
}
