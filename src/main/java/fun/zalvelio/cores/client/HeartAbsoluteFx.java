/*
 * Draws the absolute trial's stage visuals. Every position and timing comes from HeartAbsolute,
 * given the state's seed and the stage tick a. draw is the per-frame entry: it paints the current
 * kind's floor decals on the TrialCanvas, then the marked strikes through hazards, locked, seen
 * and strike, then the shard objective. Along the way it appends glows and strips to the caller's
 * lists. eyeOfEnd and hedges draw the two solid pieces into vertex buffers. Positions are
 * arena-local x and z relative to the state's centre, and t is a running animation clock.
 */
package fun.zalvelio.cores.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fun.zalvelio.cores.HeartAbsolute;
import fun.zalvelio.cores.HeartProtocol;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** The absolute trial's stages, drawn from the {@link HeartAbsolute} geometry the server hits with. */
final class HeartAbsoluteFx {
    private static final float TWO_PI = Mth.TWO_PI;
    private static final int GOLD = 0xFFC94A, ICE = 0x9FE8FF, LEAF = 0x3FAF4A, BLIGHT = 0x5A3A12;
    /** Ticks a marked strike's blast plays after it lands. */
    private static final float BLAST = 20.0F;

    private HeartAbsoluteFx() {
    }

    /**
     * a is the stage tick (-1 with no mechanic), t is the animation clock and partial is the
     * frame's fraction of a tick. strips and glows are only appended to here.
     */
    static void draw(TrialCanvas c, HeartTrialClient.State state, float a, float t, float partial, float eye,
                     List<HeartTrialFx.Strip> strips, List<HeartTrialFx.Glow> glows) {
        HeartProtocol.Kind kind = state.kind();
        // No mechanic (a is -1) or a kind HeartAbsolute does not own leaves the floor to the dome.
        if (a < 0.0F || kind == null || !HeartAbsolute.owns(kind) || a >= HeartAbsolute.length(kind)) {
            return;
        }
        int seed = state.seed();
        switch (kind) {
            case TIMESTOP -> timestop(c, seed, a, t, glows);
            case EYE -> {
                // The eye's shadow: standing in it hurts once the eye is open.
                float[] e = HeartAbsolute.eye(seed, a);
                float open = HeartAbsolute.eyeOpen(a);
                // The first value passed to each shadow colour is scaled by open, so the shadow
                // follows the eye's opening.
                c.disc(TrialCanvas.VOID, e[0], e[2], HeartAbsolute.SHADOW_R + 0.3F, 0.04F, Fx.argb(0.85F * open, 0x05040C),
                        Fx.argb(0.4F * open, 0x05040C), 1.0F, 0.0F, 0.0F);
                HeartTrialFx.glowRing(c, e[0], e[2], HeartAbsolute.SHADOW_R + 0.3F, 0.35F, 0.05F, Fx.argb(0.7F * open, HeartTrialFx.CRIMSON));
            }
            case SILENT -> {
                // s[0] and s[1] are each shrieker's x and z at stage tick a.
                for (int k = 0; k < HeartAbsolute.SHRIEKERS; k++) {
                    float[] s = HeartAbsolute.shrieker(seed, a, k);
                    HeartTrialFx.glowRing(c, s[0], s[1], HeartAbsolute.SHRIEKER_R, 0.3F, 0.05F, Fx.argb(0.5F, HeartTrialFx.SONAR));
                    c.glyph(TrialCanvas.WARNING, s[0], s[1], 1.0F, 0.0F, 0.06F, Fx.argb(0.6F, HeartTrialFx.SONAR));
                }
            }
            case PULSAR -> pulsar(c, seed, a, t, HeartAbsolute.SOURCE_R, HeartAbsolute.BEAM_SPIN, HeartAbsolute.PULSAR_ON, glows);
            case SPLIT -> split(c, seed, a, t);
            case STORM -> {
                if (a >= HeartAbsolute.STORM_ON) {
                    // From STORM_ON onward, the band from RIM out to 26 blocks is hatched, with
                    // its stripes drifting with t.
                    c.annulus(TrialCanvas.HATCH, 0.0F, 0.0F, HeartAbsolute.RIM, 26.0F, 0.0F, TWO_PI, 0.04F,
                            Fx.argb(0.45F, HeartTrialFx.BLUE), Fx.argb(0.45F, HeartTrialFx.BLUE), 2.0F, t * 0.04F, 0.0F);
                }
            }
            case SIGIL -> {
                // round counts whole sigil cycles and p is the tick within the current cycle; with
                // a cycle of C ticks, a = 2.5·C gives round 2 and p = C/2.
                int round = (int) (a / HeartAbsolute.SIGIL_CYCLE);
                float p = a - round * HeartAbsolute.SIGIL_CYCLE;
                if (p < HeartAbsolute.RUNE_SHOW || p >= HeartAbsolute.SEAL_CLOSE) {
                    break;
                }
                // Between one and four runes are drawn: a lone player still gets one and six
                // players get four, each numbered by slot from 1.
                for (int slot = 0; slot < Math.max(1, Math.min(4, state.players())); slot++) {
                    float[] r = HeartAbsolute.rune(seed, round, slot, state.players(), p);
                    HeartTrialFx.glowRing(c, r[0], r[1], HeartAbsolute.RUNE_R, 0.3F, 0.05F, Fx.argb(0.8F, GOLD));
                    c.glyph(TrialCanvas.digit(slot + 1), r[0], r[1], 1.2F, t * 0.02F, 0.06F, Fx.argb(0.9F, GOLD));
                }
            }
            case MATRIX -> matrix(c, seed, a, t);
            case NEXUS -> nexus(c, state, seed, a, t, eye, strips, glows);
            case VINES -> {
                // The blight advances from one side: everything behind its front burns.
                int round = HeartAbsolute.leafRound(a);
                // A NaN front means no front is on the floor at this point of the round.
                float front = HeartAbsolute.blightFront(a - round * HeartAbsolute.LEAF_ROUND);
                if (!Float.isNaN(front)) {
                    float angle = HeartAbsolute.blightAngle(seed, round);
                    float cs = Mth.cos(angle), sn = Mth.sin(angle);
                    // The hatched strip runs from 27 blocks behind the centre, along the blight's
                    // direction, up to the front, covering the area already burned.
                    float back = -27.0F;
                    c.strip(TrialCanvas.HATCH, cs * back, sn * back, cs * front, sn * front, 27.0F, 0.04F,
                            Fx.argb(0.55F, BLIGHT), 2.0F, t * 0.02F, 0.0F);
                    // (-sn, cs) is perpendicular to the blight's direction, so this glowing line
                    // crosses the arena at the front, reaching 27 blocks to either side.
                    c.strip(TrialCanvas.GLOW, cs * front - sn * 27.0F, sn * front + cs * 27.0F, cs * front + sn * 27.0F,
                            sn * front - cs * 27.0F, 0.4F, 0.05F, Fx.argb(0.8F, HeartTrialFx.ORANGE), 1.0F, 0.0F, 0.0F);
                }
                float[] me = local(state, Minecraft.getInstance().player, partial);
                // The local player gets a red disc underfoot while HeartAbsolute reports their
                // position as blighted.
                if (me != null && HeartAbsolute.blighted(seed, a, me[0], me[1])) {
                    c.disc(TrialCanvas.GLOW, me[0], me[1], 1.2F, 0.07F, Fx.argb(0.6F, HeartTrialFx.RED), 0, 1.0F, 0.0F, 0.0F);
                }
            }
            // Kinds without decals of their own still reach the hazards and objective below.
            default -> {
            }
        }
        // Hazards run for every owned kind; each case there picks the strikes that kind has.
        hazards(c, state, kind, a, t);
        if (HeartAbsolute.shards(kind)) {
            objective(c, state, seed, kind, a, t, partial, glows);
        }
    }

