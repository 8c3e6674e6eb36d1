/*
 * Draws the client-side visuals for each ender dragon's active hazards and never touches game
 * state. render walks DragonClient.looks(), resolves each id to an EnderDragon, and for every
 * hazard calls dark() and then light(), passing the hazard's age for the current partial tick.
 * Both passes build geometry relative to the camera, using helpers that sample the motion-blocking
 * heightmap so rings, bands, walls and shadows hug the terrain. The two passes are flushed
 * separately for each dragon, so the darkening is always under the glow. Shader fog start is
 * pushed far out for the whole call and restored afterwards.
 */
package fun.zalvelio.cores.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fun.zalvelio.cores.DragonHazards;
import fun.zalvelio.cores.ZalveLioCores;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Client-side rendering of the dragon's hazard warnings and attack effects. Nothing here deals damage. */
public final class DragonFx {

    /**
     * Texture drawn along every beam and strand strip through FxRenderTypes.glow.
     */
    private static final ResourceLocation BEAM = ZalveLioCores.id("textures/effect/prism_beam.png");
    /**
     * Texture for every billboard drawn by halo().
     */
    private static final ResourceLocation HALO = ZalveLioCores.id("textures/effect/halo.png");
    /**
     * Used as both U and V for every vertex in the textured ground quads, so each quad samples a
     * single texel.
     */
    private static final float SOLID = 1.0F / 256.0F;
    /**
     * Size passed to EnderFx.rift for both dive rifts.
     */
    private static final float RIFT = 2.0F;
    private static final int WHITE = 0xFFF4FA;
    private static final int BLACK = 0x05000A;

    /**
     * Holds only static members, so it is never instantiated.
     */
    private DragonFx() {
    }

    /**
     * Takes the pose stack, the immediate buffer source, the camera position and the partial tick,
     * and returns once every effect has been flushed.
     */
    static void render(PoseStack p, MultiBufferSource.BufferSource buf, Vec3 cam, float pt) {
        // Flushes geometry already queued so the fog override below applies only to these effects.
        buf.endBatch();
        float fog = RenderSystem.getShaderFogStart();
        // Moves fog start far beyond any view distance so distant effects keep their full colour.
        RenderSystem.setShaderFogStart(1.0E6F);
        try {
            ClientLevel level = Minecraft.getInstance().level;
            if (level == null) return;
            // Per dragon: the ground darkening is drawn and flushed first, then the light effects on top of it.
            for (Map.Entry<Integer, DragonClient.Look> e : DragonClient.looks().entrySet()) {
                // Ids that no longer resolve to an EnderDragon in this level are skipped, and
                // their hazards are not drawn.
                if (!(level.getEntity(e.getKey()) instanceof EnderDragon dragon)) continue;
                DragonClient.Look look = e.getValue();
                for (DragonClient.Hazard h : look.hazards) dark(level, buf, p, cam, h, DragonClient.age(h.start(), pt));
                // Flushing here puts the dark geometry in the frame before any glow from the same
                // dragon is queued.
                buf.endBatch();
                for (DragonClient.Hazard h : look.hazards) light(level, buf, p, cam, dragon, look, h, DragonClient.age(h.start(), pt), pt);
                buf.endBatch();
            }
        } finally {
            // Runs even on the early return for a null level, so fog start is always put back.
            RenderSystem.setShaderFogStart(fog);
        }
    }

