/*
 * Draws the hard heart's charge as a pure function of progress p, and fires its one-shot sounds,
 * shakes and particles on the client. render runs every frame: it shifts the pose to the floor and
 * fills one shared TrialCanvas with the floor tear, cubes, monolith edges, rings and eye. It
 * writes the dome and monolith bodies straight to buffers, flushes the canvas once, then draws the
 * beam. tick runs per client tick and compares the previously stored progress with p, so each mark
 * fires once as progress passes it. Cube launch times and monolith landing marks are computed the
 * same way in both methods, so sounds line up with what is drawn.
 */
package fun.zalvelio.cores.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fun.zalvelio.cores.particle.EnergyParticleOptions;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Client-side rendering, sounds and particles for the hard heart's charge sequence (HeartHardSequence). */
final class HeartExtremeCharge {

    /**
     * The dome's colours are reused so the charge and the dome share one palette; INK and PALE are
     * RGB values given an alpha through Fx.argb wherever they are drawn.
     */
    static final int ICE = HeartDome.ICE, CORONA = HeartDome.CORONA, MAGENTA = HeartDome.MAGENTA, SKY = HeartDome.SKY;
    static final int INK = 0x080410, PALE = 0xB4FFE6;

    /**
     * One static canvas serves every frame; render owns it while drawing and clears it in its
     * finally block, so no geometry carries over to the next frame.
     */
    private static final TrialCanvas CANVAS = new TrialCanvas();

    private HeartExtremeCharge() {
    }

    static void render(CoreFx.Frame f, PoseStack pose, MultiBufferSource buffers) {
        float p = f.p();
        float t = f.t();
        float ground = f.ground();
        // Because the pose is translated up by ground just below, the eye height is made
        // floor-relative here, and every y in draw is measured from the floor.
        float eye = HeartFx.eye(p) - ground;
        pose.pushPose();
        pose.translate(0.0F, ground, 0.0F);
        // As in the absolute charge: the shared canvas is cleared and the pose popped even if drawing throws.
        try {
            draw(pose, buffers, p, t, eye);
        } finally {
            CANVAS.clear();
            pose.popPose();
        }
    }