    /** The strikes the server marks and lands a tell later, with the server's own tells and radii. */
    private static void hazards(TrialCanvas c, HeartTrialClient.State state, HeartProtocol.Kind kind, float a, float t) {
        switch (kind) {
            case EYE -> {
                // Each tear is timed from its lock tick: since is how far a has passed that tick.
                for (int n = 0; n < HeartAbsolute.tears(); n++) {
                    locked(c, state, HeartAbsolute.TAG_TEAR + n, a - HeartAbsolute.tearLock(n), HeartAbsolute.TEAR_TELL,
                            HeartAbsolute.TEAR_R, t);
                }
                // Blink marks are the tags from TAG_BLINK up to TAG_TEAR.
                seen(c, state, HeartAbsolute.TAG_BLINK, HeartAbsolute.TAG_TEAR, false, HeartAbsolute.BLINK_TELL, HeartAbsolute.BLINK_R, t);
            }
            // Sonic marks pass radius 0, because strike draws them as a beam of SONIC_HALF instead
            // of a disc.
            case SILENT -> seen(c, state, HeartAbsolute.TAG_SONIC, HeartAbsolute.TAG_NOISE, true, HeartAbsolute.SONIC_TELL, 0.0F, t);
            case STORM -> {
                for (int n = 0; n < HeartAbsolute.bolts(); n++) {
                    locked(c, state, HeartAbsolute.TAG_BOLT + n, a - HeartAbsolute.boltLock(n), HeartAbsolute.BOLT_TELL,
                            HeartAbsolute.BOLT_R, t);
                }
                // The random bolts are seeded: each warns RANDOM_TELL ticks before its strike time.
                for (int m = 0; m < HeartAbsolute.randomBolts(); m++) {
                    // b[0] and b[1] are the bolt's x and z and b[2] is its strike tick, so these
                    // bolts need no mark from the server. With a strike at 200 and a tell of 30,
                    // since is 0 at a = 170, reaches the tell at 200, and the blast ends at 220.
                    float[] b = HeartAbsolute.randomBolt(state.seed(), m);
                    strike(c, b[0], b[1], HeartAbsolute.RANDOM_R, false, a - b[2] + HeartAbsolute.RANDOM_TELL,
                            HeartAbsolute.RANDOM_TELL, t);
                }
            }
            case NEXUS -> {
                for (int n = 0; n < HeartAbsolute.nexusTears(); n++) {
                    locked(c, state, HeartAbsolute.TAG_NEXUS_TEAR + n, a - HeartAbsolute.nexusTearLock(n),
                            HeartAbsolute.NEXUS_TEAR_TELL, HeartAbsolute.NEXUS_TEAR_R, t);
                }
            }
            default -> {
            }
        }
        if (HeartAbsolute.shards(kind)) {
            // Hunt marks occupy HUNTS tags starting at TAG_HUNT.
            seen(c, state, HeartAbsolute.TAG_HUNT, HeartAbsolute.TAG_HUNT + HeartAbsolute.HUNTS, false, HeartAbsolute.HUNT_TELL,
                    HeartAbsolute.HUNT_R, t);
        }
    }

