/*
 * Draws the client-side visuals of every active Heart trial, each frame. render walks the states
 * from HeartTrialClient.all() and moves the pose so the arena centre sits at the origin, level
 * with the arena floor. It then calls trial, which draws the dome and any rage layers, then the
 * intro or wind-up rings, then the telegraph for the current mechanic kind. Floor shapes go into
 * one shared static TrialCanvas and are flushed once per arena. Beams, ghosts and glows are
 * collected into per-arena lists and submitted after that flush. Timing rests on the mechanic
 * clock a (negative during wind-up, counting ticks after start), usually turned into a 0..1 charge
 * that feeds warnColour and stripes.
 */
package fun.zalvelio.cores.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import fun.zalvelio.cores.CoreColor;
import fun.zalvelio.cores.HeartExtreme;
import fun.zalvelio.cores.HeartProtocol;
import fun.zalvelio.cores.ZalveLioCores;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client-side renderings for active Heart trials: the dome, the halo and the floor and beam
 * telegraphs of every trial mechanic.
 */
final class HeartTrialFx {

    /** Billboard texture for the halo and every glow. */
    private static final ResourceLocation HALO = ZalveLioCores.id("textures/effect/halo.png");
    /** Gradient sheet the deferred beam strips are drawn with. */
    private static final ResourceLocation BEAM = ZalveLioCores.id("textures/effect/prism_beam.png");

    /**
     * Packed 0xRRGGBB colours with no alpha byte. Callers add alpha through Fx.argb, or OR in
     * 0xFF000000 before Fx.lerpArgb and mask it off again afterwards.
     */
    static final int MINT = 0x8CFFD1;
    static final int VIOLET = 0x9A6BFF;
    static final int WHITE = 0xF0FFF8;
    static final int RED = 0xFF3048;
    static final int AMBER = 0xFFB040;
    static final int HOT = 0xFF4DA8;
    static final int CRIMSON = 0xE0103A;
    static final int BLUE = 0x2E9BFF;
    static final int ORANGE = 0xFF8A1F;
    static final int DUSK = 0x16040C;
    static final int DEEP = 0x021410;
    /** Canvas draw layers. */
    private static final int SHADE = TrialCanvas.SHADE;
    private static final int GLOW = TrialCanvas.GLOW;
    private static final int HATCH = TrialCanvas.HATCH;
    private static final int GRID = TrialCanvas.GRID;
    private static final int CURTAIN = TrialCanvas.CURTAIN;

    private static final float TWO_PI = Mth.TWO_PI;

    /**
     * A single canvas shared by every arena and every frame. render clears it after each arena, so
     * whatever it holds is only meaningful during one trial call.
     */
    private static final TrialCanvas CANVAS = new TrialCanvas();
    /** Ticks between aim samples of the mark telegraph. */
    private static final int AIM_SNAP = 4;

    /** A thick textured quad emitted for this frame: beam body, ribbon or column. */
    record Strip(Vector3f a, Vector3f b, float width, int c0, int c1, float scroll) {
    }

    /**
     * A ghost model queued for drawing after the canvas flush. x/y/z are arena-space offsets, yaw
     * is in radians about +Y as passed to Axis.YP.rotation, and scale is uniform.
     */
    record Ghost(float x, float y, float z, float yaw, float scale, CoreColor colour, float alpha) {
    }

    /**
     * A halo billboard queued for drawing after everything else in trial. roll spins the billboard
     * and argb is its packed colour with alpha.
     */
    record Glow(float x, float y, float z, float size, float roll, int argb) {
    }

    private HeartTrialFx() {
    }