    private static void draw(PoseStack pose, MultiBufferSource buffers, float p, float t, float eye) {
        TrialCanvas c = CANVAS;
        // The argument runs from 0 at DISSOLVE to 1 one DISSOLVE_LEN later, and end is one minus
        // its smoothed value; it multiplies the alpha of the floor shade, monoliths and dome so
        // they fade out together.
        float end = 1.0F - HeartHardSequence.smooth((p - HeartHardSequence.DISSOLVE) / HeartHardSequence.DISSOLVE_LEN);
        float rip = HeartHardSequence.smooth((p - HeartHardSequence.RIP) / HeartHardSequence.RIP_LEN);
        float crush = HeartHardSequence.crush(p);
        float beats = HeartHardSequence.beats(p);
        float fling = HeartHardSequence.fling(p);
        float open = HeartHardSequence.eye(p);
        float sink = HeartHardSequence.sink(p);
        Matrix4f mat = pose.last().pose();
        // These are the translation components of the current pose matrix, handed to HeartFx.strip
        // when the beam is drawn.
        Vector3f cam = new Vector3f(mat.m30(), mat.m31(), mat.m32());

        // ---- ACT I: the floor tears open under the rising cubes ----------------------------
        c.disc(TrialCanvas.SHADE, 0.0F, 0.0F, 18.0F * rip, 0.03F, Fx.argb(0.6F * end, INK), Fx.argb(0.0F, INK), 1.0F, 0.0F, 0.0F);
        // The glow ring's radius follows rip, so it widens to 16 as the tear opens.
        HeartTrialFx.glowRing(c, 0.0F, 0.0F, 16.0F * rip, 0.4F, 0.05F, Fx.argb(0.45F * rip * end, SKY));

        // ---- the cubes: rise, orbit, crush into a shell, fling outward ------------------------
        for (int i = 0; i < HeartHardSequence.CUBES; i++) {
            // Only q's first eight entries are read here and in tick: 0 to 2 are the position, 3
            // the size, 4 the spin, 5 the alpha, and 6 and 7 the x and z of the cube's floor home.
            float[] q = HeartHardSequence.cube(i, p, t, eye);
            // Sinking fades every cube; near-invisible ones are skipped so no lines are drawn for
            // them.
            float alpha = q[5] * (1.0F - sink);
            if (alpha <= 0.01F) {
                continue;
            }
            // While it rises (LAUNCH long, from its staggered launch), a thin tether runs from the
            // cube's floor home up to it.
            float launch = 0.10F + 0.14F * i / HeartHardSequence.CUBES;
            if (p >= launch && p < launch + HeartHardSequence.LAUNCH) {
                c.line(TrialCanvas.GLOW, q[6], 0.05F, q[7], q[0], q[1], q[2], 0.05F, Fx.argb(0.35F * alpha, SKY));
            }
            // Colour blends from ICE to MAGENTA by the larger of crush and beats, so it stays
            // magenta while either is high.
            cube(c, q[0], q[1], q[2], q[3], q[4], Fx.argb(alpha, Fx.lerpArgb(Math.max(crush, beats), ICE, MAGENTA)));
        }

        // ---- ACT II: four monoliths fall into place, one per quadrant --------------------------
        VertexConsumer dark = buffers.getBuffer(FxRenderTypes.VOID);
        for (int k = 0; k < HeartHardSequence.MONOLITHS.length; k++) {
            float m = HeartHardSequence.monolith(k, p);
            // Monolith k is skipped until p reaches its start mark MONOLITHS[k].
            if (p < HeartHardSequence.MONOLITHS[k]) {
                continue;
            }
            float a = HeartHardSequence.monolithAngle(k);
            float x = Mth.cos(a) * HeartHardSequence.MONOLITH_R, z = Mth.sin(a) * HeartHardSequence.MONOLITH_R;
            // They drop from 30 blocks up and sink back into the floor with the shell.
            float base = (1.0F - m) * 30.0F - sink * HeartHardSequence.MONOLITH_H;
            monolith(dark, pose.last(), c, x, z, a, base, base + HeartHardSequence.MONOLITH_H, Fx.argb(0.9F * end, INK),
                    Fx.argb((0.5F + 0.5F * beats) * end, PALE));
            // The landing: a ring that spreads and fades over the next 0.03.
            float land = Fx.clamp01((p - HeartHardSequence.MONOLITHS[k] - HeartHardSequence.FALL) / 0.03F);
            if (m >= 1.0F && land < 1.0F) {
                HeartTrialFx.glowRing(c, x, z, 1.0F + 6.0F * land, 0.5F, 0.06F, Fx.argb(0.8F * (1.0F - land), CORONA));
            }
        }

        // ---- ACT III/IV: the crush ring around the eye and the three beats ------------------
        if (crush > 0.0F) {
            // As crush goes from 0 to 1 the ring tightens from radius 12 to 4 at eye height, and
            // beats thickens it from 0.3 to 0.9.
            HeartTrialFx.glowRing(c, 0.0F, 0.0F, 12.0F - 8.0F * crush, 0.3F + 0.6F * beats, eye, Fx.argb(0.7F * crush, MAGENTA));
        }
        if (p >= HeartHardSequence.BURST && fling < 1.0F) {
            // After the burst a pale ring spreads from radius 3 to 25 as fling reaches 1 and fades
            // to nothing, after which it is no longer drawn.
            HeartTrialFx.glowRing(c, 0.0F, 0.0F, 3.0F + 22.0F * fling, 2.0F, 0.06F, Fx.argb(0.9F * (1.0F - fling), PALE));
        }

        // ---- ACT V: the eye above the heart opens after the burst ---------------------------------
        float eyeY = eye + HeartHardSequence.EYE_Y;
        // A nearly closed eye is not drawn; the same threshold gates the beam below.
        if (open > 0.005F) {
            float r = HeartHardSequence.EYE_R * open;
            HeartTrialFx.glowRing(c, 0.0F, 0.0F, r, 0.8F, eyeY, Fx.argb(0.8F * open, CORONA));
            HeartTrialFx.glowRing(c, 0.0F, 0.0F, r * 0.45F, 0.5F, eyeY, Fx.argb(0.9F * open, MAGENTA));
            // The dark pupil (0.3 of r) sits inside the magenta ring (0.45 of r), which sits
            // inside the outer corona ring.
            c.disc(TrialCanvas.VOID, 0.0F, 0.0F, r * 0.3F, eyeY, Fx.argb(0.95F * open, INK), Fx.argb(0.6F * open, INK), 1.0F, 0.0F, 0.0F);
        }

        // ---- the dome: eclipse colours, fading out with the dissolve ------------------------------
        float dome = HeartSequence.dome(p);
        // Dome alpha runs from half of end to all of end as dome goes from 0 to 1.
        HeartDome.tintHard(dark, pose.last(), 0.0F, end * (0.5F + 0.5F * dome), dome, t, crush);
        HeartDome.renderHard(buffers.getBuffer(FxRenderTypes.GLOW), pose.last(), 0.0F, end * (0.5F + 0.5F * dome), dome, t,
                beats, crush);

        // Everything queued on the canvas is sent to the buffers here, after the dome and before
        // the beam's buffer is requested.
        c.flush(pose.last(), buffers);

        // ---- the charge beam from the heart up into the open eye --------------------------------
        if (open > 0.005F) {
            VertexConsumer beam = buffers.getBuffer(FxRenderTypes.GLOW);
            // The beam runs from 1.7 above the eye point up to the opened eye, three blocks wide
            // when fully open.
            HeartFx.strip(beam, pose.last(), cam, new Vector3f(0.0F, eye + 1.7F, 0.0F), new Vector3f(0.0F, eyeY, 0.0F),
                    3.0F * open, Fx.argb(0.4F * open, SKY), Fx.argb(0.25F * open, MAGENTA), t * 0.05F);
        }
    }