    /** The marks under a tag set at a known stage tick, {@code since} ticks ago. */
    private static void locked(TrialCanvas c, HeartTrialClient.State state, int tag, float since, int tell, float r, float t) {
        // The same window that strike checks, tested once here so the marks are not scanned when
        // it is closed.
        if (since < 0.0F || since >= tell + BLAST) {
            return;
        }
        for (float[] p : HeartProtocol.marked(state.marks(), tag)) {
            strike(c, p[0], p[1], r, false, since, tell, t);
        }
    }

    /** The marks with tags from {@code from} up to {@code to}, timed from when the client first saw each. */
    private static void seen(TrialCanvas c, HeartTrialClient.State state, int from, int to, boolean sonic, int tell, float r,
                             float t) {
        float[] marks = state.marks();
        // Marks are flat triples of tag, x and z; the i + 2 bound skips a trailing incomplete
        // triple.
        for (int i = 0; i + 2 < marks.length; i += 3) {
            int tag = (int) marks[i];
            // Tags outside the range are never looked up, and a negative first-seen tick is
            // skipped like an out-of-range tag.
            long at = tag >= from && tag < to ? HeartTrialClient.seen(state, tag) : -1L;
            if (at >= 0L) {
                // Elapsed time is t minus the first-seen tick, so these strikes run on the
                // animation clock, not on the stage tick a.
                strike(c, marks[i + 1], marks[i + 2], r, sonic, t - at, tell, t);
            }
        }
    }