    /** Dark pass: ground shading drawn before the glow effects. */
    private static void dark(ClientLevel level, MultiBufferSource buf, PoseStack p, Vec3 cam, DragonClient.Hazard h, float age) {
        // A negative age means the hazard has not started yet at this partial tick.
        if (age < 0) return;
        VertexConsumer v = buf.getBuffer(FxRenderTypes.VOID);
        PoseStack.Pose last = p.last();
        switch (h.kind()) {
            case DragonHazards.LANE -> {
                // Volley: a dark band following the lane front, plus its shadow while the front is near the middle.
                float front = DragonHazards.laneFront(age);
                // NaN marks a lane whose front is not currently moving, so nothing is drawn.
                if (Float.isNaN(front)) return;
                // Peak alpha is 0.4, scaled by Fx.out over the last 14 ticks of the lane's length.
                float alpha = 0.4F * Fx.out(age, DragonHazards.length(h.kind(), 0) - 14, 14);
                groundBand(level, v, last, cam, h.a(), h.b(), 1.38F, front, alpha, BLACK);
                // The shadow is added only while the front is within 48 blocks of the lane
                // midpoint, the same cutoff light() uses for the blast glow.
                if (Math.abs(front) < 48) shadow(level, v, last, cam, h, front);
            }
            default -> { }
        }
    }