    /** A cube's twelve edges as glowing lines, turned by spin about y. */
    private static void cube(TrialCanvas c, float x, float y, float z, float size, float spin, int argb) {
        float h = size * 0.5F;
        float cs = Mth.cos(spin) * h, sn = Mth.sin(spin) * h;
        // The four corners of a square of half-size h, turned by spin: at spin 0, cs = h and sn =
        // 0, giving (h,h), (h,-h), (-h,-h), (-h,h).
        float[] cx = {cs - sn, cs + sn, -cs + sn, -cs - sn};
        float[] cz = {sn + cs, sn - cs, -sn - cs, -sn + cs};
        // Each pass draws one bottom edge, the top edge above it and one vertical edge, twelve
        // edges in all.
        for (int k = 0; k < 4; k++) {
            int n = (k + 1) % 4;
            c.line(TrialCanvas.GLOW, x + cx[k], y - h, z + cz[k], x + cx[n], y - h, z + cz[n], 0.04F, argb);
            c.line(TrialCanvas.GLOW, x + cx[k], y + h, z + cz[k], x + cx[n], y + h, z + cz[n], 0.04F, argb);
            c.line(TrialCanvas.GLOW, x + cx[k], y - h, z + cz[k], x + cx[k], y + h, z + cz[k], 0.04F, argb);
        }
    }

    /** A dark slab facing the centre, with glowing vertical edges. */
    private static void monolith(VertexConsumer vc, PoseStack.Pose pose, TrialCanvas c, float x, float z, float angle,
                                 float y0, float y1, int body, int edge) {
        // The slab is 3 wide and 1 deep, its broad face turned toward the heart.
        float tx = -Mth.sin(angle) * 1.5F, tz = Mth.cos(angle) * 1.5F;
        // t is along the slab's width (half of 3) and n along the radius (half of 1); the four
        // corners go around the rectangle in order so consecutive pairs form the sides.
        float nx = Mth.cos(angle) * 0.5F, nz = Mth.sin(angle) * 0.5F;
        float[] xs = {x - tx - nx, x + tx - nx, x + tx + nx, x - tx + nx};
        float[] zs = {z - tz - nz, z + tz - nz, z + tz + nz, z - tz + nz};
        for (int k = 0; k < 4; k++) {
            int n = (k + 1) % 4;
            // Each side is a quad from corner k to the next corner, and its vertical glow edge is
            // drawn on the canvas.
            darkQuad(vc, pose, xs[k], y0, zs[k], xs[n], y0, zs[n], xs[n], y1, zs[n], xs[k], y1, zs[k], body);
            c.line(TrialCanvas.GLOW, xs[k], y0, zs[k], xs[k], y1, zs[k], 0.06F, edge);
        }
        // The top cap closes the slab using the four corners in the same order.
        darkQuad(vc, pose, xs[0], y1, zs[0], xs[1], y1, zs[1], xs[2], y1, zs[2], xs[3], y1, zs[3], body);
    }