    /**
     * One strike {@code since} ticks after its mark: the telegraph over its tell, then the blast. A sonic one is the
     * boom from the heart out through the mark ({@link HeartAbsolute#sonicDistance}).
     */
    private static void strike(TrialCanvas c, float x, float z, float r, boolean sonic, float since, int tell, float t) {
        if (since < 0.0F || since >= tell + BLAST) {
            return;
        }
        // k is the telegraph's progress: 0 at the mark, rising to 1 at the tell and staying there.
        float k = Math.min(1.0F, since / tell);
        if (sonic) {
            // The heart sits at the arena origin. The mark's direction from it is normalised, with
            // the distance floored at 0.01 so that a mark on the centre does not divide by zero,
            // and the beam runs 26 blocks out.
            float d = Math.max(0.01F, Mth.sqrt(x * x + z * z));
            // After the tell, the first colour value falls from 0.7 to 0 over BLAST ticks; 10
            // ticks into a 20-tick blast it is 0.35.
            int colour = since < tell ? HeartTrialFx.warnColour(k, t) : Fx.argb(0.7F * (1.0F - (since - tell) / BLAST), HeartTrialFx.SONAR);
            c.strip(since < tell ? TrialCanvas.HATCH : TrialCanvas.GLOW, 0.0F, 0.0F, x / d * 26.0F, z / d * 26.0F,
                    HeartAbsolute.SONIC_HALF, 0.045F, colour, 2.0F, HeartTrialFx.stripes(k, t), 0.0F);
        } else if (since < tell) {
            c.disc(TrialCanvas.HATCH, x, z, r, 0.045F, HeartTrialFx.warnColour(k, t), HeartTrialFx.warnColour(k, t), 2.0F,
                    HeartTrialFx.stripes(k, t), 0.0F);
            // The inner glowing disc grows to the full radius as the tell runs out; halfway
            // through the tell its radius is r/2.
            c.disc(TrialCanvas.GLOW, x, z, r * k, 0.04F, Fx.argb(0.35F, HeartTrialFx.RED), Fx.argb(0.15F, HeartTrialFx.CRIMSON),
                    1.0F, 0.0F, 0.0F);
            HeartTrialFx.arc(c, x, z, r, 0.1F, 0.0F, TWO_PI, 0.08F, Fx.argb(0.9F, HeartTrialFx.RED));
            c.glyph(TrialCanvas.WARNING, x, z, r * 0.5F, 0.0F, 0.085F, Fx.argb(0.6F + 0.4F * k, HeartTrialFx.WHITE));
        } else {
            // The blast plays with its progress running from 0 to 1 over BLAST ticks.
            HeartTrialFx.blow(c, x, z, r, (since - tell) / BLAST, x * 1.7F + z, HeartTrialFx.RED);
        }
    }

    /** The shard objective: loose shards, the carriers' shards and the four pylons, lit or waiting. */
    private static void objective(TrialCanvas c, HeartTrialClient.State state, int seed, HeartProtocol.Kind kind, float a, float t,
                                  float partial, List<HeartTrialFx.Glow> glows) {
        float[] marks = state.marks();
        // Marks from TAG_SHARD up to TAG_CARRY are loose shards, indexed by their tag's offset.
        // Marks from TAG_CARRY up to TAG_PYLON name the participant carrying a shard.
        for (int i = 0; i + 2 < marks.length; i += 3) {
            int tag = (int) marks[i];
            if (tag >= HeartAbsolute.TAG_SHARD && tag < HeartAbsolute.TAG_CARRY) {
                float[] s = HeartAbsolute.shardAt(seed, kind, tag - HeartAbsolute.TAG_SHARD, marks[i + 1], marks[i + 2], a);
                HeartTrialFx.glowRing(c, s[0], s[1], HeartAbsolute.SHARD_PICK, 0.2F, 0.05F, Fx.argb(0.7F, ICE));
                c.glyph(TrialCanvas.DIAMOND, s[0], s[1], 0.8F, t * 0.05F, 0.06F, Fx.argb(0.9F, ICE));
                // A loose shard's glow floats 0.8 above the floor; a carrier's glow sits 2.4 up.
                glows.add(HeartTrialFx.glow(s[0], 0.8F, s[1], 1.5F, t * 0.03F, Fx.argb(0.7F, ICE)));
            } else if (tag >= HeartAbsolute.TAG_CARRY && tag < HeartAbsolute.TAG_PYLON) {
                float[] at = local(state, state.participant(tag - HeartAbsolute.TAG_CARRY), partial);
                // When no player stands behind the participant, local returns null and no glow is
                // added.
                if (at != null) {
                    glows.add(HeartTrialFx.glow(at[0], 2.4F, at[1], 1.2F, t * 0.05F, Fx.argb(0.8F, ICE)));
                }
            }
        }
        for (int k = 0; k < HeartAbsolute.PYLONS; k++) {
            float[] p = HeartAbsolute.pylon(seed, kind, k, a);
            // A pylon counts as lit when any mark carries its tag; a lit pylon gets a brighter
            // ring and a curtain 6 tall instead of 2.
            boolean lit = HeartProtocol.marked(marks, HeartAbsolute.TAG_PYLON + k).length > 0;
            HeartTrialFx.glowRing(c, p[0], p[1], HeartAbsolute.PYLON_REACH, 0.25F, 0.05F, Fx.argb(lit ? 0.8F : 0.45F, GOLD));
            c.sleeve(TrialCanvas.CURTAIN, p[0], p[1], 0.6F, 0.0F, lit ? 6.0F : 2.0F, Fx.argb(lit ? 0.8F : 0.35F, lit ? GOLD : ICE),
                    Fx.argb(0.0F, GOLD), 3.0F, t * 0.03F);
        }
    }