    /**
     * Draws the additive part of each hazard; every strip, ring and halo is positioned relative to
     * the camera.
     */
    private static void light(ClientLevel level, MultiBufferSource buf, PoseStack p, Vec3 cam, EnderDragon dragon,
                              DragonClient.Look look, DragonClient.Hazard h, float age, float pt) {
        if (age < 0) return;
        int purple = 0xA21CE0;          // the dragon's purple
        int pale = 0xD98CFF;            // a paler tint of it
        PoseStack.Pose pose = p.last();
        Matrix4f m = pose.pose();
        Vector3f toward = new Vector3f(m.m30(), m.m31(), m.m32()); // toward the camera, so strips face us
        switch (h.kind()) {
            case DragonHazards.METEOR -> { // meteor
                // For meteors, extra holds the fall duration in ticks.
                int fall = h.extra();
                if (age <= fall) {                       // the meteor drops
                    // The head moves from h.b toward the impact point h.a by the fraction
                    // meteorFall returns.
                    Vec3 at = h.b().lerp(h.a(), DragonHazards.meteorFall(age, fall));
                    // The tail samples the same curve 5 ticks earlier, clamped at age 0, so the
                    // streak grows from zero length and then trails behind the head.
                    Vec3 tail = h.b().lerp(h.a(), DragonHazards.meteorFall(Math.max(0, age - 5), fall));
                    Vector3f now = rel(at, cam), back = rel(tail, cam);
                    HeartFx.strip(buf.getBuffer(FxRenderTypes.glow(BEAM)), pose, toward, back, now, 1.6F,
                            Fx.argb(0, purple), Fx.argb(0.9F, purple), age * 0.2F);
                    halo(p, buf, now, 3.2F, 0.9F, purple);
                    halo(p, buf, now, 1.4F, 1F, WHITE);
                } else {                                 // it strikes, and the crater blooms
                    // Runs from 0 to 1 over the 24 ticks after impact; for example 12 ticks after
                    // impact it is 0.5, so the ring alpha is 0.4 and the white halo has size 9 and
                    // alpha 0.25.
                    float islet = (age - fall) / 24.0F;
                    VertexConsumer ring = buf.getBuffer(FxRenderTypes.GLOW);
                    // The ring radius grows from 3.2 to 8.2 blocks along Fx.easeOut.
                    groundRing(level, ring, pose, cam, h.a(), 3.2F + 5 * Fx.easeOut(islet), 0.5F,
                            Fx.argb(0.8F * (1 - islet), purple));
                    halo(p, buf, rel(h.a().add(0, 1, 0), cam), 6 + 6 * islet, (1 - islet) * (1 - islet), WHITE);
                }
            }
            case DragonHazards.WAVE -> { // expanding wave rings
                // For waves, extra is the number of rings, and waveRadius gives each ring its own
                // radius at this age.
                for (int ring = 0; ring < h.extra(); ring++) {
                    float front = DragonHazards.waveRadius(age, ring);
                    if (front < 0) continue;
                    // Fade is 1 while the ring is more than 10 blocks short of WAVE_TO, drops
                    // linearly, and reaches 0 at WAVE_TO; 5 blocks short gives 0.5.
                    float fade = 1 - Fx.clamp01(((front - (DragonHazards.WAVE_TO - 10.0F)) / 10.0F));
                    wall(level, buf.getBuffer(FxRenderTypes.GLOW), pose, cam, h.a(), front, 1.7F,
                            Fx.argb(0.75F * fade, purple), Fx.argb(0.95F * fade, pale));
                }
            }
            case DragonHazards.DIVE -> { // dive: entry and exit rifts
                float forming = DragonHazards.diveRift(age);
                float closing = DragonHazards.diveExit(age);
                EnderFx.rift(buf, pose, rel(h.a(), cam), RIFT, forming, age);
                // The exit rift gets an age 50 ticks ahead, so it is not animated in step with the
                // entry rift.
                EnderFx.rift(buf, pose, rel(h.b(), cam), RIFT, closing, age + 50);
            }
            case DragonHazards.GROW -> {
                // A beam from the jaws to h.a: it ignites, holds for 40 ticks, then ends in a fading flare.
                Vector3f ground = rel(h.a(), cam);
                // The jaw position is sampled at the partial tick, so the beam follows the
                // dragon's head between ticks.
                Vector3f jaw = rel(DragonClient.jaws(dragon, pt), cam);
                if (age < DragonHazards.GROW_SPAWN) {
                    // Fx.in over 8 ticks; it scales both the width and the alpha of the two
                    // strips.
                    float on = Fx.in(age, 0, 8);
                    HeartFx.strip(buf.getBuffer(FxRenderTypes.glow(BEAM)), pose, toward, jaw, ground, 1.4F * on,
                            Fx.argb(0.9F * on, WHITE), Fx.argb(0.6F * on, purple), age * 0.3F);
                    // A wider, fainter sheath around the core, with the last argument running the
                    // opposite way to the core's.
                    HeartFx.strip(buf.getBuffer(FxRenderTypes.glow(BEAM)), pose, toward, jaw, ground, 4F * on,
                            Fx.argb(0.3F * on, purple), Fx.argb(0.15F * on, purple), -age * 0.15F);
                    // The ground halo grows from size 2 to 6 as age approaches GROW_SPAWN.
                    halo(p, buf, ground, 2 + 4 * (age / DragonHazards.GROW_SPAWN), 0.7F * on, pale);
                } else { // the beam is gone; a last flare fades out
                    // Runs from 0 to 1 over 12 ticks: the flare grows from size 8 to 18 while its
                    // alpha falls from 1 to 0.
                    float k = (age - DragonHazards.GROW_SPAWN) / 12.0F;
                    halo(p, buf, ground, 8 + 10 * k, 1 - k, WHITE);
                }
            }
            case DragonHazards.BEAM -> {
                // The main beam from the jaws to its aimed end point, with a pulsing width.
                Vec3 target = DragonClient.beamAim(look, pt);
                // With no aim point nothing is drawn for this hazard, not even the jaw glow.
                if (target == null) break;
                Vec3 mouthAt = DragonClient.jaws(dragon, pt);
                // The drawn end point comes from beamEnd, which takes the mouth and the aim point,
                // not the aim point as it stands.
                Vec3 aimAt = DragonClient.beamEnd(dragon, mouthAt, target);
                Vector3f mouth = rel(mouthAt, cam), point = rel(aimAt, cam);
                // Every part of the beam is multiplied by this, so the whole effect fades together
                // over the 8 ticks that Fx.out covers from 82.
                float lit = Fx.out(age, 82, 8);
                halo(p, buf, mouth, 3.5F, 0.9F * lit, purple); // the open jaws glow from the start
                if (age >= DragonHazards.BEAM_AIM) {                          // the beam core appears after 8 ticks
                    float core = Fx.in(age, DragonHazards.BEAM_AIM, 4) * lit;
                    // Pulses the outer width and the end halo between 0.88 and 1.12 of their base
                    // size.
                    float beat = 1 + 0.12F * Mth.sin(age * 1.7F);
                    HeartFx.strip(buf.getBuffer(FxRenderTypes.glow(BEAM)), pose, toward, mouth, point, 3.2F * core * beat,
                            Fx.argb(0.5F * core, purple), Fx.argb(0.35F * core, purple), -age * 0.4F);
                    // The thin white core is not pulsed; only the wider purple sheath and the end
                    // halo follow the beat.
                    HeartFx.strip(buf.getBuffer(FxRenderTypes.glow(BEAM)), pose, toward, mouth, point, 1.1F * core,
                            Fx.argb(0.95F * core, WHITE), Fx.argb(0.8F * core, pale), age * 0.6F);
                    halo(p, buf, point, 4.5F * beat, 0.9F * core, purple);
                    halo(p, buf, point, 1.8F, core, WHITE);
                    // The ring radius swings between 1.2 and 2.0 blocks.
                    groundRing(level, buf.getBuffer(FxRenderTypes.GLOW), pose, cam, aimAt, 1.6F + 0.4F * Mth.sin(age * 0.8F),
                            0.5F, Fx.argb(0.6F * core, purple)); // ring where the beam lands
                }
            }
            case DragonHazards.LANE -> { // glow at the lane's front; the dark band is drawn in dark()
                float front = DragonHazards.laneFront(age);
                // Without a front, or once it is 48 or more blocks from the midpoint, no blast
                // glow is drawn.
                if (Float.isNaN(front) || Math.abs(front) >= 48) break;
                Vec3 along = h.b().subtract(h.a()).normalize();
                Vec3 mid = h.a().add(h.b()).scale(0.5);
                // The front is a signed distance from the lane midpoint along the a-to-b
                // direction; only x and z are used, and y comes from the terrain.
                double fx = mid.x + along.x * front, fz = mid.z + along.z * front;
                // The glow sits 1.4 blocks above the motion-blocking surface at the front.
                Vec3 blast = new Vec3(fx, height(level, fx, fz) + 1.4, fz);
                halo(p, buf, rel(blast, cam), 5, 0.7F, purple);
            }
            case DragonHazards.CALL -> { // a strand from the jaws reaching out to an enderman's eyes
                // For this kind, extra holds an entity id; if it is not a loaded EnderMan, the
                // strand is skipped.
                if (!(level.getEntity(h.extra()) instanceof EnderMan man)) return;
                Vec3 eyeAt = man.getEyePosition(pt);
                Vec3 clawsAt = DragonClient.jaws(dragon, pt);
                Vector3f eye = rel(eyeAt, cam), claws = rel(clawsAt, cam);
                // The strand reaches full length 10 ticks after it starts, with its tip eased from
                // the jaws toward the eyes.
                float reach = Fx.clamp01(age / 10.0F);
                // Scales the strand's width and alpha; the fade runs over the 12 ticks Fx.out
                // covers from 18.
                float out = Fx.out(age, 18.0F, 12);
                Vector3f tip = rel(clawsAt.lerp(eyeAt, Fx.easeOut(reach)), cam);
                VertexConsumer v = buf.getBuffer(FxRenderTypes.glow(BEAM));
                HeartFx.strip(v, pose, toward, claws, tip, 0.5F * out,
                        Fx.argb(0.25F * out, purple), Fx.argb(0.9F * out, pale), age * 0.5F);
                if (age < 10.0F) halo(p, buf, tip, 1.2F, 0.9F, pale);
                else { // once it has reached the eyes, a flare grows and fades there
                    // Runs from 0 to 1 over 20 ticks; the purple flare grows from 1.2 to 3.7 in
                    // size while both halos fade to clear.
                    float eased = (age - 10.0F) / 20.0F;
                    halo(p, buf, eye, 1.2F + 2.5F * eased, 0.9F * (1 - eased), purple);
                    halo(p, buf, eye, 0.6F, 0.8F * (1 - eased), WHITE);
                }
            }
            default -> { }
        }
    }