    /** One dark quad for the VOID render type (BLOCK format: colour, uv, light and normal per vertex). */
    static void darkQuad(VertexConsumer vc, PoseStack.Pose pose, float x0, float y0, float z0, float x1, float y1, float z1,
                         float x2, float y2, float z2, float x3, float y3, float z3, int argb) {
        // UVs go (0,0), (1,0), (1,1), (0,1), so callers must pass the corners in order around the
        // quad.
        Fx.tex(vc, pose, x0, y0, z0, argb, 0.0F, 0.0F);
        Fx.tex(vc, pose, x1, y1, z1, argb, 1.0F, 0.0F);
        Fx.tex(vc, pose, x2, y2, z2, argb, 1.0F, 1.0F);
        Fx.tex(vc, pose, x3, y3, z3, argb, 0.0F, 1.0F);
    }

    static void tick(Minecraft mc, ClientLevel level, ActivationEffects.Running run, float p) {
        Vec3 centre = Vec3.atCenterOf(run.pos);
        double floor = run.groundY;
        // In world terms the eye point is HeartFx.eye(p) above the block centre; adding centre.y
        // minus floor turns it into a height above groundY, so floor + eye is its world y.
        float eye = HeartFx.eye(p) + (float) (centre.y - floor);
        // As in the absolute charge: the -1 fallback makes every mark up to p count as crossed.
        float was = ActivationEffects.progress(run.pos, -1.0F);
        // Ticks since the run started, passed to the cube maths so a cube's home is found at the
        // same time value.
        float t = level.getGameTime() - run.start;

        if (crossed(was, p, HeartHardSequence.RIP)) {
            level.playLocalSound(centre.x, floor, centre.z, SoundEvents.DEEPSLATE_BREAK, SoundSource.BLOCKS, 4.0F, 0.5F, false);
            level.playLocalSound(centre.x, floor, centre.z, SoundEvents.WARDEN_ROAR, SoundSource.BLOCKS, 2.0F, 0.6F, false);
            HeartTrialClient.shake(centre, 0.5F, 50.0F);
        }
        // Each cube leaves the floor with a puff of motes; every fourth one clanks.
        for (int i = 0; i < HeartHardSequence.CUBES; i++) {
            float launch = 0.10F + 0.14F * i / HeartHardSequence.CUBES;
            if (!crossed(was, p, launch)) {
                continue;
            }
            // The cube is evaluated at its launch progress, so the motes appear at its floor home
            // in q[6] and q[7].
            float[] q = HeartHardSequence.cube(i, launch, t, eye);
            for (int j = 0; j < 4; j++) {
                level.addParticle(new EnergyParticleOptions(j % 2 == 0 ? ICE : SKY, 0.9F, 24, 0.95F), centre.x + q[6],
                        floor + 0.2, centre.z + q[7], 0.0, 0.15 + level.random.nextDouble() * 0.2, 0.0);
            }
            // Every fourth cube (0, 4, 8 and so on) clanks, each a little higher pitched: 0.02
            // more per index.
            if (i % 4 == 0) {
                level.playLocalSound(centre.x + q[6], floor, centre.z + q[7], SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 1.6F, 0.6F + 0.02F * i, false);
            }
        }
        // A monolith lands.
        for (int k = 0; k < HeartHardSequence.MONOLITHS.length; k++) {
            if (crossed(was, p, HeartHardSequence.MONOLITHS[k] + HeartHardSequence.FALL)) {
                float a = HeartHardSequence.monolithAngle(k);
                double x = centre.x + Mth.cos(a) * HeartHardSequence.MONOLITH_R, z = centre.z + Mth.sin(a) * HeartHardSequence.MONOLITH_R;
                level.playLocalSound(x, floor, z, SoundEvents.ANVIL_LAND, SoundSource.BLOCKS, 3.0F, 0.5F, false);
                HeartTrialClient.shake(centre, 0.45F, 50.0F);
                for (int j = 0; j < 16; j++) {
                    // Sixteen motes spread in a flat ring, 22.5 degrees apart, each pushed 0.3
                    // outward.
                    double d = j * Math.PI * 2 / 16;
                    level.addParticle(new EnergyParticleOptions(CORONA, 1.0F, 22, 0.9F), x, floor + 0.2, z,
                            Math.cos(d) * 0.3, 0.05, Math.sin(d) * 0.3);
                }
            }
        }
        if (crossed(was, p, HeartHardSequence.CRUSH)) {
            level.playLocalSound(centre.x, floor + eye, centre.z, SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.BLOCKS, 3.0F, 0.6F, false);
        }
        for (float b : HeartHardSequence.BEATS) {
            if (crossed(was, p, b)) {
                HeartTrialClient.shake(centre, 0.45F, 50.0F);
                level.playLocalSound(centre.x, floor + eye, centre.z, SoundEvents.WARDEN_HEARTBEAT, SoundSource.BLOCKS, 4.0F, 0.5F, false);
            }
        }
        // The burst at the fling, once per run.
        if (!run.burst && p >= HeartHardSequence.BURST) {
            run.burst = true;
            ActivationEffects.announce(mc, MAGENTA);
            HeartTrialClient.shake(centre, 0.9F, 60.0F);
            StormWeather.flash(new Vec3(centre.x, floor, centre.z), level.getGameTime(), 10, 16.0F);
            level.playLocalSound(centre.x, floor + eye, centre.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.BLOCKS, 4.0F, 0.6F, false);
            level.playLocalSound(centre.x, floor + eye, centre.z, SoundEvents.END_PORTAL_SPAWN, SoundSource.BLOCKS, 2.0F, 0.8F, false);
            // 120 motes leave 3 degrees apart, their colours cycling PALE, ICE, MAGENTA by i % 3.
            for (int i = 0; i < 120; i++) {
                double a = i * Math.PI * 2 / 120;
                level.addParticle(new EnergyParticleOptions(i % 3 == 0 ? PALE : i % 3 == 1 ? ICE : MAGENTA, 1.6F, 46, 0.96F),
                        centre.x, floor + eye, centre.z, Math.cos(a) * 0.7, 0.05 + level.random.nextDouble() * 0.3, Math.sin(a) * 0.7);
            }
            level.addParticle(ParticleTypes.FLASH, centre.x, floor + eye, centre.z, 0.0, 0.0, 0.0);
        }
        float eyeY = eye + HeartHardSequence.EYE_Y;
        // The eye's opening sound plays EYE_OPEN after the burst.
        if (crossed(was, p, HeartHardSequence.BURST + HeartHardSequence.EYE_OPEN)) {
            level.playLocalSound(centre.x, floor + eyeY, centre.z, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 4.0F, 0.5F, false);
        }
        if (crossed(was, p, HeartHardSequence.EYE_CLOSE)) {
            level.playLocalSound(centre.x, floor + eyeY, centre.z, SoundEvents.ENDER_EYE_DEATH, SoundSource.BLOCKS, 3.0F, 0.5F, false);
        }
        if (crossed(was, p, HeartHardSequence.SINK)) {
            level.playLocalSound(centre.x, floor, centre.z, SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 3.0F, 0.5F, false);
        }
        if (crossed(was, p, HeartHardSequence.DISSOLVE)) {
            level.playLocalSound(centre.x, floor + eye, centre.z, SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.BLOCKS, 2.0F, 0.6F, false);
        }
    }

    private static boolean crossed(float was, float now, float mark) {
        // The strict < on was and >= on now make a mark fire on exactly one tick: with was 0.20,
        // now 0.25 and mark 0.25 it is true, and on the next tick was is 0.25 and it is false. If
        // p stands still nothing fires.
        return was < mark && now >= mark;
    }
}