    /** Orbs that move only while time flows, the cycle's clock at the rim, and the flow rings. */
    private static void timestop(TrialCanvas c, int seed, float a, float t, List<HeartTrialFx.Glow> glows) {
        // Time flows while tsFlow is non-negative; the orbs and the clock are gold then, and ice
        // while time is stopped.
        boolean flowing = HeartAbsolute.tsFlow(a) >= 0.0F;
        for (int i = 0; i < HeartAbsolute.ORBS; i++) {
            float[] o = HeartAbsolute.orbAt(seed, i, a);
            glows.add(HeartTrialFx.glow(o[0], HeartAbsolute.ORB_Y, o[1], HeartAbsolute.ORB_R * 2.2F, t * 0.02F + i,
                    Fx.argb(0.8F, flowing ? GOLD : ICE)));
            c.disc(TrialCanvas.GLOW, o[0], o[1], HeartAbsolute.ORB_R, 0.04F, Fx.argb(0.3F, flowing ? GOLD : ICE), 0, 1.0F, 0.0F, 0.0F);
        }
        if (a >= HeartAbsolute.TS_START) {
            // q is the fraction of the current cycle: at a = TS_START + 1.5·TS_CYCLE it is 0.5,
            // and the arc, starting at -π/2, sweeps half the circle at radius 25.
            float q = ((a - HeartAbsolute.TS_START) % HeartAbsolute.TS_CYCLE) / HeartAbsolute.TS_CYCLE;
            HeartTrialFx.arc(c, 0.0F, 0.0F, 25.0F, 0.3F, -Mth.HALF_PI, q * TWO_PI, 0.05F,
                    Fx.argb(0.6F, flowing ? GOLD : ICE));
        }
        float ring = HeartAbsolute.tsRing(a);
        // NaN means no ring is out at this tick.
        if (!Float.isNaN(ring)) {
            HeartTrialFx.glowRing(c, 0.0F, 0.0F, ring, HeartAbsolute.TS_RING_HALF, 0.05F, Fx.argb(0.8F, GOLD));
        } else if (HeartAbsolute.tsRings(HeartAbsolute.tsCycle(a)) && !flowing) {
            // A ring is coming with this cycle's flow: the centre warns.
            HeartTrialFx.glowRing(c, 0.0F, 0.0F, 1.5F, 0.4F, 0.05F, HeartTrialFx.warnColour(0.5F, t));
        }
    }

    /** The pulsar beam sweeping from its orbiting source, and the two cool mint pools. */
    private static void pulsar(TrialCanvas c, int seed, float a, float t, float radius, float spin, int on,
                               List<HeartTrialFx.Glow> glows) {
        float[] src = HeartAbsolute.source(seed, a, radius);
        float angle = HeartAbsolute.pulsarAngle(seed, a, spin);
        // The beam reaches 30 blocks each way from the source along the sweep angle.
        float dx = Mth.cos(angle) * 30.0F, dz = Mth.sin(angle) * 30.0F;
        // Before the on tick the beam is a hatched warning whose colour follows a/on (with on =
        // 430, a = 215 gives 0.5); from the on tick it glows orange.
        int colour = a >= on ? Fx.argb(0.8F, HeartTrialFx.ORANGE) : HeartTrialFx.warnColour(Fx.clamp01(a / on), t);
        c.strip(a >= on ? TrialCanvas.GLOW : TrialCanvas.HATCH, src[0] - dx, src[1] - dz, src[0] + dx, src[1] + dz,
                HeartAbsolute.PULSAR_HALF, 0.05F, colour, 2.0F, HeartTrialFx.stripes(0.5F, t), 0.0F);
        glows.add(HeartTrialFx.glow(src[0], HeartAbsolute.PULSAR_TOP, src[1], 2.0F, t * 0.05F, Fx.argb(0.9F, HeartTrialFx.AMBER)));
        for (int k = 0; k < 2; k++) {
            // m[0] and m[1] place each of the two mint pools at this tick.
            float[] m = HeartAbsolute.mint(seed, a, k);
            c.disc(TrialCanvas.GLOW, m[0], m[1], HeartAbsolute.MINT_R, 0.04F, Fx.argb(0.35F, HeartTrialFx.MINT),
                    Fx.argb(0.1F, HeartTrialFx.MINT), 1.0F, 0.0F, 0.0F);
            HeartTrialFx.glowRing(c, m[0], m[1], HeartAbsolute.MINT_R, 0.25F, 0.05F, Fx.argb(0.7F, HeartTrialFx.MINT));
        }
    }