    // ---- ground helpers ----------------------------------------------------------------

    private static float height(ClientLevel level, double x, double z) {
        // Floors to the block column and returns the y the motion-blocking heightmap gives there,
        // so effects sit on the surface a mob would stand on.
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(x), Mth.floor(z));
    }

    /** A ring on the terrain: full colour along the radius, fading to clear on both sides. */
    private static void groundRing(ClientLevel level, VertexConsumer v, PoseStack.Pose pose, Vec3 cam, Vec3 c,
                                   float r, float width, int inner) {
        // About six segments per block of radius, held between 24 and 160; a radius of 3.2 gives
        // 24 and one of 8.2 gives 49.
        int arcs = Mth.clamp((int) (r * 6), 24, 160);
        // Same RGB with zero alpha, so both edges fade to clear.
        int outer = inner & 0x00FFFFFF;
        for (int i = 0; i < arcs; i++) {
            float a0 = Mth.TWO_PI * i / arcs;
            float a1 = Mth.TWO_PI * (i + 1) / arcs;
            // Terrain is sampled only at the nominal radius for each angle, and all three radii
            // share that height; the 0.07 lift keeps the ring off the ground surface.
            float y0 = height(level, c.x + Mth.cos(a0) * r, c.z + Mth.sin(a0) * r) + 0.07F;
            float y1 = height(level, c.x + Mth.cos(a1) * r, c.z + Mth.sin(a1) * r) + 0.07F;
            // The inner edge is clamped at 0 so a wide ring on a small radius does not cross the
            // centre; the outer fade is 0.6 of the width.
            float[] radii = {Math.max(0, r - width), r, r + width * 0.6F};
            int[] shades = {outer, inner, outer};
            // Two quads per arc, clear-to-colour inside and colour-to-clear outside, so the full
            // colour lies exactly on radius r.
            for (int band = 0; band < 2; band++) {
                Fx.col(v, pose, rx(c, a0, radii[band], cam), (float) (y0 - cam.y), rz(c, a0, radii[band], cam), shades[band]);
                Fx.col(v, pose, rx(c, a0, radii[band + 1], cam), (float) (y0 - cam.y), rz(c, a0, radii[band + 1], cam), shades[band + 1]);
                Fx.col(v, pose, rx(c, a1, radii[band + 1], cam), (float) (y1 - cam.y), rz(c, a1, radii[band + 1], cam), shades[band + 1]);
                Fx.col(v, pose, rx(c, a1, radii[band], cam), (float) (y1 - cam.y), rz(c, a1, radii[band], cam), shades[band]);
            }
        }
    }

    /** A glowing wall standing on the terrain along a circle, brightest at its foot and fading out at the top. */
    private static void wall(ClientLevel level, VertexConsumer v, PoseStack.Pose pose, Vec3 cam, Vec3 c, float r,
                             float high, int base, int top) {
        // Four segments per block of radius, held between 32 and 240.
        int segs = Mth.clamp((int) (r * 4), 32, 240);
        int transparent = base & 0x00FFFFFF;
        for (int i = 0; i < segs; i++) {
            float a0 = Mth.TWO_PI * i / segs;
            float a1 = Mth.TWO_PI * (i + 1) / segs;
            // Each segment's corners stand on the terrain under them, so the wall follows slopes.
            float g0 = height(level, c.x + Mth.cos(a0) * r, c.z + Mth.sin(a0) * r);
            float g1 = height(level, c.x + Mth.cos(a1) * r, c.z + Mth.sin(a1) * r);
            float ax = rx(c, a0, r, cam), az = rz(c, a0, r, cam);
            float bx = rx(c, a1, r, cam), bz = rz(c, a1, r, cam);
            float ay = (float) (g0 - cam.y) + 0.05F, by = (float) (g1 - cam.y) + 0.05F;
            // The foot vertices take the top colour and the quarter-height vertices take the base
            // colour; the second quad then fades base to zero alpha at full height.
            Fx.col(v, pose, ax, ay, az, top);
            Fx.col(v, pose, bx, by, bz, top);
            Fx.col(v, pose, bx, by + high * 0.25F, bz, base);  // lower band up to a quarter of the height
            Fx.col(v, pose, ax, ay + high * 0.25F, az, base);
            Fx.col(v, pose, ax, ay + high * 0.25F, az, base);
            Fx.col(v, pose, bx, by + high * 0.25F, bz, base);
            Fx.col(v, pose, bx, by + high, bz, transparent);
            Fx.col(v, pose, ax, ay + high, az, transparent);
        }
        // The seam ring takes the top colour and is 0.7 blocks wide.
        groundRing(level, v, pose, cam, c, r, 0.7F, top); // hot seam where the wall meets the ground
    }

    /** A disc laid on the terrain, its rim at half the centre's alpha. */
    private static void groundDisc(ClientLevel level, VertexConsumer v, PoseStack.Pose pose, Vec3 cam, Vec3 c, float r, int inner) {
        // Fixed tessellation whatever the radius.
        int arcs = 32;
        int clear = inner >>> 25 << 24 | inner & 0x00FFFFFF; // same colour, half the alpha
        // The centre height is sampled once; the rim heights are sampled per angle, so the disc
        // bends between a flat centre and the terrain at its edge.
        float yc = (float) (height(level, c.x, c.z) - cam.y) + 0.05F;
        for (int i = 0; i < arcs; i++) {
            float a0 = Mth.TWO_PI * i / arcs;
            float a1 = Mth.TWO_PI * (i + 1) / arcs;
            float y0 = (float) (height(level, c.x + Mth.cos(a0) * r, c.z + Mth.sin(a0) * r) - cam.y) + 0.05F;
            float y1 = (float) (height(level, c.x + Mth.cos(a1) * r, c.z + Mth.sin(a1) * r) - cam.y) + 0.05F;
            // Each wedge is sent as a quad whose first and last vertex are both the centre.
            Fx.tex(v, pose, (float) (c.x - cam.x), yc, (float) (c.z - cam.z), inner, SOLID, SOLID);
            Fx.tex(v, pose, rx(c, a0, r, cam), y0, rz(c, a0, r, cam), clear, SOLID, SOLID);
            Fx.tex(v, pose, rx(c, a1, r, cam), y1, rz(c, a1, r, cam), clear, SOLID, SOLID);
            Fx.tex(v, pose, (float) (c.x - cam.x), yc, (float) (c.z - cam.z), inner, SOLID, SOLID);
        }
    }

    /** A ground strip between two points, half wide to each side of the line, drawn up to the front and fading out behind it. */
    private static void groundBand(ClientLevel level, VertexConsumer v, PoseStack.Pose pose, Vec3 cam,
                                   Vec3 a, Vec3 b, float half, float front, float alpha, int rgb) {
        // The band is laid out in (s, c) coordinates: s along a-to-b measured from the midpoint,
        // and c across it along (-dir.z, dir.x).
        Vec3 dir = b.subtract(a).normalize();
        Vec3 mid = a.add(b).scale(0.5);
        double span = a.distanceTo(b);
        // One column per 2 blocks of lane; a lane shorter than 2 blocks has no columns and draws
        // nothing.
        int cols = (int) (span / 2);
        for (int i = 0; i < cols; i++) {
            double s0 = -span / 2 + span * i / cols;
            double s1 = -span / 2 + span * (i + 1) / cols;
            // s0 is the column's near edge, so the column containing the front is still drawn.
            if (s0 > front) continue; // not arrived yet
            // Each column fades with its distance behind the front.
            float behind = (float) Math.max(0, front - s1);
            // Alpha falls to zero 12 blocks behind the front; with alpha 0.4, a column whose far
            // edge is 6 blocks behind gets 0.2.
            float a2 = alpha * (1 - Fx.clamp01(behind / 12F));
            // Nearly invisible columns are skipped to save vertices.
            if (a2 <= 0.01F) continue;
            int c = Fx.argb(a2, rgb);
            double[] xs = new double[4], zs = new double[4];
            double[][] sc = {{s0, -half}, {s0, half}, {s1, half}, {s1, -half}};
            for (int k = 0; k < 4; k++) {
                xs[k] = mid.x + dir.x * sc[k][0] - dir.z * sc[k][1];
                zs[k] = mid.z + dir.z * sc[k][0] + dir.x * sc[k][1];
                // Each corner takes its own terrain height plus 0.06, so one column can tilt
                // across a block step.
                Fx.tex(v, pose, (float) (xs[k] - cam.x), (float) (height(level, xs[k], zs[k]) - cam.y) + 0.06F,
                        (float) (zs[k] - cam.z), c, SOLID, SOLID);
            }
        }
    }

    /** The volley's shadow: a tapering ridge trailing the front, fading with distance behind it. */
    private static void shadow(ClientLevel level, VertexConsumer v, PoseStack.Pose pose, Vec3 cam, DragonClient.Hazard h, float front) {
        Vec3 dir = h.b().subtract(h.a()).normalize();
        Vec3 mid = h.a().add(h.b()).scale(0.5);
        // Eight segments of 1.6 blocks each, so the shadow trails 12.8 blocks behind the front.
        for (int i = 0; i < 8; i++) {
            float s0 = front - i * 1.6F, s1 = front - (i + 1) * 1.6F;
            // Alpha factors drop by an eighth per segment, from 1 at the front to 0 at the tail.
            float a0 = 1 - i / 8F, a1 = 1 - (i + 1) / 8F;
            double x0 = mid.x + dir.x * s0, z0 = mid.z + dir.z * s0;
            double x1 = mid.x + dir.x * s1, z1 = mid.z + dir.z * s1;
            float y0 = (float) (height(level, x0, z0) - cam.y), y1 = (float) (height(level, x1, z1) - cam.y);
            // Half-width shrinks by 8% per step, from 2.3 at the front to 0.828 at the tail.
            float w0 = 2.3F * (1 - i * 0.08F), w1 = 2.3F * (1 - (i + 1) * 0.08F);
            int c0 = Fx.argb(0.85F * a0, BLACK), c1 = Fx.argb(0.85F * a1, BLACK);
            // Two quads per segment, one on each side, each running from a ground edge up to the
            // raised centre ridge.
            for (int side = -1; side <= 1; side += 2) {
                Fx.tex(v, pose, (float) (x0 - cam.x - dir.z * w0 * side), y0 + 0.1F, (float) (z0 - cam.z + dir.x * w0 * side), c0, SOLID, SOLID);
                // The ridge is 3.0 blocks above ground at the front and 0.4 at the tail.
                Fx.tex(v, pose, (float) (x0 - cam.x), y0 + 2.6F * a0 + 0.4F, (float) (z0 - cam.z), c0, SOLID, SOLID);
                Fx.tex(v, pose, (float) (x1 - cam.x), y1 + 2.6F * a1 + 0.4F, (float) (z1 - cam.z), c1, SOLID, SOLID);
                Fx.tex(v, pose, (float) (x1 - cam.x - dir.z * w1 * side), y1 + 0.1F, (float) (z1 - cam.z + dir.x * w1 * side), c1, SOLID, SOLID);
            }
        }
    }

    /** Edge lines along both sides of a lane, plus drifting direction marks. */
    private static void laneEdges(ClientLevel level, VertexConsumer v, PoseStack.Pose pose, Vec3 cam,
                                  Vec3 a, Vec3 b, int argb, float age) {
        Vec3 dir = b.subtract(a).normalize();
        Vec3 mid = a.add(b).scale(0.5);
        double span = a.distanceTo(b);
        // One quad per ~2 blocks of lane.
        int cols = (int) (span / 2);
        // The edge lines are centred 2.3 blocks to each side, each 0.28 wide.
        float half = 2.3F;
        float w = 0.14F;
        for (int side = -1; side <= 1; side += 2) {
            for (int i = 0; i < cols; i++) {
                double s0 = -span / 2 + span * i / cols, s1 = -span / 2 + span * (i + 1) / cols;
                quadOnGround(level, v, pose, cam, mid, dir, s0, s1, side * half - w, side * half + w, argb);
            }
        }
        // Direction cues: fainter chevrons drifting along the lane.
        float shift = (age * 0.35F) % 4F;
        // The same RGB at 60% of the input's alpha byte.
        int faint = Fx.argb((argb >>> 24) / 255F * 0.6F, argb);
        for (double s = -span / 2 + shift; s < span / 2 - 1; s += 4) {
            for (int side = -1; side <= 1; side += 2) {
                // Three small quads per side, each 0.3 further along and 0.45 further out than the
                // one before, so the pair forms a V.
                for (int k = 0; k < 3; k++) {
                    double s0 = s + k * 0.3, off = side * (0.3 + k * 0.45);
                    quadOnGround(level, v, pose, cam, mid, dir, s0 - 0.5, s0 - 0.2, off - 0.15, off + 0.15, faint);
                }
            }
        }
    }

    /** One ground quad along a lane, its corners placed on the terrain height. */
    private static void quadOnGround(ClientLevel level, VertexConsumer v, PoseStack.Pose pose, Vec3 cam, Vec3 mid,
                                     Vec3 dir, double s0, double s1, double c0, double c1, int argb) {
        // Corners are given in (s, c) lane coordinates and mapped to world x and z with the same
        // basis groundBand uses.
        double[][] sc = {{s0, c0}, {s0, c1}, {s1, c1}, {s1, c0}};
        for (double[] q : sc) {
            double x = mid.x + dir.x * q[0] - dir.z * q[1];
            double z = mid.z + dir.z * q[0] + dir.x * q[1];
            // Lifted 0.08 above the terrain, higher than the band's 0.06 and the ring's 0.07.
            Fx.col(v, pose, (float) (x - cam.x), (float) (height(level, x, z) - cam.y) + 0.08F, (float) (z - cam.z), argb);
        }
    }

    private static float rx(Vec3 c, float a, float r, Vec3 cam) {
        // World x of the point at angle a and radius r around c, made relative to the camera.
        return (float) (c.x + Mth.cos(a) * r - cam.x);
    }

    private static float rz(Vec3 c, float a, float r, Vec3 cam) {
        // World z of the same point, the partner of rx.
        return (float) (c.z + Mth.sin(a) * r - cam.z);
    }

    private static void halo(PoseStack p, MultiBufferSource buf, Vector3f at, float size, float a, int rgb) {
        // Near-clear halos are skipped, so no buffer is requested for them.
        if (a <= 0.005F) return;
        // The push and pop keep the translation from reaching later draws that share this stack.
        p.pushPose();
        p.translate(at.x, at.y, at.z);
        // Alpha is capped at 1 before it goes to Fx.argb.
        Fx.billboard(p, buf.getBuffer(FxRenderTypes.glow(HALO)), size, 0, Fx.argb(Math.min(1, a), rgb));
        p.popPose();
    }

    private static Vector3f rel(Vec3 at, Vec3 cam) {
        // Subtracts the camera position in double precision before narrowing to float, so the
        // values stay small near the camera.
        return new Vector3f((float) (at.x - cam.x), (float) (at.y - cam.y), (float) (at.z - cam.z));
    }
}