    /**
     * Does nothing when the client has no level. For each state it translates by the block centre
     * (pos + 0.5 on x and z) and by the trial's floor height, both taken relative to the camera.
     * Everything trial draws is therefore in arena space: the origin is the middle of the heart
     * block at floor level, and x/z are horizontal offsets in blocks.
     */
    static void render(PoseStack stack, MultiBufferSource buffers, Vec3 camera, float partial) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        // now is the whole game tick and partial is the fraction into the next tick. Every timer
        // below adds the two together for smooth motion between ticks.
        long now = level.getGameTime();
        for (HeartTrialClient.State state : HeartTrialClient.all()) {
            stack.pushPose();
            stack.translate(state.pos().getX() + 0.5 - camera.x, state.floor() - camera.y,
                    state.pos().getZ() + 0.5 - camera.z);
            try {
                trial(stack, buffers, level, state, now, partial);
            } finally {
                // Clearing in finally means shapes queued by a trial that threw are dropped, so
                // they can't be flushed with the next arena's shapes.
                CANVAS.clear();
                stack.popPose();
            }
        }
    }

    /**
     * How far a beam at the given angle reaches from the arena centre before a block stops it.
     */
    static float reach(ClientLevel level, HeartTrialClient.State state, float angle) {
        // The ray starts 1.2 blocks above the arena centre, the same height lasers uses for its
        // beam strips, and runs 26 blocks horizontally at the given angle.
        Vec3 from = state.centre().add(0.0, 1.2F, 0.0);
        Vec3 to = from.add(Math.cos(angle) * 26.0, 0.0, Math.sin(angle) * 26.0);
        BlockHitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, CollisionContext.empty()));
        // A block hit returns the distance from the ray start. A miss returns the full 26, so a
        // wall 10 blocks out along angle 0 gives about 10, and an open arena gives 26.
        return hit.getType() == HitResult.Type.BLOCK
                ? (float)hit.getLocation().distanceTo(from) : 26.0F;
    }

    /**
     * Draws one arena in this order: dome, rage, overload rim, intro, wind-up announcement, the
     * kind's telegraph, then the absolute overlay. It flushes the canvas and draws the
     * direct-buffer layers (eye, hedges, maze walls, interference). Last come the queued strips,
     * the ghosts, the central halo billboards and the queued glows.
     */
    private static void trial(PoseStack stack, MultiBufferSource buffers, ClientLevel level, HeartTrialClient.State state,
                              long now, float partial) {
        // since counts ticks from the trial's start and is clamped at zero. t is the absolute
        // animation clock that drives scrolling and pulsing. a is the mechanic clock from
        // state.active, which is negative while a mechanic is winding up.
        float since = Math.max(0.0F, now - state.start() + partial);
        float t = now + partial;
        HeartProtocol.Kind kind = state.kind();
        float a = state.active(now, partial);
        float eye = state.eye();
        boolean hard = HeartProtocol.hard(state.seed());
        // These lists are filled by the mechanic methods during this call and drained after the
        // canvas flush. They are local, so nothing carries over between arenas or frames.
        List<Strip> strips = new ArrayList<>();
        List<Ghost> ghosts = new ArrayList<>();
        List<Glow> glows = new ArrayList<>();
        PoseStack.Pose pose = stack.last();
        TrialCanvas c = CANVAS;
        // Finale: the shell fades and sinks, with a flash at the act break.
        float domeAlpha = 1.0F;
        float rise = 1.0F;
        // From stage 8 the dome sinks and fades between since = 110 and 160. For example, since =
        // 135 gives k = 0.5, so domeAlpha = 0.75 and rise = 1 − ease(0.5).
        if (state.stage() >= 8) {
            float k = Fx.clamp01((since - 110.0F) / 50.0F);
            rise = 1.0F - Fx.ease(k);
            domeAlpha = 1.0F - 0.5F * k;
        }
        // Stage 8 gets the full Fx.out flash over its first 30 ticks, stage 9 gets 60% of it, and
        // every other stage gets none.
        float flash = state.stage() == 8 ? Fx.out(since, 0.0F, 30.0F)
                : state.stage() == 9 ? 0.6F * Fx.out(since, 0.0F, 30.0F) : 0.0F;
        // Picks one of three dome styles. Absolute seeds also pass the crack level and age. The
        // other two get the dome rage value fetched here, which is separate from the fury read
        // afterwards for the rage layers and halo.
        if (HeartProtocol.absolute(state.seed())) {
            HeartDome.tintAbsolute(buffers.getBuffer(FxRenderTypes.VOID), pose, 0.02F, domeAlpha, rise, t);
            HeartDome.renderAbsolute(buffers.getBuffer(FxRenderTypes.GLOW), pose, 0.02F, domeAlpha, rise, t,
                    flash, HeartTrialClient.crackLevel(state),
                    HeartTrialClient.crackAge(state.pos(), partial));
        } else {
            float fury = HeartTrialClient.domeRage(state.pos(), partial);
            if (HeartProtocol.hard(state.seed())) {
                HeartDome.tintHard(buffers.getBuffer(FxRenderTypes.VOID), pose, 0.02F, domeAlpha, rise, t, fury);
                HeartDome.renderHard(buffers.getBuffer(FxRenderTypes.GLOW), pose, 0.02F, domeAlpha, rise, t, flash, fury);
            } else {
                HeartDome.render(buffers.getBuffer(FxRenderTypes.GLOW), pose, 0.02F, domeAlpha, rise, t, flash, fury);
            }
        }
        // This fury comes from HeartTrialClient.rage, not domeRage. Any positive value turns on
        // the rage rings and pillar and tints the halo toward red.
        float fury = HeartTrialClient.rage(state.pos(), partial);
        if (fury > 0.0F) {
            rage(c, state, now, partial, t, eye, fury, strips, glows);
        }

        // While OVERLOAD is running, the rim from 23.8 to 26 blocks gets a slowly spinning crimson
        // hatch, plus a glow ring whose alpha swings between 0.20 and 0.50.
        if (kind == HeartProtocol.Kind.OVERLOAD && a > 0.0F) {
            float spin = t * 0.03F;
            c.annulus(HATCH, 0.0F, 0.0F, 23.8F, 26.0F, 0.0F, TWO_PI, 0.04F, 0,
                    Fx.argb(0.45F, CRIMSON), 4.0F, spin, 0.0F);
            glowRing(c, 0.0F, 0.0F, 25.7F, 1.2F, 0.06F, Fx.argb(0.35F + 0.15F * Mth.sin(t * 0.3F), CRIMSON));
        }
        if (state.stage() == 0) {
            // Stage 0 shows the looping intro sweep, whatever the kind is.
            intro(c, since, t, hard);
        }
        // A negative a means the next mechanic is still winding up, so only the countdown ring is
        // drawn.
        if (kind != null && a < 0.0F) {
            announce(c, a, t, hard);
        }
        // The mechanic stays drawn for 40 ticks past its length. That leaves room for the tails
        // that start at the strike, such as blow animations lasting 30 to 40 ticks.
        if (kind != null && a >= 0.0F && a < HeartProtocol.length(kind) + 40) {
            int seed = state.seed();
            // All cases in the first four arms hand off to HeartExtremeFx.draw with the same
            // arguments. Kinds not listed fall to the empty default and draw no telegraph.
            switch (kind) {
                case MEMORY -> HeartExtremeFx.draw(c, state, a, t, partial, eye, strips, glows);
                case PRISONS, RICOCHET ->
                        HeartExtremeFx.draw(c, state, a, t, partial, eye, strips, glows);
                case FAULTS, GUILLOTINE ->
                        HeartExtremeFx.draw(c, state, a, t, partial, eye, strips, glows);
                case TESSERACT, OBLIVION, CONSTELLATION, RHYTHM, LABYRINTH ->
                        HeartExtremeFx.draw(c, state, a, t, partial, eye, strips, glows);
                case ECLIPSE, CONDUITS -> fields(c, state, a, t);
                case CALIBRATION -> calibration(c, state, a, t, glows);
                case MARKS -> marks(c, level, state, a, t, partial, eye, strips, glows);
                // BEAM combines the rotating lasers with its own set of wave bands, both chosen
                // from the seed.
                case BEAM -> {
                    lasers(c, level, state, a, t, eye, HeartProtocol.beamAngles(seed, a),
                            HeartProtocol.Kind.BEAM, strips, glows);
                    waves(c, HeartProtocol.beamWaves(seed), a, t);
                }
                case REAPER -> reaper(c, state, a, t, eye, strips, glows);
                case WAVES -> waves(c, HeartProtocol.waves(seed, HeartProtocol.Kind.WAVES), a, t);
                case COMB -> walls(c, HeartProtocol.walls(seed), a, t);
                case SPECTRUM -> spectrum(c, state, a, t);
                case POLARITY -> polarity(c, state, a, t);
                case COLLAPSE -> collapse(c, state, a, t);
                case ECHO -> {
                    echo(c, state, a, t);
                    soundWaves(c, HeartProtocol.echoWaves(seed), a, t);
                }
                case VORTEX -> vortex(c, state, a, t);
                case BLASTERS -> blasters(c, state, a, t, partial, HeartProtocol.Kind.BLASTERS, strips, ghosts, glows);
                case METEORS -> meteors(c, state, a, t, HeartProtocol.meteors(seed, HeartProtocol.Kind.METEORS), strips, glows);
                // OVERLOAD stacks the BEAM, WAVES, BLASTERS and METEORS visuals, each fed
                // OVERLOAD's own seeded data, and then adds the tile, wall and reaper extras.
                case OVERLOAD -> {
                    lasers(c, level, state, a, t, eye, HeartProtocol.overloadAngles(seed, a),
                            HeartProtocol.Kind.OVERLOAD, strips, glows);
                    waves(c, HeartProtocol.waves(seed, HeartProtocol.Kind.OVERLOAD), a, t);
                    blasters(c, state, a, t, partial, HeartProtocol.Kind.OVERLOAD, strips, ghosts, glows);
                    meteors(c, state, a, t, HeartProtocol.meteors(seed, HeartProtocol.Kind.OVERLOAD), strips, glows);
                    overloadExtras(c, state, a, t, eye, strips, glows);
                }
                default -> {
                }
            }
        }
        if (HeartProtocol.absolute(state.seed()) && state.stage() >= 0 && state.stage() <= 7) {
            // When no mechanic is set, -1 is passed in place of a.
            HeartAbsoluteFx.draw(c, state, kind != null ? a : -1.0F, t, partial, eye, strips, glows);
        }
        // Every shape queued on the canvas so far is emitted here. The layers below write straight
        // to the buffers instead of through the canvas.
        c.flush(pose, buffers);
        if (HeartProtocol.absolute(state.seed()) && kind != null) {
            HeartAbsoluteFx.eyeOfEnd(state, a, t, pose, buffers);
            HeartAbsoluteFx.hedges(state, a, t, pose, buffers);
        }
        if (kind != null) {
            HeartExtremeFx.mazeWalls(state, a, pose, buffers);
        }
        HeartInterference.render(stack, buffers, state, a, t);

        if (!strips.isEmpty()) {
            // The camera position in pose space is read once from the translation column.
            Matrix4f m = pose.pose();
            Vector3f cam = new Vector3f(m.m30(), m.m31(), m.m32());
            // Every queued strip shares one render type built from the prism beam texture, so the
            // whole list goes into one buffer.
            VertexConsumer beam = buffers.getBuffer(FxRenderTypes.glow(BEAM));
            for (Strip s : strips) {
                HeartFx.strip(beam, pose, cam, s.a(), s.b(), s.width(), s.c0(), s.c1(), s.scroll());
            }
        }
        for (Ghost g : ghosts) {
            // Each ghost gets its own pushed pose, so one ghost's translate, rotation and scale
            // don't build up into the next.
            stack.pushPose();
            stack.translate(g.x(), g.y(), g.z());
            stack.mulPose(Axis.YP.rotation(g.yaw()));
            stack.scale(g.scale(), g.scale(), g.scale());
            HeartFx.ghost(stack, buffers, g.colour(), g.alpha());
            stack.popPose();
        }
        // The halo billboards sit at the eye height on the arena axis. The translate is undone by
        // the pop after the last billboard.
        VertexConsumer halo = buffers.getBuffer(FxRenderTypes.glow(HALO));
        stack.pushPose();
        stack.translate(0.0F, eye, 0.0F);
        // breathe oscillates between 0.8 and 1.0, gently scaling both halo layers.
        float breathe = 0.9F + 0.1F * Mth.sin(t * 0.12F);
        boolean rage = kind == HeartProtocol.Kind.OVERLOAD && a > 0.0F;
        // Halo colour, checked in order: crimson while OVERLOAD runs, hot pink on hard seeds, gold
        // on absolute seeds, mint otherwise.
        int aura = rage ? CRIMSON : hard ? HOT : HeartProtocol.absolute(state.seed()) ? 0xFFC94A : MINT;
        if (fury > 0.0F) {
            // Both ends are made opaque for the lerp, then the alpha is masked off so Fx.argb can
            // set it. fury = 1 gives pure RED and fury = 0.5 gives a halfway mix.
            aura = Fx.lerpArgb(fury, 0xFF000000 | aura, RED | 0xFF000000) & 0xFFFFFF;
        }
        // Rage pulses the halo's size with its beat.
        float beat = fury > 0.0F ? 1.0F + 0.25F * fury * Math.max(0.0F, Mth.sin(t * 0.45F)) : 1.0F;
        // Outer halo: its alpha rises with fury, reaching 0.35 × 1.6 = 0.56 at full fury and full
        // dome alpha. The inner halo spins the other way and turns crimson once fury passes 0.5.
        Fx.billboard(stack, halo, 9.0F * breathe * beat, t * 0.004F,
                Fx.argb(0.35F * domeAlpha * (1.0F + fury * 0.6F), aura));
        Fx.billboard(stack, halo, 7.0F * breathe, -t * 0.006F,
                Fx.argb(0.30F * domeAlpha, fury > 0.5F ? CRIMSON : VIOLET));
        if (kind != null && a < 0.0F) {
            // Wind-up pulse before a mechanic starts.
            Fx.billboard(stack, halo, 6.0F + 3.0F * Mth.sin(t * 0.6F), 0.0F, Fx.argb(0.5F, RED));
        }
        // The stage 8 shock billboard grows from 10 to 40 blocks over 40 ticks while fading out.
        // At since = 20 it is 25 wide at half alpha.
        if (state.stage() == 8 && since < 40.0F) {
            Fx.billboard(stack, halo, 10.0F + 30.0F * since / 40.0F, 0.0F,
                    Fx.argb(1.0F - since / 40.0F, WHITE));
        }
        stack.popPose();

        // Each queued glow is billboarded at its own arena-space position, using the same halo
        // texture buffer.
        for (Glow g : glows) {
            stack.pushPose();
            stack.translate(g.x(), g.y(), g.z());
            Fx.billboard(stack, halo, g.size(), g.roll(), g.argb());
            stack.popPose();
        }
    }

    /** A ring that fades out to both sides of radius r. */
    static void glowRing(TrialCanvas c, float x, float z, float r, float w, float y, int argb) {
        int clear = argb & 0xFFFFFF;
        c.annulus(GLOW, x, z, Math.max(0.0F, r - w), r, 0.0F, TWO_PI, y, clear, argb, 1.0F, 0.0F, 0.0F);
        c.annulus(GLOW, x, z, r, r + w, 0.0F, TWO_PI, y, argb, clear, 1.0F, 0.0F, 0.0F);
    }

    /**
     * A solid band 2w wide centred on r, starting at angle from and sweeping sweep radians. A
     * sweep of zero or less draws nothing, so a finished countdown leaves no sliver behind.
     */
    static void arc(TrialCanvas c, float x, float z, float r, float w, float from, float sweep, float y, int argb) {
        if (sweep <= 0.0F) {
            return;
        }
        c.annulus(GLOW, x, z, Math.max(0.0F, r - w), r + w, from, from + sweep, y, argb, argb, 1.0F, 0.0F, 0.0F);
    }

    /**
     * Telegraph colour: amber shifting to red as the charge fills, blinking near the end.
     */
    static int warnColour(float charge, float t) {
        boolean blink = charge > 0.75F && (int)(t / 2.0F) % 2 == 0;
        int rgb = Fx.lerpArgb(Fx.clamp01(charge * 1.3F - 0.2F), AMBER | 0xFF000000, RED | 0xFF000000) & 0xFFFFFF;
        return Fx.argb(Math.min(1.0F, (0.12F + 0.42F * charge) * (blink ? 1.45F : 1.0F)),
                blink ? (Fx.lerpArgb(0.35F, RED | 0xFF000000, WHITE | 0xFF000000) & 0xFFFFFF) : rgb);
    }

    /** Hatch scroll that speeds up with the charge. */
    static float stripes(float charge, float t) {
        // Scroll offset for the hatch. The speed rises from 0.02 to 0.08 per tick as charge goes
        // from 0 to 1, so the stripes visibly speed up as a strike nears.
        return t * (0.02F + 0.06F * charge);
    }

    /** Detonation at progress k in [0, 1]: flash, expanding ring and a fading crack. */
    static void blow(TrialCanvas c, float x, float z, float radius, float k, float angle, int colour) {
        if (k < 0.0F || k > 1.0F) {
            return;
        }
        float wall = 1.0F - k;
        // The white flash disc only shows for the first half, fading to zero at k = 0.5 while
        // growing by up to 30%.
        if (k < 0.5F) {
            c.disc(GLOW, x, z, radius * (1.0F + 0.3F * k), 0.07F,
                    Fx.argb(0.9F * (1 - 2 * k), WHITE), Fx.argb(0.3F * (1 - 2 * k), colour),
                    1.0F, 0.0F, 0.0F);
        }
        glowRing(c, x, z, radius * (1.0F + 1.8F * k), 0.35F + radius * 0.1F, 0.075F,
                Fx.argb(0.8F * wall * wall, colour));
        c.crack(x, z, radius * 1.15F, angle, 0.065F, Fx.argb(0.95F * wall,
                Fx.lerpArgb(k, WHITE | 0xFF000000, colour | 0xFF000000) & 0xFFFFFF));
    }

    /** Opening sweep: a ring repeatedly expanding to the dome edge. */
    private static void intro(TrialCanvas c, float since, float t, boolean hard) {
        float r = since * 0.35F % HeartProtocol.DOME;
        int colour = hard ? HOT : MINT;
        c.annulus(GRID, 0.0F, 0.0F, Math.max(0.0F, r - 5.0F), r, 0.0F, TWO_PI, 0.05F, 0,
                Fx.argb(0.35F, colour), 1.0F, 0.0F, 0.0F);
        glowRing(c, 0.0F, 0.0F, r, 0.8F, 0.055F, Fx.argb(0.65F, colour));
    }

    /** Warning before a mechanic starts, with a countdown arc. */
    private static void announce(TrialCanvas c, float a, float t, boolean hard) {
        boolean on = ((int)(-a / 4.0F)) % 2 == 0;
        int colour = hard ? HOT : RED;
        c.annulus(SHADE, 0.0F, 0.0F, 22.5F, 26.0F, 0.0F, TWO_PI, 0.03F, Fx.argb(0.0F, DUSK), Fx.argb(0.45F, DUSK),
                1.0F, 0.0F, 0.0F);
        c.annulus(HATCH, 0.0F, 0.0F, 22.5F, 26.0F, 0.0F, TWO_PI, 0.045F, 0, Fx.argb(on ? 0.50F : 0.20F, colour),
                4.0F, t * 0.05F, 0.0F);
        glowRing(c, 0.0F, 0.0F, 24.0F, 0.6F, 0.055F, Fx.argb(on ? 0.55F : 0.15F, colour));
        float k = Fx.clamp01((a + 80.0F) / 80.0F);
        arc(c, 0.0F, 0.0F, 21.8F, 0.12F, -Mth.HALF_PI, TWO_PI * (1.0F - k), 0.06F, Fx.argb(0.8F, WHITE));
    }

    /** Rage: a shock ring and sky pillar at onset, then a beating rim. */
    private static void rage(TrialCanvas c, HeartTrialClient.State state, long now, float partial, float t,
                             float eye, float fury, List<Strip> strips, List<Glow> glows) {
        long start = HeartTrialClient.rageStart(state.pos());
        float since = start < 0L ? 999.0F : now - start + partial;
        // For 50 ticks after onset: two eased rings expand to the dome edge, and a pillar strip
        // rises from the floor to 30 blocks above the eye, shrinking from 3.5 wide to nothing. For
        // the first 12 ticks only, a central red glow also shrinks from 22 to 4.
        if (since < 50.0F) {
            float k = since / 50.0F;
            glowRing(c, 0.0F, 0.0F, 26.0F * Fx.ease(k), 2.4F, 0.07F, Fx.argb(0.9F * (1.0F - k), RED));
            // A second ring lags behind the first.
            glowRing(c, 0.0F, 0.0F, 26.0F * Fx.ease(Math.max(0.0F, k - 0.15F)), 1.2F, 0.075F,
                    Fx.argb(0.7F * (1.0F - k), WHITE));
            if (since < 12.0F) {
                glows.add(new Glow(0.0F, eye, 0.0F, 18.0F * (1.0F - since / 12.0F) + 4.0F, 0.0F,
                        Fx.argb(1.0F - since / 12.0F, RED)));
            }
            strips.add(new Strip(new Vector3f(0.0F, 0.0F, 0.0F), new Vector3f(0.0F, eye + 30.0F, 0.0F),
                    3.5F * (1.0F - k),
                    Fx.argb(0.9F * (1.0F - k), WHITE),
                    Fx.argb(0.6F * (1.0F - k), RED), t * 0.2F));
        }
        // beat is the positive half of a sine, so the rim pulses and then rests flat for half of
        // each cycle. Rim alpha is fury × (0.18 … 0.40), and the small crimson ring breathes
        // between radius 3.2 and 3.8.
        float beat = Math.max(0.0F, Mth.sin(t * 0.45F));
        c.annulus(GLOW, 0.0F, 0.0F, 24.4F, 26.0F, 0.0F, TWO_PI, 0.03F, Fx.argb(0.0F, RED),
                Fx.argb(fury * (0.18F + 0.22F * beat), RED), 1.0F, 0.0F, 0.0F);
        glowRing(c, 0.0F, 0.0F, 3.2F + 0.6F * beat, 0.5F, 0.065F, Fx.argb(0.55F * fury, CRIMSON));
    }

    /** Overload's extra layers: burning tiles, walls and a reaper arm. */
    private static void overloadExtras(TrialCanvas c, HeartTrialClient.State state, float a, float t, float eye,
                                       List<Strip> strips, List<Glow> glows) {
        int seed = state.seed();
        int cycle = HeartProtocol.overloadTileCycle(seed, a);
        if (cycle >= 0) {
            int[] window = HeartProtocol.overloadWindow(seed, HeartProtocol.Kind.COLLAPSE);
            // Java's % keeps the sign, so when a is below window[0] + 20 the result is negative.
            // That clamps tell to 0 and counts as not burning. Example: 40 ticks past window[0] +
            // 20 gives in = 40, which is burning.
            float in = (a - window[0] - 20.0F) % 56.0F;
            float tell = Fx.clamp01(in / 28.0F);
            boolean burning = in >= 28.0F;
            // A half-size of 1.38 leaves a small gap between neighbouring tiles on the grid.
            float half = 1.38F;
            for (int i = -10; i <= 10; i++) {
                for (int j = -10; j <= 10; j++) {
                    if (!HeartProtocol.tileInArena(i, j) || !HeartProtocol.overloadTile(seed, cycle, i, j)) {
                        continue;
                    }
                    float x = i * HeartProtocol.TILE;
                    float z = j * HeartProtocol.TILE;
                    if (!burning) {
                        c.rect(SHADE, x - half, z - half, x + half, z + half, 0.03F,
                                Fx.argb(0.2F + 0.3F * tell, DUSK), 1.0F, 0.0F, 0.0F);
                        c.rect(HATCH, x - half, z - half, x + half, z + half, 0.045F,
                                warnColour(tell, t), 4.0F, stripes(tell, t), 0.0F);
                    } else {
                        c.rect(SHADE, x - half, z - half, x + half, z + half, 0.03F, Fx.argb(0.6F, DUSK), 1.0F, 0.0F, 0.0F);
                        c.rect(GLOW, x - half, z - half, x + half, z + half, 0.035F,
                                Fx.argb(0.4F + 0.12F * Mth.sin(t * 0.9F + i + j), RED), 1.0F, 0.0F, 0.0F);
                        // The crack angle depends only on the tile indices, so each tile keeps the
                        // same crack from frame to frame.
                        c.crack(x, z, half, (i * 7 + j * 13) * 0.7F, 0.065F, Fx.argb(0.9F, WHITE));
                    }
                }
            }
        }
        // OVERLOAD also shows its own walls and, when overloadReaper returns any angles, only the
        // first as a low arm.
        walls(c, HeartProtocol.overloadWalls(seed), a, t);
        float[] arms = HeartProtocol.overloadReaper(seed, a);
        if (arms.length > 0) {
            reaperArm(c, arms[0], false, t, strips);
        }
    }

    /** ECLIPSE and CONDUITS: safe and dangerous floor fields per round. */
    private static void fields(TrialCanvas c, HeartTrialClient.State state, float a, float t) {
        if (a >= HeartProtocol.length(state.kind())) {
            return;
        }
        HeartProtocol.Kind kind = state.kind();
        int warn = HeartProtocol.fieldWarn(kind);
        // round is the whole number of field cycles elapsed and phase is the tick within the
        // current one. charge fills over the first warn ticks.
        int round = (int)a / HeartProtocol.fieldCycle(kind);
        boolean live = HeartProtocol.fieldLive(kind, a);
        float phase = a % HeartProtocol.fieldCycle(kind);
        float charge = Math.min(1.0F, phase / warn);
        // While live, burn ramps up over the 4 ticks after warn and down over the 6 ticks before
        // warn + 30. With warn = 40, phase 42 gives 0.5 and phase 67 gives 0.5.
        float burn = live ? Fx.clamp01((phase - warn) / 4.0F) * Fx.clamp01((warn + 30 - phase) / 6.0F) : 0.0F;
        int danger = live ? Fx.argb(0.6F, RED) : warnColour(charge, t);
        float scroll = live ? t * 0.12F : stripes(charge, t);
        int safe = Fx.argb(0.42F, MINT);
        float dome = HeartProtocol.DOME;
        // ECLIPSE has one safe ring, 5.6 blocks wide and centred on a radius chosen per round.
        // Both the core inside it and the rim outside it are dangerous.
        if (state.kind() == HeartProtocol.Kind.ECLIPSE) {
            // A safe ring between a dangerous core and a dangerous rim.
            float radius = HeartProtocol.eclipseRadius(state.seed(), round);
            float in = radius - 2.8F;
            float out = radius + 2.8F;
            // Dangerous zones darken from 0.2 to 0.55 alpha as the charge fills, then hold at 0.6
            // while live.
            int dusk = Fx.argb(live ? 0.6F : 0.2F + 0.35F * charge, DUSK);
            int deep = Fx.argb(0.35F, DEEP);
            c.annulus(SHADE, 0.0F, 0.0F, 0.0F, in, 0.0F, TWO_PI, 0.03F, dusk, dusk, 1.0F, 0.0F, 0.0F);
            c.annulus(SHADE, 0.0F, 0.0F, out, dome, 0.0F, TWO_PI, 0.03F, dusk, dusk, 1.0F, 0.0F, 0.0F);
            c.annulus(SHADE, 0.0F, 0.0F, in, out, 0.0F, TWO_PI, 0.03F, deep, deep, 1.0F, 0.0F, 0.0F);
            c.annulus(HATCH, 0.0F, 0.0F, 0.0F, in, 0.0F, TWO_PI, 0.045F, danger, danger, 4.0F, scroll, 0.0F);
            c.annulus(HATCH, 0.0F, 0.0F, out, dome, 0.0F, TWO_PI, 0.045F, danger, danger, 4.0F, scroll, 0.0F);
            c.annulus(GRID, 0.0F, 0.0F, in, out, 0.0F, TWO_PI, 0.05F, safe, safe, 1.0F, 0.0F, 0.0F);
            arc(c, 0.0F, 0.0F, in, 0.1F, 0.0F, TWO_PI, 0.08F, Fx.argb(0.9F, MINT));
            arc(c, 0.0F, 0.0F, out, 0.1F, 0.0F, TWO_PI, 0.08F, Fx.argb(0.9F, MINT));
            for (int i = 0; i < 12; i++) {
                // Twelve safe glyphs are spread evenly on the safe ring. The whole set is rotated
                // by 0.3 rad for each round.
                float angle = i * TWO_PI / 12.0F + round * 0.3F;
                c.glyph(TrialCanvas.SAFE, Mth.cos(angle) * radius, Mth.sin(angle) * radius, 0.9F, angle, 0.075F,
                        Fx.argb(0.75F, MINT));
            }
            if (burn > 0.0F) {
                c.annulus(GLOW, 0.0F, 0.0F, 0.0F, in, 0.0F, TWO_PI, 0.035F, Fx.argb(0.3F * burn, CRIMSON),
                        Fx.argb(0.3F * burn, RED), 1.0F, 0.0F, 0.0F);
                c.annulus(GLOW, 0.0F, 0.0F, out, dome, 0.0F, TWO_PI, 0.035F, Fx.argb(0.3F * burn, RED),
                        Fx.argb(0.25F * burn, CRIMSON), 1.0F, 0.0F, 0.0F);
                c.curtainArc(CURTAIN, 0.0F, 0.0F, in, 0.0F, TWO_PI, 0.0F, 1.4F * burn, Fx.argb(0.8F * burn, HOT),
                        Fx.argb(0.0F, RED), 1.5F, 0.0F, -t * 0.08F);
                c.curtainArc(CURTAIN, 0.0F, 0.0F, out, 0.0F, TWO_PI, 0.0F, 1.4F * burn, Fx.argb(0.8F * burn, HOT),
                        Fx.argb(0.0F, RED), 1.5F, 0.0F, -t * 0.08F);
                // Seeding with seed and round makes the crack layout the same on every frame of a
                // round. Even i places cracks in the core (0 to in − 1), odd i in the rim (out + 1
                // to dome − 1).
                Random random = new Random(state.seed() * 31L + round);
                for (int i = 0; i < 14; i++) {
                    float angle = random.nextFloat() * TWO_PI;
                    float r = i % 2 == 0 ? random.nextFloat() * (in - 1.0F)
                            : out + 1.0F + random.nextFloat() * (dome - out - 2.0F);
                    // A core too small for cracks (in < 1) gives a negative r, and those cracks
                    // are skipped.
                    if (r > 0.0F) {
                        c.crack(Mth.cos(angle) * r, Mth.sin(angle) * r, 2.2F, angle * 3.0F, 0.065F,
                                Fx.argb(0.8F * burn, HOT));
                    }
                }
            }
        } else {
            // Per-block safe and dangerous cells.
            for (int x = -(int)dome; x < dome; x++) {
                for (int z = -(int)dome; z < dome; z++) {
                    if ((x + 0.5F) * (x + 0.5F) + (z + 0.5F) * (z + 0.5F) > (dome + 1.0F) * (dome + 1.0F)) {
                        continue;
                    }
                    boolean ok = HeartProtocol.fieldSafe(state.kind(), state.seed(), round, x + 0.5F, z + 0.5F);
                    c.rect(SHADE, x, z, x + 1, z + 1, 0.03F,
                            ok ? Fx.argb(0.35F, DEEP) : Fx.argb(live ? 0.6F : 0.2F + 0.35F * charge, DUSK),
                            1.0F, 0.0F, 0.0F);
                    if (ok) {
                        c.rect(GRID, x, z, x + 1, z + 1, 0.05F, safe, 1.0F, 0.0F, 0.0F);
                        // A safe glyph goes on about one safe cell in seven, picked by floorMod(3x
                        // + 5z, 7), so the pattern stays fixed.
                        if (Math.floorMod(x * 3 + z * 5, 7) == 0) {
                            c.glyph(TrialCanvas.SAFE, x + 0.5F, z + 0.5F, 0.38F, 0.0F, 0.075F, Fx.argb(0.7F, MINT));
                        }
                    } else {
                        c.rect(HATCH, x, z, x + 1, z + 1, 0.045F, danger, 4.0F, scroll, 0.0F);
                        if (burn > 0.0F) {
                            c.rect(GLOW, x, z, x + 1, z + 1, 0.035F, Fx.argb(0.28F * burn, RED), 1.0F, 0.0F, 0.0F);
                            // About one danger cell in nine gets a flame sleeve. CONDUITS flames
                            // are short (0.10 to 0.34 before scaling by burn); other kinds reach
                            // 0.1 to 1.1.
                            if (Math.floorMod(x * 7 + z * 3, 9) == 0) {
                                float h = (state.kind() == HeartProtocol.Kind.CONDUITS
                                        ? 0.22F + 0.12F * Mth.sin(t * 0.4F + x * 1.3F + z)
                                        : 0.6F + 0.5F * Mth.sin(t * 0.4F + x * 1.3F + z)) * burn;
                                c.sleeve(CURTAIN, x + 0.5F, z + 0.5F, 0.3F, 0.0F, h, Fx.argb(0.75F, HOT),
                                        Fx.argb(0.0F, RED), 1.0F, -t * 0.1F);
                            }
                        }
                    }
                }
            }
        }
    }

    /** CALIBRATION: the whole floor charges, only the nodes are safe at the strike. */
    private static void calibration(TrialCanvas c, HeartTrialClient.State state, float a, float t,
                                    List<Glow> glows) {
        int r = HeartProtocol.calibrationRound((int)a);
        if (r < 0) {
            return;
        }
        float start = HeartProtocol.calibrationStart(r);
        float strike = HeartProtocol.calibrationStrike(r);
        float tell = Fx.clamp01((a - start) / (strike - start));
        // Node positions can depend on the player count and on a, so they are asked for again each
        // frame.
        float[][] nodes = HeartProtocol.calibrationNodes(state.seed(), r, state.players(), a);
        float radius = HeartProtocol.nodeRadius(r);
        float dome = HeartProtocol.DOME;

        if (a < strike) {
            // The pulse speed rises from 0.15 to 1.05 rad per tick as tell fills, so the floor
            // throbs faster toward the strike.
            float pulse = 0.5F + 0.5F * Mth.sin(t * (0.15F + 0.9F * tell));
            c.disc(SHADE, 0.0F, 0.0F, dome, 0.03F, Fx.argb(0.15F + 0.40F * tell, DUSK), Fx.argb(0.15F + 0.40F * tell, DUSK), 1.0F, 0.0F, 0.0F);
            c.disc(HATCH, 0.0F, 0.0F, dome, 0.045F, warnColour(tell, t), warnColour(tell * (0.7F + 0.3F * pulse), t), 4.0F, stripes(tell, t), 0.0F);
            c.disc(GLOW, 0.0F, 0.0F, dome, 0.03F, Fx.argb(0.04F + 0.16F * tell * pulse, RED), Fx.argb(0.02F + 0.10F * tell * pulse, CRIMSON), 1.0F, 0.0F, 0.0F);
            for (float[] n : nodes) {
                node(c, n[0], n[1], radius, 1.0F - tell, t, MINT);
            }
        } else {
            // Drawing stops once k passes 1, 30 ticks after the strike. Before that the white
            // flash fades with (1 − k)², and the expanding ring reaches the dome edge at k =
            // 0.625.
            float k = (a - strike) / 30.0F;
            if (k > 1.0F) {
                return;
            }
            c.disc(GLOW, 0.0F, 0.0F, dome, 0.04F, Fx.argb(0.8F * (1.0F - k) * (1.0F - k), WHITE), Fx.argb(0.6F * (1.0F - k), VIOLET), 1.0F, 0.0F, 0.0F);
            glowRing(c, 0.0F, 0.0F, dome * Math.min(1.0F, k * 1.6F), 1.6F, 0.06F, Fx.argb(0.8F * (1.0F - k), WHITE));
            // Seeding with seed and round puts the 18 violet detonations in the same places on
            // every frame. Their distances from the centre run from 3 to dome − 2 blocks.
            Random random = new Random(state.seed() * 17L + r);
            for (int i = 0; i < 18; i++) {
                float angle = random.nextFloat() * TWO_PI;
                float d = 3.0F + random.nextFloat() * (dome - 5.0F);
                blow(c, Mth.cos(angle) * d, Mth.sin(angle) * d, 1.6F + random.nextFloat() * 1.4F, k, angle * 5.0F, VIOLET);
            }
            for (float[] n : nodes) {
                node(c, n[0], n[1], radius, 0.0F, t, MINT);
            }
            // The central white glow lasts for the first 30% of the aftermath, about 9 ticks.
            if (k < 0.3F) {
                glows.add(new Glow(0.0F, 3.0F, 0.0F, 30.0F * (1.0F - k), 0.0F, Fx.argb(0.6F * (1.0F - k / 0.3F), WHITE)));
            }
        }
    }

    /** One safe node; left > 0 draws the remaining-time arc. */
    private static void node(TrialCanvas c, float x, float z, float radius, float left, float t, int colour) {
        c.disc(SHADE, x, z, radius + 0.6F, 0.032F, Fx.argb(0.55F, DEEP), Fx.argb(0.45F, DEEP), 1.0F, 0.0F, 0.0F);
        c.disc(GRID, x, z, radius, 0.05F, Fx.argb(0.55F, colour), Fx.argb(0.30F, colour), 0.75F, 0.0F, 0.0F);
        c.disc(GLOW, x, z, radius, 0.04F, Fx.argb(0.12F, colour), Fx.argb(0.22F, colour), 1.0F, 0.0F, 0.0F);
        arc(c, x, z, radius, 0.12F, 0.0F, TWO_PI, 0.08F, Fx.argb(0.95F, colour));
        c.glyph(TrialCanvas.DOTS, x, z, radius * 0.55F, 0.0F, 0.075F, Fx.argb(0.85F, WHITE));
        if (left > 0.0F) {
            arc(c, x, z, radius + 0.45F, 0.10F, -Mth.HALF_PI, TWO_PI * left, 0.085F,
                    Fx.argb(0.85F, WHITE));
        }
        c.sleeve(CURTAIN, x, z, 0.32F, 0.05F, 5.5F, Fx.argb(0.6F, colour), Fx.argb(0.0F, colour), 1.0F, -t * 0.05F);
    }

    /** Last aim sample per arena and player slot: {snap index, x, z}. */
    private static final Map<String, float[]> AIMS = new HashMap<>();

    /**
     * Colours for ECHO's sonar fronts and its darkened floor.
     */
    static final int SONAR = 0x29DFEB;

    static final int SCULK = 0x0B3B47;

    /** MARKS: aim lines on the players, then locked marks that strike. */
    private static void marks(TrialCanvas c, ClientLevel level, HeartTrialClient.State state, float a, float t,
                              float partial, float eye, List<Strip> strips, List<Glow> glows) {
        HeartProtocol.Mark next = HeartProtocol.nextMark(a);
        Vec3 centre = state.centre();
        Vector3f muzzle = new Vector3f(0.0F, eye, 0.0F);
        if (next != null && next.lock() - a < 60.0F) {
            float left = next.lock() - a;
            // k stays 0 until 50 ticks remain and reaches 1 at lock. That leaves the first 10
            // ticks of the 60-tick window at minimum intensity.
            float k = Fx.clamp01(1.0F - left / 50.0F);
            // Aim is resampled only every AIM_SNAP = 4 ticks, so lines and reticles jump in steps
            // instead of tracking smoothly. At a = 13 the snap index is 3 and since = 1, giving
            // kick = 0.5.
            int snap = (int)Math.floor(a / AIM_SNAP);
            // Checks between one and four slots, never more than four even with more players.
            // Missing or spectating players are skipped.
            for (int slot = 0; slot < Math.min(4, Math.max(1, state.players())); slot++) {
                Player player = state.participant(slot);
                if (player == null || player.isSpectator()) {
                    continue;
                }
                String key = state.pos().toShortString() + "/" + slot;
                float[] aim = AIMS.get(key);
                if (aim == null || (int)aim[0] != snap) {
                    // Positions use the player's current tick coordinates without partial
                    // interpolation, relative to the arena centre.
                    aim = new float[]{snap, (float)(player.getX() - centre.x), (float)(player.getZ() - centre.z)};
                    AIMS.put(key, aim);
                }
                float x = aim[1];
                float z = aim[2];
                float since = a - snap * AIM_SNAP;
                float kick = Fx.clamp01(1.0F - since / 2.0F);
                strips.add(new Strip(muzzle, new Vector3f(x, 0.1F, z), 0.05F + 0.05F * k + 0.06F * kick,
                        Fx.argb(0.35F + 0.45F * k + 0.2F * kick, RED), Fx.argb(0.25F + 0.4F * k, CRIMSON),
                        t * 0.3F));
                // The reticle shrinks as the lock nears: at k = 0 with no kick it is 2.4 × 1.4 =
                // 3.36, and at k = 1 it is 2.16. A fresh snap briefly enlarges it by up to 25% and
                // turns it white.
                float size = 2.4F * (0.9F + 0.5F * (1.0F - k)) * (1.0F + 0.25F * kick);
                c.glyph(TrialCanvas.RETICLE, x, z, size, 0.0F, 0.08F, Fx.argb(0.55F + 0.4F * k, kick > 0.5F ? WHITE : RED));
                // Four short red arcs sit a quarter turn apart just outside the reticle, offset by
                // 0.3 rad, and brighten with k.
                for (int q = 0; q < 4; q++) {
                    arc(c, x, z, size * 1.12F, 0.06F, q * Mth.HALF_PI + 0.3F, 0.70685834F, 0.085F,
                            Fx.argb(0.7F * k, RED));
                }
            }
        }
        for (HeartProtocol.Mark m : HeartProtocol.marks()) {
            // Each mark is shown from its lock until 30 ticks past its strike. Every position
            // HeartProtocol.marked returns for its tag is drawn.
            if (a < m.lock() || a > m.strike() + 30) {
                continue;
            }
            for (float[] p : HeartProtocol.marked(state.marks(), m.tag())) {
                if (a < m.strike()) {
                    // k rises from 0 at lock to 1 at the strike. It fills the inner glow disc and
                    // widens the beam from 0.12 to 0.30. The beam blinks white every 2 ticks.
                    float k = (a - m.lock()) / (m.strike() - m.lock());
                    float r = 2.4F;
                    boolean blink = (int)(a / 2.0F) % 2 == 0;
                    c.disc(SHADE, p[0], p[1], r + 0.3F, 0.03F, Fx.argb(0.55F, DUSK), Fx.argb(0.4F, DUSK), 1.0F,
                            0.0F, 0.0F);
                    c.disc(HATCH, p[0], p[1], r, 0.045F, warnColour(0.5F + 0.5F * k, t), warnColour(0.5F + 0.5F * k, t),
                            2.0F, stripes(1.0F, t), 0.0F);
                    c.disc(GLOW, p[0], p[1], r * k, 0.04F, Fx.argb(0.35F, RED), Fx.argb(0.15F, CRIMSON), 1.0F,
                            0.0F, 0.0F);
                    arc(c, p[0], p[1], r, 0.1F, 0.0F, TWO_PI, 0.08F, Fx.argb(0.95F, RED));
                    c.glyph(TrialCanvas.WARNING, p[0], p[1], r * 0.5F, 0.0F, 0.085F, Fx.argb(0.6F + 0.4F * k, WHITE));
                    strips.add(new Strip(muzzle, new Vector3f(p[0], 0.1F, p[1]), 0.12F + 0.18F * k,
                            Fx.argb(blink ? 0.95F : 0.6F, blink ? WHITE : RED), Fx.argb(0.7F, RED),
                            t * 0.4F));
                    // Over the last 40% of the lock, a growing red glow builds at the eye.
                    if (k > 0.6F) {
                        glows.add(new Glow(0.0F, eye, 0.0F, 1.5F + 2.0F * k, t * 0.2F, Fx.argb(0.7F * k, RED)));
                    }
                } else {
                    // The beam flash lasts 8 ticks, with the core narrowing to 30% width. The
                    // detonation runs over 30 ticks. The ground glow lasts only the first 4 ticks
                    // (flashK < 0.5).
                    float k = (a - m.strike()) / 30.0F;
                    float flashK = Math.min(1.0F, (a - m.strike()) / 8.0F);
                    if (flashK < 1.0F) {
                        Vector3f hit = new Vector3f(p[0], 0.0F, p[1]);
                        strips.add(new Strip(muzzle, hit, 1.6F * (1.0F - flashK * 0.7F),
                                Fx.argb(0.95F * (1.0F - flashK), WHITE),
                                Fx.argb(0.75F * (1.0F - flashK), RED), t * 0.5F));
                        strips.add(new Strip(muzzle, hit, 3.4F * (1.0F - flashK),
                                Fx.argb(0.35F * (1.0F - flashK), RED),
                                Fx.argb(0.2F * (1.0F - flashK), CRIMSON), -t * 0.3F));
                        glows.add(new Glow(0.0F, eye, 0.0F, 5.0F * (1.0F - flashK), t * 0.1F,
                                Fx.argb(0.9F * (1.0F - flashK), WHITE)));
                    }
                    // The crack angle comes from the mark tag, so a mark's crack stays the same
                    // across frames.
                    blow(c, p[0], p[1], 2.4F, k, m.tag() * 1.7F, RED);
                    if (flashK < 0.5F) {
                        glows.add(new Glow(p[0], 1.0F, p[1], 6.0F * (1.0F - flashK), t * 0.1F,
                                Fx.argb(0.9F * (1.0F - 2.0F * flashK), WHITE)));
                    }
                }
            }
        }
    }

    /** BEAM and OVERLOAD: rotating lasers from the centre, cut short by blocks. */
    private static void lasers(TrialCanvas c, ClientLevel level, HeartTrialClient.State state, float a, float t, float eye,
                               float[] angles, HeartProtocol.Kind kind, List<Strip> strips, List<Glow> glows) {
        float r = HeartProtocol.DOME;
        // Fading trail of the recent beam angles.
        for (int k = 1; k <= 8; k++) {
            float[] was = kind == HeartProtocol.Kind.OVERLOAD
                    ? HeartProtocol.overloadAngles(state.seed(), a - 2 * k)
                    : HeartProtocol.beamAngles(state.seed(), a - 2 * k);
            for (float p : was) {
                c.strip(GLOW, 0.0F, 0.0F, Mth.cos(p) * r, Mth.sin(p) * r, 0.5F, 0.035F,
                        Fx.argb(0.14F * (1.0F - k / 9.0F), AMBER), 1.0F, 0.0F, 0.0F);
            }
        }
        // Same height as the ray start in reach, so the drawn beam lines up with the distance the
        // raycast measured.
        float y = 1.2F;
        for (int i = 0; i < angles.length; i++) {
            float cs = Mth.cos(angles[i]);
            float sn = Mth.sin(angles[i]);
            float reach = reach(level, state, angles[i]);
            float flicker = 0.85F + 0.15F * Mth.sin(t * 1.7F + i);
            float ex = cs * reach;
            float ez = sn * reach;
            c.curtain(CURTAIN, 0.0F, 0.0F, ex, ez, 0.1F, 2.4F, Fx.argb(0.6F * flicker, HOT), Fx.argb(0.04F, CRIMSON),
                    2.0F, -t * 0.12F, -t * 0.03F);
            c.strip(GLOW, 0.0F, 0.0F, ex, ez, 0.2F, 0.05F, Fx.argb(0.4F, WHITE), 1.0F, 0.0F, 0.0F);
            strips.add(new Strip(new Vector3f(0.0F, y, 0.0F), new Vector3f(ex, y, ez), 3.4F, Fx.argb(0.22F, CRIMSON),
                    Fx.argb(0.16F, RED), t * 0.025F));
            strips.add(new Strip(new Vector3f(0.0F, y, 0.0F), new Vector3f(ex, y, ez), 1.6F * flicker,
                    Fx.argb(0.9F, HOT), Fx.argb(0.7F, RED), t * 0.08F));
            strips.add(new Strip(new Vector3f(0.0F, y, 0.0F), new Vector3f(ex, y, ez), 0.22F, Fx.argb(0.85F, WHITE),
                    Fx.argb(0.65F, HOT), t * 0.12F));
            // Two helical rails around the beam.
            for (int rail = 0; rail < 2; rail++) {
                Vector3f previous = new Vector3f(0.0F, y, 0.0F);
                // Each rail has 24 segments. The radius 0.38 × sin(qπ) tapers to zero at both
                // ends, phase q × 25 gives close to four turns along the beam, and the second rail
                // is offset by half a turn. (−sn, cs) is the horizontal perpendicular used for the
                // sideways offset.
                for (int j = 1; j <= 24; j++) {
                    float q = j / 24.0F;
                    float phase = q * 25.0F - t * 0.22F + rail * Mth.PI;
                    float radius = 0.38F * Mth.sin(q * Mth.PI);
                    Vector3f next = new Vector3f(ex * q - sn * radius * Mth.cos(phase), y + radius * Mth.sin(phase),
                            ez * q + cs * radius * Mth.cos(phase));
                    strips.add(new Strip(previous, next, 0.18F, Fx.argb(0.65F, HOT), Fx.argb(0.65F, HOT),
                            t * 0.13F - q));
                    previous = next;
                }
            }
            // A beam that stops more than half a block short of the dome counts as blocked. It
            // gets a crack and a bigger white glow where it ends.
            boolean blocked = reach < r - 0.5F;
            if (blocked) {
                c.crack(ex, ez, 1.4F, t * 0.05F + i, 0.07F, Fx.argb(0.8F * flicker, HOT));
            }
            glows.add(new Glow(ex, y, ez, (blocked ? 2.2F : 1.2F) * flicker, t * 0.2F,
                    Fx.argb(0.9F, blocked ? WHITE : HOT)));
        }
        // The central column shows while beams are out, or during the first 60 ticks while it
        // grows in with k = a / 60.
        if (angles.length > 0 || a < 60.0F) {
            float k = angles.length > 0 ? 1.0F : Fx.clamp01(a / 60.0F);
            strips.add(new Strip(new Vector3f(0.0F, 0.0F, 0.0F), new Vector3f(0.0F, eye, 0.0F), 0.7F + 0.5F * k,
                    Fx.argb(0.8F * k, WHITE), Fx.argb(0.6F * k, HOT), -t * 0.1F));
            glows.add(new Glow(0.0F, eye, 0.0F, 3.0F + 2.0F * k + 0.5F * Mth.sin(t * 0.8F), t * 0.05F,
                    Fx.argb(0.7F * k, HOT)));
            c.disc(HATCH, 0.0F, 0.0F, 3.0F, 0.045F, Fx.argb(0.5F * k, HOT), Fx.argb(0.1F * k, HOT), 2.0F,
                    t * 0.1F, 0.0F);
        }
        // Cover cells rising in the 40 ticks before they appear.
        HeartProtocol.Cover[] covers = HeartProtocol.covers(state.seed(), kind);
        for (HeartProtocol.Cover cover : covers) {
            // Each cover's cells rise over the 40 ticks before cover.rise() and stop being drawn
            // here once it arrives. At 20 ticks before, the sleeves are 1.5 tall. The colour swaps
            // between mint and white every 4 ticks.
            if (a < cover.rise() - 40 || a >= cover.rise()) {
                continue;
            }
            float k = (a - cover.rise() + 40.0F) / 40.0F;
            int colour = (int)(a / 4.0F) % 2 == 0 ? MINT : WHITE;
            for (float[] cell : cover.cells()) {
                c.sleeve(GRID, cell[0], cell[1], 0.51F, 0.0F, 3.0F * k, Fx.argb(0.55F, colour), Fx.argb(0.1F, colour),
                        1.0F, 0.0F);
                c.rect(GRID, cell[0] - 0.5F, cell[1] - 0.5F, cell[0] + 0.5F, cell[1] + 0.5F, 0.05F,
                        Fx.argb(0.7F, colour), 1.0F, 0.0F, 0.0F);
            }
        }
    }

    /** REAPER: sweeping arms, low or high, with a fading wake. */
    private static void reaper(TrialCanvas c, HeartTrialClient.State state, float a, float t, float eye,
                               List<Strip> strips, List<Glow> glows) {
        float r = 26.0F;
        float[] angles = HeartProtocol.reaperAngles(state.seed(), a);
        for (int k = 0; k < angles.length; k++) {
            boolean high = HeartProtocol.reaperHigh(state.seed(), a, k);
            int colour = high ? VIOLET : MINT;
            for (int j = 1; j <= 5; j++) {
                float[] was = HeartProtocol.reaperAngles(state.seed(), a - j * 1.5F);
                if (k >= was.length) {
                    break;
                }
                float from = was[k];
                float to = j == 1 ? angles[k] : HeartProtocol.reaperAngles(state.seed(), a - (j - 1) * 1.5F)[k];
                // The difference is wrapped to ±180° in degrees and converted back to radians.
                // Crossing the 0/2π seam then gives a small step instead of almost a full turn.
                float d = Mth.wrapDegrees((to - from) * 57.295776F) * Mth.DEG_TO_RAD;
                // Skip jumps that are too large to be a sweep.
                if (Math.abs(d) > 0.6F) {
                    continue;
                }
                c.annulus(GLOW, 0.0F, 0.0F, 2.0F, r, from, from + d, 0.035F, Fx.argb(0.02F, colour),
                        Fx.argb(0.16F * (1.0F - j / 6.0F), colour), 1.0F, 0.0F, 0.0F);
            }
            reaperArm(c, angles[k], high, t, strips);
        }
        // The centre column and glow are added once for the whole set of arms, and only while at
        // least one arm exists.
        if (angles.length > 0) {
            strips.add(new Strip(new Vector3f(0.0F, 0.0F, 0.0F), new Vector3f(0.0F, eye, 0.0F), 1.0F,
                    Fx.argb(0.7F, WHITE), Fx.argb(0.5F, MINT), -t * 0.1F));
        }
        if (angles.length > 0) {
            glows.add(new Glow(0.0F, eye, 0.0F, 4.0F, t * 0.05F, Fx.argb(0.6F, MINT)));
        }
    }

    /**
     * An arm is a 26-block vertical band from the centre. Low arms span heights 0.05 to 0.75 in
     * mint, high ones 1.6 to 2.6 in violet. Chevrons stand every 4.5 blocks from 4 up to just
     * under 25, facing across the arm.
     */
    private static void reaperArm(TrialCanvas c, float angle, boolean high, float t, List<Strip> strips) {
        float r = 26.0F;
        float cs = Mth.cos(angle);
        float sn = Mth.sin(angle);
        int colour = high ? VIOLET : MINT;
        float y0 = high ? 1.6F : 0.05F;
        float y1 = high ? 2.6F : 0.75F;
        float ym = (y0 + y1) / 2.0F;
        c.curtain(SHADE, 0.0F, 0.0F, cs * r, sn * r, y0, y1, Fx.argb(0.4F, DUSK), Fx.argb(0.25F, DUSK), 1.0F, 0.0F,
                0.0F);
        c.curtain(CURTAIN, 0.0F, 0.0F, cs * r, sn * r, y0, y1, Fx.argb(0.8F, colour), Fx.argb(0.45F, colour), 1.0F,
                -t * 0.1F, -t * 0.05F);
        c.line(GLOW, 0.0F, y0, 0.0F, cs * r, y0, sn * r, 0.05F, Fx.argb(0.9F, WHITE));
        c.line(GLOW, 0.0F, y1, 0.0F, cs * r, y1, sn * r, 0.05F, Fx.argb(0.9F, WHITE));
        float facing = angle + Mth.HALF_PI;
        for (float d = 4.0F; d < r - 1.0F; d += 4.5F) {
            c.standingGlyph(TrialCanvas.CHEVRON, cs * d, ym, sn * d, high ? -0.42F : 0.32F, facing, Fx.argb(0.9F, WHITE));
        }
        if (high) {
            c.strip(HATCH, 0.0F, 0.0F, cs * r, sn * r, 0.5F, 0.045F, Fx.argb(0.45F, colour), 2.0F, t * 0.06F, 0.0F);
        }
        // The body strip is the band height plus 0.3 wide (1.0 for low arms, 1.3 for high). A thin
        // white core runs along its middle.
        strips.add(new Strip(new Vector3f(0.0F, ym, 0.0F), new Vector3f(cs * r, ym, sn * r), y1 - y0 + 0.3F,
                Fx.argb(0.7F, colour), Fx.argb(0.45F, colour), t * 0.1F));
        strips.add(new Strip(new Vector3f(0.0F, ym, 0.0F), new Vector3f(cs * r, ym, sn * r), 0.3F,
                Fx.argb(1.0F, WHITE), Fx.argb(0.8F, WHITE), t * 0.14F));
    }

    /** Moving wave bands, with a warning ring before each one starts. */
    private static void waves(TrialCanvas c, HeartProtocol.Wave[] waves, float a, float t) {
        for (HeartProtocol.Wave w : waves) {
            band(c, w.radius(a), w.high(), w.inward(), t);
            float until = w.start() - a;
            if (until > 0.0F && until < 24.0F) {
                float k = 1.0F - until / 24.0F;
                float from = w.inward() ? 25.7F : 2.5F;
                int colour = w.high() ? VIOLET : MINT;
                glowRing(c, 0.0F, 0.0F, from, 0.6F, w.high() ? 1.9F : 0.1F, Fx.argb(0.7F * k, colour));
                c.annulus(HATCH, 0.0F, 0.0F, Math.max(0.0F, from - 1.2F), from + 1.2F, 0.0F, TWO_PI, 0.045F,
                        warnColour(k, t), warnColour(k, t), 2.0F, stripes(k, t), 0.0F);
            }
        }
    }

    /** One wave band at radius r; high bands are ducked under, low ones jumped over. */
    private static void band(TrialCanvas c, float r, boolean high, boolean inward, float t) {
        if (Float.isNaN(r)) {
            return;
        }
        float y0 = high ? 1.5500001F : 0.02F;
        float y1 = high ? 2.45F : 0.75F;
        int colour = high ? VIOLET : MINT;
        c.curtainArc(SHADE, 0.0F, 0.0F, r, 0.0F, TWO_PI, y0, y1, Fx.argb(0.4F, DUSK), Fx.argb(0.2F, DUSK), 1.0F,
                0.0F, 0.0F);
        c.curtainArc(CURTAIN, 0.0F, 0.0F, r, 0.0F, TWO_PI, y0, y1, Fx.argb(0.85F, colour), Fx.argb(0.35F, colour), 1.0F,
                0.0F, -t * 0.08F);
        arc(c, 0.0F, 0.0F, r, 0.12F, 0.0F, TWO_PI, y0 + 0.02F, Fx.argb(0.7F, WHITE));
        arc(c, 0.0F, 0.0F, r, 0.1F, 0.0F, TWO_PI, y1, Fx.argb(0.8F, colour));
        float back = inward ? 1.6F : -1.6F;
        c.annulus(HATCH, 0.0F, 0.0F, Math.max(0.0F, Math.min(r, r + back)), Math.max(r, r + back), 0.0F, TWO_PI, 0.045F,
                Fx.argb(0.4F, colour), Fx.argb(0.4F, colour), 2.0F, t * 0.05F, 0.0F);
        if (high) {
            c.annulus(GLOW, 0.0F, 0.0F, Math.max(0.0F, r - 0.6F), r + 0.6F, 0.0F, TWO_PI, 0.04F,
                    Fx.argb(0.25F, colour), Fx.argb(0.25F, colour), 1.0F, 0.0F, 0.0F);
        }
        // The chevron count is 0.9 × r, clamped to 6…20. So r = 10 gives 9 chevrons and r = 25
        // gives 20.
        int glyphs = Math.max(6, Math.min(20, (int)(r * 0.9F)));
        for (int i = 0; i < glyphs; i++) {
            float angle = (i + 0.5F) * TWO_PI / glyphs;
            c.standingGlyph(TrialCanvas.CHEVRON, Mth.cos(angle) * r, (y0 + y1) / 2.0F, Mth.sin(angle) * r, high ? -0.32F : 0.26F, angle,
                    Fx.argb(0.9F, WHITE));
        }
    }

    /** ECHO's sound waves, with a pulsing warning at the centre before each one. */
    private static void soundWaves(TrialCanvas c, HeartProtocol.Wave[] waves, float a, float t) {
        for (HeartProtocol.Wave w : waves) {
            float until = w.start() - a;
            if (until > 0.0F && until < 24.0F) {
                float k = 1.0F - until / 24.0F;
                glowRing(c, 0.0F, 0.0F, 2.5F, 0.6F, 0.1F, Fx.argb(0.7F * k, SONAR));
                for (int i = 1; i <= 3; i++) {
                    arc(c, 0.0F, 0.0F, 2.5F * (1.0F - 0.25F * i * (1.0F - k)), 0.05F, 0.0F, TWO_PI, 0.04F,
                            Fx.argb(0.4F * k, SONAR));
                }
            }
            float r = w.radius(a);
            if (!Float.isNaN(r)) {
                soundWave(c, r, w.inward(), t);
            }
        }
    }

    /**
     * The ring is split into 6 segments per block of radius, clamped to 48…144, so r = 10 gives
     * 60. Each segment is a quad from the floor up to crest × 0.75 at both ends, with its top edge
     * traced by a line.
     */
    private static void soundWave(TrialCanvas c, float r, boolean inward, float t) {
        float top = 0.75F;
        float back = inward ? 1.0F : -1.0F;
        int n = Math.max(48, Math.min(144, (int)(r * 6.0F)));
        for (int s = 0; s < n; s++) {
            float a0 = s * TWO_PI / n;
            float a1 = (s + 1) * TWO_PI / n;
            float x0 = Mth.cos(a0) * r;
            float z0 = Mth.sin(a0) * r;
            float x1 = Mth.cos(a1) * r;
            float z1 = Mth.sin(a1) * r;
            float h0 = top * crest(a0, t);
            float h1 = top * crest(a1, t);
            c.flat(SHADE, x0, 0.02F, z0, x1, 0.02F, z1, x1, h1, z1, x0, h0, z0, Fx.argb(0.35F, DUSK),
                    Fx.argb(0.12F, DUSK));
            c.flat(GLOW, x0, 0.02F, z0, x1, 0.02F, z1, x1, h1, z1, x0, h0, z0, Fx.argb(0.5F, SONAR),
                    Fx.argb(0.08F, SONAR));
            c.line(GLOW, x0, h0, z0, x1, h1, z1, 0.03F, Fx.argb(0.95F, 0xE8FFFF));
        }
        arc(c, 0.0F, 0.0F, r, 0.1F, 0.0F, TWO_PI, 0.03F, Fx.argb(0.9F, WHITE));
        // Trailing ripples behind the front.
        for (int k = 1; k <= 3; k++) {
            float rr = r + back * k * 0.85F;
            if (rr > 0.5F && rr < 26.0F) {
                arc(c, 0.0F, 0.0F, rr, 0.08F / k + 0.02F, 0.0F, TWO_PI, 0.03F, Fx.argb(0.55F / k, SONAR));
            }
        }
        int glyphs = Math.max(6, Math.min(14, (int)(r * 0.6F)));
        for (int i = 0; i < glyphs; i++) {
            float angle = (i + 0.5F) * TWO_PI / glyphs;
            c.standingGlyph(TrialCanvas.CHEVRON, Mth.cos(angle) * r, top + 0.4F, Mth.sin(angle) * r, 0.24F, angle,
                    Fx.argb(0.85F, WHITE));
        }
    }

    /** Wave height factor along the ring. */
    private static float crest(float angle, float t) {
        return 0.75F + 0.25F * (0.65F * Mth.sin(angle * 18.0F + t * 0.35F) + 0.35F * Mth.sin(angle * 41.0F - t * 0.6F));
    }

    /** COMB: straight walls sweeping across the dome, with gaps to pass through. */
    private static void walls(TrialCanvas c, HeartProtocol.Wall[] list, float a, float t) {
        float dome = HeartProtocol.DOME;
        for (HeartProtocol.Wall w : list) {
            float cs = Mth.cos(w.angle());
            float sn = Mth.sin(w.angle());
            float until = w.start() - a;
            if (until > 0.0F && until < 30.0F) {
                // Warning strip along the edge the wall enters from.
                float k = 1.0F - until / 30.0F;
                float p = -dome + 0.8F;
                float half = (float)Math.sqrt(dome * dome - p * p);
                strip(c, HATCH, cs, sn, p, -half, half, 0.5F, 0.045F,
                        w.low() ? Fx.argb(0.6F * k, MINT) : warnColour(k, t), stripes(k, t));
                for (float u = -half + 2.0F; u < half - 1.0F; u += 4.0F) {
                    c.glyph(TrialCanvas.CHEVRON, cs * (p + 1.5F) - sn * u, sn * (p + 1.5F) + cs * u, 0.6F, w.angle(), 0.08F,
                            Fx.argb(0.8F * k, w.low() ? MINT : RED));
                }
            }
            float p = w.position(a);
            // A NaN position or one outside the dome means the wall is not in the arena, so
            // nothing is drawn for it.
            if (Float.isNaN(p) || Math.abs(p) >= dome) {
                continue;
            }
            float half = (float)Math.sqrt(dome * dome - p * p);
            // Low walls are short mint panels, 0.02 to 0.75 high, with chevrons every 3.5 blocks.
            // Other walls are 3-block panels broken by 3.6-wide gaps.
            if (w.low()) {
                panel(c, cs, sn, p, -half, half, 0.02F, 0.75F, Fx.argb(0.85F, MINT), Fx.argb(0.35F, MINT), t);
                for (float u = -half + 2.0F; u < half - 1.0F; u += 3.5F) {
                    c.standingGlyph(TrialCanvas.CHEVRON, cs * p - sn * u, 0.42F, sn * p + cs * u,
                            0.3F, w.angle(), Fx.argb(0.9F, WHITE));
                }
            } else {
                // Sorting a clone leaves the array from w.gaps() in its own order. The gaps have
                // to be ascending for the from cursor to walk along the wall.
                float[] gaps = w.gaps().clone();
                Arrays.sort(gaps);
                // from marks where the next panel begins. Example: half = 20 with gaps {5, −3}
                // gives panel −20…−4.8, gate −4.8…−1.2, panel −1.2…3.2, gate 3.2…6.8, then the
                // final panel 6.8…20. Overlapping gaps are merged by the max below.
                float from = -half;
                for (float g : gaps) {
                    float g0 = g - 1.8F;
                    float g1 = g + 1.8F;
                    if (g0 > from) {
                        panel(c, cs, sn, p, from, Math.min(g0, half), 0.0F, 3.0F, Fx.argb(0.8F, HOT),
                                Fx.argb(0.25F, CRIMSON), t);
                    }
                    // Posts at the gap edges.
                    for (float edge : new float[]{g0, g1}) {
                        if (Math.abs(edge) < half) {
                            float px = cs * p - sn * edge;
                            float pz = sn * p + cs * edge;
                            c.line(GLOW, px, 0.0F, pz, px, 4.0F, pz, 0.07F, Fx.argb(0.95F, MINT));
                            c.sleeve(CURTAIN, px, pz, 0.12F, 0.0F, 4.0F, Fx.argb(0.7F, MINT), Fx.argb(0.1F, MINT),
                                    1.0F, -t * 0.1F);
                        }
                    }
                    float lo = Math.max(g0, -half);
                    float hi = Math.min(g1, half);
                    if (hi > lo) {
                        gate(c, cs, sn, p, lo, hi, t);
                        c.glyph(TrialCanvas.CHEVRON, cs * (p + 1.2F) - sn * g, sn * (p + 1.2F) + cs * g, 0.7F, w.angle(), 0.085F,
                                Fx.argb(0.9F, MINT));
                    }
                    from = Math.max(from, g1);
                }
                if (from < half) {
                    panel(c, cs, sn, p, from, half, 0.0F, 3.0F, Fx.argb(0.8F, HOT), Fx.argb(0.25F, CRIMSON), t);
                }
                // A red hatched strip lies 1.3 blocks out on the +p side of high walls.
                strip(c, HATCH, cs, sn, p + 1.3F, -half, half, 0.45F, 0.045F,
                        Fx.argb(0.35F + 0.1F * Mth.sin(t * 0.5F), RED), t * 0.08F);
            }
        }
    }

    /** One wall segment [u0, u1] at offset p along the (cs, sn) axis. */
    private static void panel(TrialCanvas c, float cs, float sn, float p, float u0, float u1,
                              float y0, float y1, int bottom, int top, float t) {
        float x0 = cs * p - sn * u0;
        float z0 = sn * p + cs * u0;
        float x1 = cs * p - sn * u1;
        float z1 = sn * p + cs * u1;
        c.curtain(SHADE, x0, z0, x1, z1, y0, y1, Fx.argb(0.45F, DUSK), Fx.argb(0.25F, DUSK), 1.0F, 0.0F, 0.0F);
        c.curtain(CURTAIN, x0, z0, x1, z1, y0, y1, bottom, top, 1.5F, 0.0F, -t * 0.06F);
        c.line(GLOW, x0, y1, z0, x1, y1, z1, 0.05F, Fx.argb(0.85F, WHITE));
        c.strip(GLOW, x0, z0, x1, z1, 0.3F, 0.04F, bottom, 1.0F, 0.0F, 0.0F);
    }

    /** A lit floor plate through a wall gap. */
    private static void gate(TrialCanvas c, float cs, float sn, float p, float u0, float u1, float t) {
        float ax = cs * (p - 1.5F) - sn * u0;
        float az = sn * (p - 1.5F) + cs * u0;
        float bx = cs * (p + 2.5F) - sn * u0;
        float bz = sn * (p + 2.5F) + cs * u0;
        float cx = cs * (p + 2.5F) - sn * u1;
        float cz = sn * (p + 2.5F) + cs * u1;
        float dx = cs * (p - 1.5F) - sn * u1;
        float dz = sn * (p - 1.5F) + cs * u1;
        c.floor(SHADE, ax, az, bx, bz, cx, cz, dx, dz, 0.03F, Fx.argb(0.35F, DEEP), 1.0F, 0.0F, 0.0F);
        c.floor(GRID, ax, az, bx, bz, cx, cz, dx, dz, 0.05F, Fx.argb(0.4F, MINT), 1.0F, 0.0F, 0.0F);
    }

    /** A floor strip of half-width w across the (cs, sn) axis at offset p. */
    private static void strip(TrialCanvas c, int layer, float cs, float sn, float p, float u0,
                              float u1, float w, float y, int argb, float scroll) {
        float ax = cs * (p - w) - sn * u0;
        float az = sn * (p - w) + cs * u0;
        float bx = cs * (p - w) - sn * u1;
        float bz = sn * (p - w) + cs * u1;
        float cx = cs * (p + w) - sn * u1;
        float cz = sn * (p + w) + cs * u1;
        float dx = cs * (p + w) - sn * u0;
        float dz = sn * (p + w) + cs * u0;
        c.floor(layer, ax, az, bx, bz, cx, cz, dx, dz, y, argb, 3.0F, scroll, 0.0F);
    }

    /**
     * SPECTRUM: eight coloured sectors; the named ones are safe, the rest detonate at the strike.
     */
    private static void spectrum(TrialCanvas c, HeartTrialClient.State state, float a, float t) {
        int r = HeartProtocol.spectrumRound((int)a);
        if (r < 0) {
            return;
        }
        float turn = HeartProtocol.spectrumTurn(state.seed(), r, a);
        float strike = HeartProtocol.spectrumStrike(r);
        int[] colours = HeartProtocol.spectrumColours(state.seed(), r);
        boolean striking = a >= strike;
        float k = striking ? 1.0F - (a - strike) / 30.0F : 0.0F;
        float pulse = 0.5F + 0.5F * Mth.sin(t * 0.3F);
        float tell = striking ? 1.0F : Fx.clamp01((a - HeartProtocol.spectrumStart(r))
                / (strike - HeartProtocol.spectrumStart(r)));
        float inner = 3.5F;
        float outer = 25.0F;
        float step = 0.7853982F;

        for (int sector = 0; sector < 8; sector++) {
            boolean named = false;
            for (int n : colours) {
                named |= (n == sector);
            }
            int colour = HeartProtocol.SECTOR_COLOURS[sector];
            float a0 = turn + step * sector;
            float a1 = a0 + step;
            float middle = a0 + step / 2.0F;

            // Safe sectors keep a pulsing grid and two SAFE glyphs at radius 8.5 and 16.5, even
            // during the strike.
            if (named) {
                c.annulus(SHADE, 0.0F, 0.0F, inner, outer, a0, a1, 0.03F, Fx.argb(0.3F, DEEP),
                        Fx.argb(0.3F, DEEP), 1.0F, 0.0F, 0.0F);
                c.annulus(GRID, 0.0F, 0.0F, inner, outer, a0, a1, 0.05F, Fx.argb(0.25F + 0.3F * pulse, colour),
                        Fx.argb(0.4F + 0.3F * pulse, colour), 1.0F, 0.0F, 0.0F);
                for (int g = 0; g < 2; g++) {
                    float rr = inner + 5.0F + g * 8;
                    c.glyph(TrialCanvas.SAFE, Mth.cos(middle) * rr, Mth.sin(middle) * rr, 1.1F, middle, 0.075F,
                            Fx.argb(0.9F, colour));
                }
            } else if (!striking) {
                c.annulus(SHADE, 0.0F, 0.0F, inner, outer, a0, a1, 0.03F, Fx.argb(0.2F + 0.3F * tell, DUSK),
                        Fx.argb(0.2F + 0.3F * tell, DUSK), 1.0F, 0.0F, 0.0F);
                c.annulus(GLOW, 0.0F, 0.0F, inner, outer, a0, a1, 0.035F, Fx.argb(0.05F, colour),
                        Fx.argb(0.12F, colour), 1.0F, 0.0F, 0.0F);
                c.annulus(HATCH, 0.0F, 0.0F, inner, outer, a0, a1, 0.045F, warnColour(tell, t),
                        warnColour(tell, t), 4.0F, stripes(tell, t), 0.0F);
                float rr = inner + 9.0F;
                c.glyph(TrialCanvas.WARNING, Mth.cos(middle) * rr, Mth.sin(middle) * rr, 1.2F, middle, 0.075F,
                        Fx.argb(0.25F + 0.5F * tell, colour));
            } else {
                c.annulus(GLOW, 0.0F, 0.0F, inner, outer, a0, a1, 0.04F, Fx.argb(0.85F * k, WHITE),
                        Fx.argb(0.60F * k, colour), 1.0F, 0.0F, 0.0F);
                // The seed mixes in the round and the sector, so each sector's three detonations
                // stay put across frames. They fall 3 blocks in from both edges, and their
                // progress 1 − k runs 0 to 1 over the 30 ticks.
                Random random = new Random(state.seed() * 7L + r * 13L + sector);
                for (int i = 0; i < 3; i++) {
                    float ang = a0 + random.nextFloat() * step;
                    float d = inner + 3.0F + random.nextFloat() * (outer - inner - 6.0F);
                    blow(c, Mth.cos(ang) * d, Mth.sin(ang) * d, 2.2F, 1.0F - k, ang * 4.0F, colour);
                }
            }

            // Sector divider and its wall.
            float bc = Mth.cos(a0);
            float bs = Mth.sin(a0);
            c.strip(GLOW, bc * inner, bs * inner, bc * outer, bs * outer, 0.08F, 0.06F,
                    Fx.argb(0.6F, WHITE), 1.0F, 0.0F, 0.0F);
            // Divider walls stand 0.7 high. At the strike they jump to 3.0 and shrink back toward
            // 0.8 as k falls.
            float wall = striking ? 0.8F + 2.2F * k : 0.7F;
            c.curtain(CURTAIN, bc * inner, bs * inner, bc * outer, bs * outer, 0.0F, wall,
                    Fx.argb(striking ? 0.9F * k : 0.35F, WHITE), Fx.argb(0.0F, WHITE), 1.5F, 0.0F, -t * 0.06F);
        }
        glowRing(c, 0.0F, 0.0F, inner, 0.4F, 0.06F, Fx.argb(0.7F, RED));
    }

    /**
     * POLARITY: blue and orange pulse rings from the centre, and whole-floor floods of either colour.
     */
    private static void polarity(TrialCanvas c, HeartTrialClient.State state, float a, float t) {
        for (HeartProtocol.Pulse p : HeartProtocol.pulses(state.seed())) {
            float r = p.radius(a);
            int colour = p.blue() ? BLUE : ORANGE;
            float swell = p.start() - a;
            if (swell > 0.0F && swell < 16.0F) {
                glowRing(c, 0.0F, 0.0F, 2.5F, 0.8F, 0.1F, Fx.argb(0.8F * (1.0F - swell / 16.0F), colour));
            }
            if (Float.isNaN(r)) {
                continue;
            }
            c.curtainArc(SHADE, 0.0F, 0.0F, r, 0.0F, TWO_PI, 0.02F, 3.0F, Fx.argb(0.4F, DUSK),
                    Fx.argb(0.1F, DUSK), 1.0F, 0.0F, 0.0F);
            c.curtainArc(CURTAIN, 0.0F, 0.0F, r, 0.0F, TWO_PI, 0.02F, 3.0F, Fx.argb(0.8F, colour),
                    Fx.argb(0.12F, colour), 1.5F, 0.0F, -t * 0.07F);
            arc(c, 0.0F, 0.0F, r, 0.12F, 0.0F, TWO_PI, 0.06F, Fx.argb(0.8F, WHITE));
            c.annulus(HATCH, 0.0F, 0.0F, Math.max(0.0F, r - 2.2F), r, 0.0F, TWO_PI, 0.045F,
                    Fx.argb(0.0F, colour), Fx.argb(0.5F, colour), 2.0F, t * 0.05F, 0.0F);
            // The glyph count is 0.8 × r, clamped to 6…16.
            int glyphs = Math.max(6, Math.min(16, (int)(r * 0.8F)));
            for (int i = 0; i < glyphs; i++) {
                float angle = (i + 0.5F) * TWO_PI / glyphs;
                c.standingGlyph(p.blue() ? 2 : 8,
                        Mth.cos(angle) * r, 1.5F, Mth.sin(angle) * r, 0.55F, angle, Fx.argb(0.9F, WHITE));
            }
        }
        for (HeartProtocol.Flood f : HeartProtocol.floods(state.seed())) {
            int colour = f.blue() ? BLUE : ORANGE;
            int glyph = f.blue() ? 2 : 8;
            if (a >= f.start() - 50 && a < f.start()) {
                float k = (a - f.start() + 50.0F) / 50.0F;
                boolean on = (int)(a / 3.0F) % 2 == 0;
                c.disc(HATCH, 0.0F, 0.0F, 24.0F, 0.045F, Fx.argb(on ? 0.15F + 0.3F * k : 0.06F, colour),
                        Fx.argb(0.3F * k, colour), 4.0F, stripes(k, t), 0.0F);
                c.glyph(glyph, 0.0F, 0.0F, 3.5F + k, 0.0F, 0.08F, Fx.argb(0.5F + 0.5F * k, colour));
            } else if (f.on(a)) {
                float k = (a - f.start()) / 30.0F;
                c.disc(SHADE, 0.0F, 0.0F, 25.0F, 0.03F, Fx.argb(0.4F, DUSK), Fx.argb(0.4F, DUSK), 1.0F, 0.0F, 0.0F);
                c.disc(GLOW, 0.0F, 0.0F, 25.0F, 0.04F, Fx.argb(0.45F, colour), Fx.argb(0.3F, colour), 1.0F, 0.0F, 0.0F);
                c.disc(GRID, 0.0F, 0.0F, 25.0F, 0.05F, Fx.argb(0.45F, colour), Fx.argb(0.45F, colour), 1.0F, 0.0F, 0.0F);
                c.curtainArc(CURTAIN, 0.0F, 0.0F, 25.5F, 0.0F, TWO_PI, 0.0F, 2.5F,
                        Fx.argb(0.6F * (1.0F - k), colour), Fx.argb(0.0F, colour), 1.5F, 0.0F, -t * 0.1F);
                c.glyph(glyph, 0.0F, 0.0F, 4.5F, 0.0F, 0.08F, Fx.argb(0.9F, WHITE));
            }
        }
    }

    /**
     * COLLAPSE: 3-block tiles warn for 28 ticks, then burn for the rest of a 56-tick cycle.
     */
    private static void collapse(TrialCanvas c, HeartTrialClient.State state, float a, float t) {
        int cycle = HeartProtocol.collapseCycle((int)a);
        if (cycle < 0) {
            return;
        }
        float inCycle = a - cycle * 56;
        boolean burning = inCycle >= 28.0F;
        float tell = Fx.clamp01(inCycle / 28.0F);
        // burn ramps up over 3 ticks after tick 28 and down over the last 5 ticks before 56.
        // inCycle = 30 gives 2/3, inCycle = 53 gives 0.6.
        float burn = burning
                ? Fx.clamp01((inCycle - 28.0F) / 3.0F) * Fx.clamp01((56.0F - inCycle) / 5.0F)
                : 0.0F;
        float half = 1.38F;
        for (int i = -10; i <= 10; i++) {
            for (int j = -10; j <= 10; j++) {
                if (!HeartProtocol.tileInArena(i, j)) {
                    continue;
                }
                float x = i * HeartProtocol.TILE;
                float z = j * HeartProtocol.TILE;
                boolean burns = HeartProtocol.tileBurns(state.seed(), cycle, i, j);
                if (!burns) {
                    c.rect(GRID, x - half, z - half, x + half, z + half, 0.05F, Fx.argb(0.16F, MINT), 1.0F, 0.0F, 0.0F);
                } else if (!burning) {
                    c.rect(SHADE, x - half, z - half, x + half, z + half, 0.03F, Fx.argb(0.2F + 0.3F * tell, DUSK), 1.0F, 0.0F, 0.0F);
                    c.rect(HATCH, x - half, z - half, x + half, z + half, 0.045F, warnColour(tell, t), 4.0F, stripes(tell, t), 0.0F);
                    c.glyph(TrialCanvas.WARNING, x, z, half * 0.55F, 0.0F, 0.075F, Fx.argb(0.4F + 0.5F * tell, AMBER));
                } else {
                    c.rect(SHADE, x - half, z - half, x + half, z + half, 0.03F, Fx.argb(0.6F * burn, DUSK), 1.0F, 0.0F, 0.0F);
                    c.rect(GLOW, x - half, z - half, x + half, z + half, 0.035F,
                            Fx.argb((0.4F + 0.12F * Mth.sin(t * 0.9F + i + j)) * burn, RED), 1.0F, 0.0F, 0.0F);
                    c.rect(HATCH, x - half, z - half, x + half, z + half, 0.045F,
                            Fx.argb(0.55F * burn, HOT), 4.0F, t * 0.14F, 0.0F);
                    c.crack(x, z, half, (i * 7 + j * 13) * 0.7F, 0.065F, Fx.argb(0.9F * burn, WHITE));
                    // Crossed flame curtains over the burning tile.
                    float h = (0.8F + 0.5F * Mth.sin(t * 0.5F + i * 1.7F + j)) * burn;
                    c.curtain(CURTAIN, x - half, z, x + half, z, 0.0F, h, Fx.argb(0.6F, HOT), Fx.argb(0.0F, RED), 1.0F, 0.0F, -t * 0.12F);
                    c.curtain(CURTAIN, x, z - half, x, z + half, 0.0F, h, Fx.argb(0.6F, HOT), Fx.argb(0.0F, RED), 1.0F, 0.5F, -t * 0.12F);
                }
            }
        }
    }

    /**
     * ECHO: a darkened floor where sonar fronts from an origin briefly reveal which tiles burn.
     */
    private static void echo(TrialCanvas c, HeartTrialClient.State state, float a, float t) {
        if (a >= 880.0F) {
            return;
        }
        int seed = state.seed();
        int cycle = (int)a / 110;
        float phase = a % 110.0F;
        float dome = HeartProtocol.DOME;
        // Darkness fades in over the first 20 ticks and out over the last 20. At a = 870 it is
        // 0.5.
        float dark = Fx.clamp01(a / 20.0F) * Fx.clamp01((880.0F - a) / 20.0F);

        c.disc(SHADE, 0.0F, 0.0F, dome, 0.028F, Fx.argb(0.86F * dark, SCULK), Fx.argb(0.86F * dark, DEEP), 1.0F, 0.0F, 0.0F);
        c.disc(GRID, 0.0F, 0.0F, dome, 0.04F, Fx.argb(0.05F * dark, SONAR), Fx.argb(0.09F * dark, SONAR), 3.0F, 0.0F, 0.0F);
        float[] o = HeartProtocol.echoOrigin(seed, cycle);
        // An origin exactly at (0, 0) is treated as the centre, and only an offset origin gets the
        // beacon, diamond and ring.
        boolean rim = o[0] != 0.0F || o[1] != 0.0F;
        // charge fills over phases 100…110 and drains over the first 4 ticks of the next cycle.
        // Only the filling part marks the next origin, with a ring shrinking from 2.8 to 0.4.
        float charge = phase > 100.0F ? Fx.clamp01((phase - 100.0F) / 10.0F)
                : phase < 4.0F ? 1.0F - phase / 4.0F : 0.0F;
        if (rim) {
            glowRing(c, o[0], o[1], 1.6F + 0.3F * Mth.sin(t * 0.5F), 0.5F, 0.07F,
                    Fx.argb(0.9F, SONAR));
            c.sleeve(CURTAIN, o[0], o[1], 0.35F, 0.0F, 7.0F, Fx.argb(0.75F, SONAR),
                    Fx.argb(0.0F, SONAR), 1.0F, -t * 0.1F);
            c.glyph(TrialCanvas.DIAMOND, o[0], o[1], 1.3F, t * 0.03F, 0.085F, Fx.argb(0.9F, WHITE));
        }
        // Marks the next cycle's origin shortly before it fires.
        float[] next = HeartProtocol.echoOrigin(seed, cycle + 1);
        if (charge > 0.0F && phase > 100.0F) {
            glowRing(c, next[0], next[1], 2.4F * (1.0F - charge) + 0.4F, 0.6F, 0.075F, Fx.argb(0.9F * charge, WHITE));
        }

        // false is the outgoing front and true the returning one. The outgoing front is wider, has
        // a 1.6-block curtain wall and two fainter echoes trailing 2.6 and 5.2 blocks behind.
        for (boolean back : new boolean[] {false, true}) {
            float front = HeartProtocol.echoFront(seed, cycle, phase, back);
            if (Float.isNaN(front)) {
                continue;
            }
            int colour = back ? 0xB9C8FF : SONAR;
            sonarRing(c, o[0], o[1], front, back ? 0.7F : 1.5F, Fx.argb(back ? 0.6F : 0.9F, colour),
                    back ? 0.0F : 1.6F, t);
            if (!back) {
                for (int e = 1; e <= 2; e++) {
                    sonarRing(c, o[0], o[1], front - 2.6F * e, 0.5F, Fx.argb(0.35F / e, SONAR), 0.0F, t);
                }
            }
        }

        float half = 1.38F;
        for (int i = -10; i <= 10; i++) {
            for (int j = -10; j <= 10; j++) {
                if (!HeartProtocol.tileInArena(i, j)) {
                    continue;
                }
                float x = i * HeartProtocol.TILE;
                float z = j * HeartProtocol.TILE;
                // out is the phase at which the outgoing front reaches this tile. The returning
                // front is taken to reach it at 100 − out.
                float out = HeartProtocol.echoReached(seed, cycle, x, z);
                float in = 100.0F - out;
                // How visible the tile is after the outgoing or returning front passed it.
                float seen = Math.max(afterglow(phase - out), afterglow(phase - in));
                boolean pattern = HeartProtocol.echoPattern(seed, cycle, i, j);
                // A patterned tile burns from 24 ticks after the outgoing front passes it until
                // phase 100. It stays at least 12% visible even in darkness, and brightens while a
                // front's afterglow is on it.
                boolean burns = pattern && phase >= out + 24.0F && phase < 100.0F;
                if (burns) {
                    float k = 0.12F + 0.88F * seen;
                    c.rect(GLOW, x - half, z - half, x + half, z + half, 0.035F,
                            Fx.argb((0.25F + 0.1F * Mth.sin(t * 0.9F + i + j)) * k, RED), 1.0F, 0.0F, 0.0F);
                    c.rect(HATCH, x - half, z - half, x + half, z + half, 0.045F, Fx.argb(0.6F * k, HOT), 4.0F, t * 0.14F, 0.0F);
                    if (seen > 0.0F) {
                        c.crack(x, z, half, (i * 7 + j * 13) * 0.7F, 0.065F, Fx.argb(0.9F * seen, WHITE));
                        tileRim(c, x, z, half, 1.3F * seen, Fx.argb(0.75F * seen, HOT), t);
                    }
                } else if (seen > 0.0F) {
                    // Revealed tiles that are still waiting to burn show amber warnings. All other
                    // revealed tiles show a plain cyan outline and a low rim.
                    if (pattern && phase < 100.0F) {
                        c.rect(HATCH, x - half, z - half, x + half, z + half, 0.045F, Fx.argb(0.8F * seen, AMBER), 4.0F, stripes(0.6F, t), 0.0F);
                        c.glyph(TrialCanvas.WARNING, x, z, half * 0.55F, 0.0F, 0.075F, Fx.argb(0.9F * seen, AMBER));
                        tileRim(c, x, z, half, 0.8F * seen, Fx.argb(0.6F * seen, AMBER), t);
                    } else {
                        c.rect(GRID, x - half, z - half, x + half, z + half, 0.05F, Fx.argb(0.7F * seen, SONAR), 1.0F, 0.0F, 0.0F);
                        tileRim(c, x, z, half, 0.45F * seen, Fx.argb(0.45F * seen, SONAR), t);
                    }
                }
            }
        }
    }

    /** A sonar ring around (x, z), trimmed to the part inside the dome. */
    private static void sonarRing(TrialCanvas c, float x, float z, float r, float w, int argb, float wall, float t) {
        if (r <= 0.2F) {
            return;
        }
        float d = Mth.sqrt(x * x + z * z);
        float dome = 25.8F;
        float wlo = 0.0F;
        float len = TWO_PI;
        if (d > 0.01F) {
            // Cosine of the half-angle where the ring crosses the dome edge.
            float q = (dome * dome - d * d - r * r) / (2.0F * r * d);
            if (q <= -1.0F) {
                return;
            }
            if (q < 1.0F) {
                float phi = (float)Math.atan2(z, x);
                float half = (float)Math.acos(q);
                wlo = phi + half;
                len = TWO_PI - 2.0F * half;
            }
        }
        int clear = argb & 0xFFFFFF;
        c.annulus(GLOW, x, z, Math.max(0.0F, r - w), r, wlo, wlo + len, 0.06F, clear, argb, 1.0F, 0.0F, 0.0F);
        c.annulus(GLOW, x, z, r, r + w, wlo, wlo + len, 0.06F, argb, clear, 1.0F, 0.0F, 0.0F);
        if (wall > 0.0F) {
            c.curtainArc(CURTAIN, x, z, r, wlo, wlo + len, 0.0F, wall, argb, clear, 1.5F, 0.0F, -t * 0.1F);
        }
    }

    /** Four fading curtains around a tile's edges. */
    private static void tileRim(TrialCanvas c, float x, float z, float half, float height, int argb, float t) {
        if (height < 0.05F) {
            return;
        }
        int clear = argb & 0xFFFFFF;
        c.curtain(CURTAIN, x - half, z - half, x + half, z - half, 0.0F, height, argb, clear, 1.0F, 0.0F, -t * 0.1F);
        c.curtain(CURTAIN, x + half, z - half, x + half, z + half, 0.0F, height, argb, clear, 1.0F, 0.25F, -t * 0.1F);
        c.curtain(CURTAIN, x + half, z + half, x - half, z + half, 0.0F, height, argb, clear, 1.0F, 0.5F, -t * 0.1F);
        c.curtain(CURTAIN, x - half, z + half, x - half, z - half, 0.0F, height, argb, clear, 1.0F, 0.75F, -t * 0.1F);
    }

    /**
     * Reveal strength for a tile, relative to when a front reached it. It rises linearly over the
     * 2 ticks before, is 1 when the front arrives and fades over 22 ticks after. since = −1 gives
     * 0.5, and so does since = 11.
     */
    private static float afterglow(float since) {
        return since < -2.0F ? 0.0F : since < 0.0F ? 1.0F + since / 2.0F : Fx.clamp01(1.0F - since / 22.0F);
    }

    /** VORTEX: burning blocks, with a warning 30 ticks before a block starts burning. */
    private static void vortex(TrialCanvas c, HeartTrialClient.State state, float a, float t) {
        int n = (int)Math.ceil(26.0);
        float half = 0.47F;
        for (int i = -n; i <= n; i++) {
            for (int j = -n; j <= n; j++) {
                if (i * i + j * j > 702.25F) {
                    continue;
                }
                if (HeartProtocol.vortexBurns(state.seed(), a, i, j)) {
                    float pulse = 0.5F + 0.12F * Mth.sin(t * 0.7F + i * 0.5F + j * 0.3F);
                    c.rect(SHADE, i - half, j - half, i + half, j + half, 0.03F, Fx.argb(0.55F, DUSK), 1.0F, 0.0F, 0.0F);
                    c.rect(GLOW, i - half, j - half, i + half, j + half, 0.035F,
                            Fx.argb(pulse * 0.7F, (i + j) % 2 == 0 ? RED : CRIMSON), 1.0F, 0.0F, 0.0F);
                    c.rect(HATCH, i - half, j - half, i + half, j + half, 0.045F, Fx.argb(0.5F, HOT), 4.0F, t * 0.12F, 0.0F);
                    if (Math.floorMod(i * 5 + j * 3, 11) == 0) {
                        float h = 0.5F + 0.4F * Mth.sin(t * 0.6F + i + j * 1.3F);
                        c.sleeve(CURTAIN, i, j, 0.2F, 0.0F, h, Fx.argb(0.6F, HOT), Fx.argb(0.0F, RED), 1.0F, -t * 0.12F);
                    }
                } else if (HeartProtocol.vortexBurns(state.seed(), a + 30.0F, i, j)) {
                    c.rect(SHADE, i - half, j - half, i + half, j + half, 0.03F, Fx.argb(0.3F, DUSK), 1.0F, 0.0F, 0.0F);
                    c.rect(HATCH, i - half, j - half, i + half, j + half, 0.045F, warnColour(0.6F, t), 4.0F,
                            stripes(0.6F, t), 0.0F);
                }
            }
        }
        // After the first 30 ticks, a flame column and ring mark a 3-block core at the centre.
        if (a >= 30.0F) {
            c.curtainArc(CURTAIN, 0.0F, 0.0F, 3.0F, 0.0F, TWO_PI, 0.0F, 2.2F, Fx.argb(0.8F, HOT),
                    Fx.argb(0.0F, CRIMSON), 1.0F, t * 0.05F, -t * 0.1F);
            glowRing(c, 0.0F, 0.0F, 3.0F, 0.5F, 0.06F, Fx.argb(0.8F, HOT));
        }
    }

    /** BLASTERS: orbiting ghosts that sight a player, lock a line and fire along it. */
    private static void blasters(TrialCanvas c, HeartTrialClient.State state, float a, float t, float partial,
                                 HeartProtocol.Kind kind, List<Strip> strips, List<Ghost> ghosts, List<Glow> glows) {
        int seed = state.seed();
        int[] window = HeartProtocol.ghostWindow(seed, kind);
        if (a < window[0] - 20 || a > window[1] + 20) {
            return;
        }
        float appear = Fx.clamp01((a - window[0] + 20.0F) / 30.0F) * Fx.clamp01((window[1] + 10 - a) / 30.0F);
        float length = 54.0F;
        float y = 1.6F;
        HeartProtocol.Shot[] shots = HeartProtocol.shots(seed, kind);
        int n = HeartProtocol.ghosts(seed, kind);
        for (int orbit = 0; orbit < 2; orbit++) {
            float r = 23.5F - orbit * 3.5F;
            c.annulus(GLOW, 0.0F, 0.0F, r - 0.15F, r + 0.15F, 0.0F, TWO_PI, 0.05F,
                    Fx.argb(0.12F * appear, MINT), Fx.argb(0.12F * appear, MINT), 1.0F, 0.0F, 0.0F);
        }
        Vec3 centre = state.centre();
        for (int g = 0; g < n; g++) {
            float[] at = HeartProtocol.ghostAt(seed, kind, g, Math.max(window[0], Math.min(a, window[1])));
            // The palette index is g × 5, shifted by 3 for OVERLOAD, wrapped to the palette
            // length.
            CoreColor colour = HeartSequence.GHOSTS[Math.floorMod(g * 5
                    + (kind == HeartProtocol.Kind.OVERLOAD ? 3 : 0), HeartSequence.GHOSTS.length)];
            // The active shot, or else one about to be sighted.
            HeartProtocol.Shot shot = null;
            HeartProtocol.Shot sighting = null;
            // A shot counts as active from its lock until 12 ticks after its end. If several are
            // active, the last in the array wins. Otherwise the first shot whose lock is under 30
            // ticks away is used for sighting.
            for (HeartProtocol.Shot s : shots) {
                if (s.ghost() != g) {
                    continue;
                }
                if (a >= s.lock() && a < s.end() + 12) {
                    shot = s;
                } else if (a >= s.lock() - 30 && a < s.lock() && sighting == null) {
                    sighting = s;
                }
            }
            if (shot == null) {
                shot = sighting;
            }
            // The ghost faces the way it will move over the next tick. When it is standing still
            // (squared step below 1e-6), it faces the arena centre instead.
            float[] ahead = HeartProtocol.ghostAt(seed, kind, g, Math.max(window[0], Math.min(a + 1.0F, window[1])));
            float fx = ahead[0] - at[0];
            float fz = ahead[1] - at[1];
            if (fx * fx + fz * fz < 1e-06F) {
                fx = -at[0];
                fz = -at[1];
            }
            float glowSize = 2.0F;
            float glowAlpha = 0.3F;
            int glowColour = colour.light;
            if (shot != null) {
                float[][] target = HeartProtocol.marked(state.marks(), shot.tag());
                float[] line = HeartProtocol.shotLine(seed, kind, shot, target.length > 0 ? target[0] : null);
                // While sighting, the ghost turns toward the player's interpolated position and a
                // reticle shrinks from 2.6 to 1.2 over it. Once k passes 0.7 the reticle flashes
                // white every 2 ticks.
                if (a < shot.lock()) {
                    Player prey = state.participant(shot.slot());
                    float k = Fx.clamp01((a - shot.lock() + 30.0F) / 30.0F);
                    if (prey != null) {
                        float px = (float)(Mth.lerp(partial, prey.xo, prey.getX()) - centre.x);
                        float pz = (float)(Mth.lerp(partial, prey.zo, prey.getZ()) - centre.z);
                        fx = px - at[0];
                        fz = pz - at[1];
                        float size = 2.6F - 1.4F * k;
                        c.glyph(TrialCanvas.RETICLE, px, pz, size, t * 0.05F, 0.085F,
                                Fx.argb((0.4F + 0.5F * k) * appear,
                                        k > 0.7F && (int)(a / 2.0F) % 2 == 0 ? WHITE : colour.light));
                    }
                    glowSize = 2.0F + 2.0F * k;
                    glowAlpha = 0.3F + 0.5F * k;
                } else if (line != null && a < shot.fire()) {
                    fx = line[2];
                    fz = line[3];
                    float k = (a - shot.lock()) / (shot.fire() - shot.lock());
                    glowSize = 4.0F + 2.0F * k;
                    glowAlpha = 0.9F;
                    glowColour = WHITE;
                } else if (line != null) {
                    fx = line[2];
                    fz = line[3];
                    boolean firing = shot.firing(a);
                    float after = Fx.clamp01((a - shot.end()) / 12.0F);
                    float k2 = firing ? 1.0F : 1.0F - after;
                    float wide = 0.9F * (firing ? 1.0F + 0.15F * Mth.sin(t * 2.3F) : 1.0F - after);
                    float ex = line[0] + line[2] * length;
                    float ez = line[1] + line[3] * length;
                    c.curtain(CURTAIN, line[0], line[1], ex, ez, 0.0F, 3.2F, Fx.argb(0.7F * k2, colour.light),
                            Fx.argb(0.05F * k2, colour.mid), 2.0F, -t * 0.2F, -t * 0.05F);
                    c.strip(GLOW, line[0], line[1], ex, ez, wide, 0.04F, Fx.argb(0.4F * k2, colour.light), 1.0F, 0.0F,
                            0.0F);
                    c.strip(HATCH, line[0], line[1], ex, ez, wide * 1.3F, 0.045F, Fx.argb(0.5F * k2, WHITE), 2.0F,
                            -t * 0.3F, 0.0F);
                    Vector3f from = new Vector3f(at[0], 2.2F, at[1]);
                    Vector3f to = new Vector3f(ex, y, ez);
                    strips.add(new Strip(from, to, 2.6F * wide, Fx.argb(0.95F * k2, colour.light),
                            Fx.argb(0.6F * k2, colour.mid), t * 0.15F));
                    strips.add(new Strip(from, to, 0.8F * wide, Fx.argb(k2, WHITE), Fx.argb(0.8F * k2, WHITE),
                            t * 0.2F));
                    glowSize = firing ? 5.0F : 3.0F;
                    glowAlpha = 0.9F * k2;
                    glowColour = WHITE;
                }
            }
            // The ghost kicks back along its facing when firing.
            float recoil = shot != null && a >= shot.fire()
                    ? Math.min(1.0F, (a - shot.fire()) / 4.0F) * 1.2F * Fx.clamp01((shot.end() + 8 - a) / 8.0F)
                    : 0.0F;
            float fl = Mth.sqrt(fx * fx + fz * fz);
            float gx = at[0] - fx / fl * recoil;
            float gz = at[1] - fz / fl * recoil;
            // atan2(fx, fz) gives the yaw about +Y that points the model along the facing vector.
            // The height bobs by 0.25 with a phase offset per ghost.
            ghosts.add(new Ghost(gx, 2.2F + 0.25F * Mth.sin(t * 0.2F + g), gz, (float)Math.atan2(fx, fz), 1.1F,
                    colour, 0.65F * appear));
            glows.add(new Glow(gx, 2.2F, gz, glowSize, t * 0.1F, Fx.argb(glowAlpha * appear, glowColour)));
        }
    }

    /** METEORS: falling crystals with a ground warning, then an impact blast. */
    private static void meteors(TrialCanvas c, HeartTrialClient.State state, float a, float t,
                                HeartProtocol.Meteor[] meteors, List<Strip> strips, List<Glow> glows) {
        for (HeartProtocol.Meteor m : meteors) {
            if (a < m.lock() || a > m.impact() + 40) {
                continue;
            }
            float x = m.x();
            float z = m.z();
            if (m.aimed()) {
                float[][] target = HeartProtocol.marked(state.marks(), m.tag());
                if (target.length == 0) {
                    continue;
                }
                x = target[0][0];
                z = target[0][1];
            }
            if (a < m.impact()) {
                // k is the share of m.warn() elapsed since lock. It drives the warning colour, the
                // inner glow disc and the fall.
                float k = (a - m.lock()) / m.warn();
                c.disc(SHADE, x, z, m.radius() + 0.3F, 0.03F, Fx.argb(0.25F + 0.35F * k, DUSK),
                        Fx.argb(0.2F + 0.3F * k, DUSK), 1.0F, 0.0F, 0.0F);
                c.disc(HATCH, x, z, m.radius(), 0.045F, warnColour(k, t), warnColour(k, t), 2.0F, stripes(k, t), 0.0F);
                c.disc(GLOW, x, z, m.radius() * k, 0.04F, Fx.argb(0.3F, RED), Fx.argb(0.12F, CRIMSON), 1.0F,
                        0.0F, 0.0F);
                boolean blink = k > 0.6F && (int)(a / 2.0F) % 2 == 0;
                arc(c, x, z, m.radius(), 0.12F, 0.0F, TWO_PI, 0.08F,
                        Fx.argb(blink ? 0.95F : 0.7F, blink ? WHITE : RED));
                c.glyph(TrialCanvas.RETICLE, x, z, m.radius() * 0.8F, 0.0F, 0.085F,
                        Fx.argb(0.5F + 0.4F * k, blink ? WHITE : RED));
                // The crystal falls on a slanted path, accelerating.
                float fall = k * k;
                float hx = x + 9.0F * (1.0F - fall);
                float hz = z + 5.0F * (1.0F - fall);
                float hy = 34.0F * (1.0F - fall);
                Vector3f head = new Vector3f(hx, hy, hz);
                Vector3f tail = new Vector3f(hx + 2.25F, hy + 8.5F, hz + 1.25F);
                strips.add(new Strip(head, tail, 0.9F + m.radius() * 0.25F, Fx.argb(0.95F, WHITE),
                        Fx.argb(0.0F, VIOLET), t * 0.3F));
                float s = 0.3F + m.radius() * 0.1F;
                crystal(c, hx, hy, hz, s, t * 0.2F + m.tag());
                glows.add(new Glow(hx, hy, hz, 1.2F + m.radius() * 0.4F, t * 0.4F, Fx.argb(0.95F, VIOLET)));
                glows.add(new Glow(hx, hy, hz, 0.7F + m.radius() * 0.2F, -t * 0.5F, Fx.argb(1.0F, WHITE)));
                c.disc(GLOW, x, z, m.radius() * 0.4F * k, 0.045F, Fx.argb(0.5F * k, WHITE), Fx.argb(0.0F, WHITE),
                        1.0F, 0.0F, 0.0F);
            } else {
                float k = (a - m.impact()) / 40.0F;
                // The crack angle comes from the impact tick, so it stays fixed for each meteor.
                blow(c, x, z, m.radius(), k, m.impact() * 0.37F, MINT);
                if (k < 0.4F) {
                    glows.add(new Glow(x, 1.0F, z, m.radius() * 2.0F * (1.0F - k / 0.4F), 0.0F,
                            Fx.argb(1.0F - k / 0.4F, WHITE)));
                }
            }
        }
    }

    /**
     * Three nested boxes rotated by spin: a tall violet shaft, a wider and flatter mint band, and
     * a thin bright white core. The s argument scales all three.
     */
    private static void crystal(TrialCanvas c, float x, float y, float z, float s, float spin) {
        float cs = Mth.cos(spin) * s;
        float sn = Mth.sin(spin) * s;
        box(c, x, y, z, cs, sn, 2.2F * s, Fx.argb(0.75F, VIOLET));
        box(c, x, y, z, cs * 1.6F, sn * 1.6F, 0.7F * s, Fx.argb(0.6F, MINT));
        box(c, x, y, z, cs * 0.55F, sn * 0.55F, 1.4F * s, Fx.argb(0.95F, WHITE));
    }

    /** A rotated box of half-height h centred at (x, y, z). */
    private static void box(TrialCanvas c, float x, float y, float z, float cs, float sn, float h, int argb) {
        float ax = x + cs - sn;
        float az = z + sn + cs;
        float bx = x - cs - sn;
        float bz = z - sn + cs;
        float cx = x - cs + sn;
        float cz = z - sn - cs;
        float dx = x + cs + sn;
        float dz = z + sn - cs;
        float[] xs = {ax, bx, cx, dx};
        float[] zs = {az, bz, cz, dz};
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            c.flat(GLOW, xs[i], y - h, zs[i], xs[j], y - h, zs[j], xs[j], y + h, zs[j], xs[i], y + h, zs[i], argb);
        }
        c.flat(GLOW, ax, y + h, az, bx, y + h, bz, cx, y + h, cz, dx, y + h, dz, argb);
        c.flat(GLOW, ax, y - h, az, bx, y - h, bz, cx, y - h, cz, dx, y - h, dz, argb);
    }

    /**
     * Builds a Glow from the same fields as its record constructor.
     */
    static Glow glow(float x, float y, float z, float size, float roll, int argb) {
        return new Glow(x, y, z, size, roll, argb);
    }

    /**
     * Builds a Strip from the same fields as its record constructor. The other strip method takes
     * different parameter types and draws on the canvas.
     */
    static Strip strip(Vector3f a, Vector3f b, float width, int c0, int c1, float scroll) {
        return new Strip(a, b, width, c0, c1, scroll);
    }

    /**
     * True when HeartExtreme.owns reports the kind.
     */
    static boolean extreme(HeartProtocol.Kind kind) {
        return HeartExtreme.owns(kind);
    }
}