    /** Four drifting islands over the void, their rings, and the bridges while they touch. */
    private static void split(TrialCanvas c, int seed, float a, float t) {
        if (a >= HeartAbsolute.SPLIT_WARN) {
            // From SPLIT_WARN onward, the floor out to 26.5 is shaded dark, and the islands are
            // drawn over it.
            c.disc(TrialCanvas.SHADE, 0.0F, 0.0F, 26.5F, 0.02F, Fx.argb(0.9F, 0x05040C), Fx.argb(0.9F, 0x05040C), 1.0F, 0.0F, 0.0F);
        }
        for (int k = 0; k < HeartAbsolute.ISLANDS; k++) {
            float[] i = HeartAbsolute.island(seed, k, a);
            c.disc(TrialCanvas.GRID, i[0], i[1], HeartAbsolute.ISLAND_R, 0.045F, Fx.argb(0.5F, GOLD), Fx.argb(0.3F, GOLD), 3.0F,
                    0.0F, 0.0F);
            HeartTrialFx.glowRing(c, i[0], i[1], HeartAbsolute.ISLAND_R, 0.3F, 0.05F, Fx.argb(0.8F, GOLD));
            // islandRing gives NaN when island k has no ring at this tick.
            float r = HeartAbsolute.islandRing(a, k);
            if (!Float.isNaN(r)) {
                HeartTrialFx.glowRing(c, i[0], i[1], r, HeartAbsolute.ISLAND_RING_HALF, 0.06F, Fx.argb(0.8F, HeartTrialFx.HOT));
            }
            if (HeartAbsolute.touching(a)) {
                // Each island bridges to the next index, wrapping at ISLANDS, so the last island
                // links back to the first.
                float[] n = HeartAbsolute.island(seed, (k + 1) % HeartAbsolute.ISLANDS, a);
                c.strip(TrialCanvas.GLOW, i[0], i[1], n[0], n[1], 0.5F, 0.05F, Fx.argb(0.5F, GOLD), 1.0F, 0.0F, 0.0F);
            }
        }
    }

    /** The 3×3 tiles; when the round closes, every tile but the answer burns. */
    private static void matrix(TrialCanvas c, int seed, float a, float t) {
        int round = (int) (a / HeartAbsolute.MATRIX_CYCLE);
        float p = a - round * HeartAbsolute.MATRIX_CYCLE;
        int close = HeartAbsolute.matrixClose(round);
        // Element 4 of the question is compared with the tile index n, so it names the one tile
        // spared from burning.
        int answer = HeartAbsolute.question(seed, round)[4];
        // Each tile is inset 0.2 on every side, which leaves gaps between neighbouring tiles.
        float h = HeartAbsolute.TILE / 2.0F - 0.2F;
        for (int n = 0; n < 9; n++) {
            float[] m = HeartAbsolute.tileCentre(n);
            // Every tile but the answer burns from close for MATRIX_BURN ticks.
            boolean burn = n != answer && p >= close && p < close + HeartAbsolute.MATRIX_BURN;
            // charge rises by 1/40 a tick over the last 40 ticks before close: 10 ticks out its
            // raw value is 0.75, which gives a warning of 0.45.
            float charge = Fx.clamp01(1.0F - (close - p) / 40.0F);
            // Outside the window from MATRIX_SHOW to close, and outside the burn, tiles stay a dim
            // gold.
            int colour = burn ? Fx.argb(0.6F, HeartTrialFx.RED)
                    : p >= HeartAbsolute.MATRIX_SHOW && p < close ? HeartTrialFx.warnColour(charge * 0.6F, t) : Fx.argb(0.25F, GOLD);
            c.rect(burn ? TrialCanvas.GLOW : TrialCanvas.GRID, m[0] - h, m[1] - h, m[0] + h, m[1] + h, 0.04F, colour, 3.0F, 0.0F, 0.0F);
        }
    }

    /** The shrinking arena, the four arms, the late pulsar and the hold columns. */
    private static void nexus(TrialCanvas c, HeartTrialClient.State state, int seed, float a, float t, float eye,
                              List<HeartTrialFx.Strip> strips, List<HeartTrialFx.Glow> glows) {
        float arena = HeartAbsolute.arena(a);
        // Everything from the shrinking arena's radius out to 26.5 is drawn as dark void.
        c.annulus(TrialCanvas.VOID, 0.0F, 0.0F, arena, 26.5F, 0.0F, TWO_PI, 0.03F, Fx.argb(0.9F, 0x05040C),
                Fx.argb(0.95F, 0x05040C), 1.0F, 0.0F, 0.0F);
        HeartTrialFx.glowRing(c, 0.0F, 0.0F, arena, 0.4F, 0.05F, Fx.argb(0.7F, GOLD));
        if (HeartAbsolute.armsOn(a)) {
            for (int k = 0; k < 4; k++) {
                float angle = HeartAbsolute.armAngle(seed, a, k);
                int colour = k % 2 == 1 ? HeartTrialFx.VIOLET : HeartTrialFx.HOT;
                // Odd arms run at height 2 in VIOLET and even arms at 0.4 in HOT, each from the
                // centre to the arena's edge at its angle.
                strips.add(HeartTrialFx.strip(new Vector3f(0.0F, k % 2 == 1 ? 2.0F : 0.4F, 0.0F), new Vector3f(Mth.cos(angle) * arena,
                        k % 2 == 1 ? 2.0F : 0.4F, Mth.sin(angle) * arena), 1.2F, Fx.argb(0.9F, colour), Fx.argb(0.5F, colour), t * 0.1F));
            }
        }
        if (HeartAbsolute.pulsarOn(a)) {
            // The nexus reuses pulsar with its own source radius and spin, and warns until stage
            // tick 430.
            pulsar(c, seed, a, t, HeartAbsolute.NEXUS_SOURCE_R, HeartAbsolute.NEXUS_BEAM_SPIN, 430, glows);
        }
        float ring = HeartAbsolute.nexusRing(a);
        if (!Float.isNaN(ring)) {
            HeartTrialFx.glowRing(c, 0.0F, 0.0F, ring, 0.5F, 0.05F, Fx.argb(0.8F, HeartTrialFx.HOT));
        }
        // Columns appear 40 ticks before HOLD_FROM; live ones stand 6 tall and brighter, the
        // others 1.5 tall.
        if (a >= HeartAbsolute.HOLD_FROM - 40) {
            for (int k = 0; k < 4; k++) {
                float[] col = HeartAbsolute.column(k);
                boolean live = HeartAbsolute.columnLive(a, k, state.players());
                c.sleeve(TrialCanvas.CURTAIN, col[0], col[1], HeartAbsolute.COLUMN_HALF, 0.0F, live ? 6.0F : 1.5F,
                        Fx.argb(live ? 0.8F : 0.3F, GOLD), Fx.argb(0.0F, GOLD), 3.0F, t * 0.03F);
            }
            // How many columns must be held at once.
            c.glyph(TrialCanvas.digit(HeartAbsolute.columnsNeeded(state.players())), 0.0F, 0.0F, 1.5F, 0.0F, 0.06F,
                    Fx.argb(0.9F, GOLD));
        }
    }

    /** The Eye stage's eye of the End, orbiting above the arena and looking at the local player. */
    static void eyeOfEnd(HeartTrialClient.State state, float a, float t, PoseStack.Pose pose, MultiBufferSource buffers) {
        if (state.kind() != HeartProtocol.Kind.EYE || a < 0.0F || a >= HeartAbsolute.length(HeartProtocol.Kind.EYE)) {
            return;
        }
        // The eye's position is arena-local, with its height measured from the floor, and the
        // player is converted the same way below.
        float[] e = HeartAbsolute.eye(state.seed(), a);
        Vector3f centre = new Vector3f(e[0], e[1], e[2]);
        Vector3f look = new Vector3f(0.0F, -1.0F, 0.0F);
        float glare = 0.0F;
        var player = Minecraft.getInstance().player;
        if (player != null) {
            Vec3 c = state.centre();
            float px = (float) (player.getX() - c.x), py = (float) (player.getEyeY() - state.floor()), pz = (float) (player.getZ() - c.z);
            // look points from the eye to the player's eyes; with no player it stays pointing
            // straight down.
            look = new Vector3f(px, py, pz).sub(centre);
            Vec3 view = player.getViewVector(1.0F);
            // The eye glares while the player looks straight at it.
            glare = HeartAbsolute.gazing(state.seed(), a, px, py, pz, (float) view.x, (float) view.y, (float) view.z) ? 1.0F : 0.0F;
        }
        EnderFx.heartEye(buffers, pose, centre, 0.6F, HeartAbsolute.eyeOpen(a), t, look, glare);
    }

    /** The Vines stage's hedges, growing and withering with the round; phantom hedges are faint. */
    static void hedges(HeartTrialClient.State state, float a, float t, PoseStack.Pose pose, MultiBufferSource buffers) {
        if (state.kind() != HeartProtocol.Kind.VINES || a < 0.0F || a >= HeartAbsolute.length(HeartProtocol.Kind.VINES)) {
            return;
        }
        int round = HeartAbsolute.leafRound(a);
        float p = a - round * HeartAbsolute.LEAF_ROUND;
        float rise = HeartAbsolute.leafRise(p);
        // A rise of zero or less draws nothing; otherwise the hedge top is scaled by rise.
        if (rise <= 0.0F) {
            return;
        }
        HeartAbsolute.LeafMaze maze = HeartAbsolute.leafMaze(state.seed(), round);
        // Hedges use the player's full-tick position, not an interpolated one.
        float[] me = local(state, Minecraft.getInstance().player, 1.0F);
        // near is true when the player stands within 1.2 of any hedge in this maze, and then every
        // solid hedge brightens.
        boolean near = me != null && HeartAbsolute.hedgeDistance(maze, me[0], me[1]) < 1.2F;
        float top = HeartAbsolute.LEAF_TOP * rise, c = HeartAbsolute.LEAF_CELL, w = HeartAbsolute.LEAF_HALF;
        VertexConsumer vc = buffers.getBuffer(FxRenderTypes.VOID);
        // The colour value is 0.9 while leafSolid holds and 0.55 otherwise.
        float solid = HeartAbsolute.leafSolid(p) ? 0.9F : 0.55F;
        int n = HeartAbsolute.LEAF_N;
        // Wall lines sit at (i + 0.5)·cell, so running i from -n-1 to n covers every boundary from
        // -(n + 0.5) to n + 0.5 cells, the outer edges included.
        for (int i = -n - 1; i <= n; i++) {
            for (int j = -n - 1; j <= n; j++) {
                byte v = maze.vertical(i, j), h = maze.horizontal(i, j);
                if (v != HeartAbsolute.NO_WALL) {
                    float x = (i + 0.5F) * c;
                    // A vertical wall runs along z across cell j and is 2·LEAF_HALF thick around
                    // its x.
                    hedge(vc, pose, x - w, (j - 0.5F) * c, x + w, (j + 0.5F) * c, top, colour(v, solid, near));
                }
                if (h != HeartAbsolute.NO_WALL) {
                    float z = (j + 0.5F) * c;
                    hedge(vc, pose, (i - 0.5F) * c, z - w, (i + 0.5F) * c, z + w, top, colour(h, solid, near));
                }
            }
        }
    }

    private static int colour(byte wall, float solid, boolean near) {
        // Phantoms look like hedges but fainter; hedges next to the player brighten as a warning.
        return wall == HeartAbsolute.PHANTOM ? Fx.argb(0.3F, LEAF) : Fx.argb(solid, near ? 0x7FE07A : LEAF);
    }

    /** An axis-aligned hedge block from (x0, z0) to (x1, z1), from the floor up to top. */
    private static void hedge(VertexConsumer vc, PoseStack.Pose pose, float x0, float z0, float x1, float z1, float top, int argb) {
        // Four sides and a top are drawn; the bottom, at height 0, gets no face.
        HeartExtremeCharge.darkQuad(vc, pose, x0, 0.0F, z0, x1, 0.0F, z0, x1, top, z0, x0, top, z0, argb);
        HeartExtremeCharge.darkQuad(vc, pose, x1, 0.0F, z1, x0, 0.0F, z1, x0, top, z1, x1, top, z1, argb);
        HeartExtremeCharge.darkQuad(vc, pose, x0, 0.0F, z1, x0, 0.0F, z0, x0, top, z0, x0, top, z1, argb);
        HeartExtremeCharge.darkQuad(vc, pose, x1, 0.0F, z0, x1, 0.0F, z1, x1, top, z1, x1, top, z0, argb);
        HeartExtremeCharge.darkQuad(vc, pose, x0, top, z0, x1, top, z0, x1, top, z1, x0, top, z1, argb);
    }

    /** A player's arena-local (x, z) at the partial tick, or null without one. */
    private static float[] local(HeartTrialClient.State state, Player player, float partial) {
        if (player == null) {
            return null;
        }
        Vec3 centre = state.centre();
        // Interpolating from the previous tick's position by partial keeps the marker with the
        // rendered player between ticks.
        return new float[] {(float) (Mth.lerp(partial, player.xo, player.getX()) - centre.x),
                (float) (Mth.lerp(partial, player.zo, player.getZ()) - centre.z)};
    }
}
