/*
 * Queues pulse events near cores and draws each live one every frame as flat ground waves, beat
 * rings, rising rings and spiral strands, plus branching ground veins for the cores EchoVision
 * reports awake. accept and beat enqueue events, and draw prunes stale ones. Every primitive goes
 * through a Sink taking core-relative points that draw shifts to camera-relative ones, so world
 * feeds a VertexConsumer while acoustic streams the same vertices into a QUADS buffer. Every
 * primitive emits vertices in groups of four to match quad topology. Ground heights are cached per
 * core position until clear runs.
 */
package fun.zalvelio.cores.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import fun.zalvelio.cores.CoreSize;
import fun.zalvelio.cores.activation.Spikes;
import fun.zalvelio.cores.block.CoreBlockEntity;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Pulse and vein effects around cores: expanding ground waves, beat rings and rising strands for each pulse, plus
 * ground veins while a core is awake (see {@link EchoVision}). Drawn either as world geometry via {@link #world} or
 * through the acoustic shader via {@link #acoustic}.
 */
final class EchoPulseFx {

    /**
     * One event: the core position, the game tick it arrived, and whether it is a beat (two short
     * rings) or an accepted pulse (the full wave).
     */
    private record Pulse(BlockPos core, long tick, boolean beat) {
    }

    @FunctionalInterface
    private interface Sink {
        /**
         * Receives one vertex with its colour packed as ARGB; draw wraps it so primitives can work
         * relative to the core centre.
         */
        void vertex(float x, float y, float z, int argb);
    }

    /**
     * Oldest first; add caps it at 32 entries.
     */
    private static final ArrayDeque<Pulse> PULSES = new ArrayDeque<>();
    /**
     * Ground height relative to the core block centre, per core position; entries are only removed
     * by clear.
     */
    private static final Map<BlockPos, Float> GROUND = new HashMap<>();

    private static final int TEAL = 0x21B8AE, CYAN = 0x6CE9DF, MINT = 0xB3FFE0, PALE = 0xD9FFF4;
    /**
     * Blocks per tick the wave radius grows: radius = 0.8 + 1.1 * age, so it reaches 36 at about
     * age 32.
     */
    private static final float WAVE_SPEED = 1.1f;
    private static final int VEINS = 9;
    private static final int VEIN_POINTS = 40;

    private EchoPulseFx() {
    }

    /**
     * Resets all queued effects and the ground cache, so heights are recomputed from the current
     * terrain afterwards.
     */
    static void clear() {
        PULSES.clear();
        GROUND.clear();
    }

    static void accept(BlockPos core, long gameTick) {
        // The immutable copy keeps a mutable position that the caller reuses from shifting a
        // queued pulse.
        add(new Pulse(core.immutable(), gameTick, false));
    }

    static void beat(BlockPos core, long gameTick) {
        add(new Pulse(core.immutable(), gameTick, true));
    }

    private static void add(Pulse pulse) {
        // When full, the oldest pulse is dropped, so at most 32 pulses are ever drawn at once.
        if (PULSES.size() >= 32)
            PULSES.removeFirst();
        PULSES.addLast(pulse);
    }

    private static float ground(ClientLevel level, CoreBlockEntity core) {
        // Computed once per core. For example, if Spikes.groundY returns 60 for a core at y=64,
        // the cached value is 60 - 64 - 0.5 = -4.5, that is, 4.5 below the block centre.
        return GROUND.computeIfAbsent(core.getBlockPos(), pos ->
                (float) (Spikes.groundY(level, pos, core.size()) - pos.getY() - 0.5));
    }

    private static void draw(ClientLevel level, float partial, Vec3 camera, Sink sink) {
        // Game time interpolated by the frame's partial tick so motion stays smooth between ticks.
        float now = level.getGameTime() + partial;
        // Pulses older than 96 ticks, or whose core block entity is gone, are removed before
        // drawing.
        PULSES.removeIf(entry -> (level.getGameTime() - entry.tick) + partial > 96f || !(level.getBlockEntity(entry.core) instanceof CoreBlockEntity));
        for (Pulse pulse : PULSES) {
            // Checked again to bind the core, whose size and progress shape the pulse.
            if (!(level.getBlockEntity(pulse.core) instanceof CoreBlockEntity core)) {
                continue;
            }
            float age = (level.getGameTime() - pulse.tick) + partial;
            // A pulse stamped with a later tick than the current one waits until its age turns
            // non-negative.
            if (age < 0)
                continue;
            float s = core.size().fxScale;
            float lift = lift(core, partial);
            Vec3 o = Vec3.atCenterOf(pulse.core).subtract(camera);
            // Primitives below work relative to the core centre; this wrapper adds the centre's
            // offset from the camera.
            Sink at = (x, y, z, c) -> sink.vertex((float) o.x + x, (float) o.y + y, (float) o.z + z, c);
            if (pulse.beat) {
                beat(at, age, s, lift);
            } else {
                // Only the wave uses the ground height, and large cores give it a wider fade
                // range.
                wave(at, age, s, lift, ground(level, core), core.size() == CoreSize.LARGE);
            }
        }
        // Veins are drawn for every awake core; a negative progress means nothing to show yet.
        for (CoreBlockEntity core : EchoVision.awake()) {
            float p = EchoVision.progress(core, partial);
            if (p < 0)
                continue;
            Vec3 o = Vec3.atCenterOf(core.getBlockPos()).subtract(camera);
            Sink at = (x, y, z, c) -> sink.vertex((float) o.x + x, (float) o.y + y, (float) o.z + z, c);
            veins(at, core, p, now, ground(level, core), EchoVision.pulse(core.getBlockPos(), partial));
        }
    }

    private static float lift(CoreBlockEntity core, float partial) {
        // Height of the beat and rising rings: the sculk envelope of the awake progress, times 1.5
        // for large cores.
        return SculkMotion.envelope(EchoVision.progress(core, partial)) * (core.size() == CoreSize.LARGE ? 1.5f : 1f);
    }

    private static void beat(Sink at, float age, float s, float lift) {
        // A beat lasts 24 ticks, and k fades from 1 to 0 over that span. At age 12, k is 0.5, so
        // the outer ring has alpha 0.35.
        if (age >= 24)
            return;
        float k = 1f - age / 24f;
        ring(at, 48, (0.8f + 4.5f * Fx.easeOut(age / 24f)) * s, 0.1f * s, lift, Fx.argb(0.7f * k, CYAN));
        // The inner ring grows slowly and climbs 0.18 * s per tick of age.
        ring(at, 32, (0.6f + 0.08f * age) * s, 0.06f * s, lift + age * 0.18f * s, Fx.argb(0.5f * k, MINT));
    }

    private static void wave(Sink at, float age, float s, float lift, float ground, boolean large) {
        float life = Fx.in(age, 0, 2) * Fx.out(age, 32, 64);
        // At age 20, for example, the radius is 0.8 + 22 = 22.8 blocks.
        float radius = 0.8f + age * WAVE_SPEED;
        float range = large ? 36f : 28f;
        // The edge fade depends on radius rather than age, so the wave dims as it nears its range
        // (28 blocks, or 36 for large cores) whatever the timing.
        float edge = life * Fx.out(radius, range * 0.75f, range * 0.25f);

        ring(at, 96, radius, 0.35f + 0.012f * radius, ground + 0.12f, Fx.argb(edge * 0.95f, PALE));
        ring(at, 96, radius * 0.93f, 0.9f, ground + 0.08f, Fx.argb(edge * 0.30f, TEAL));
        // Five bands at 12, 27, 42, 57 and 72 degrees trace a flattened dome. Each band is a ring
        // of radius r*cos(lat) raised by 0.55*r*sin(lat), and its alpha drops by 0.17 per band, so
        // band 4 keeps 0.32 of the edge.
        for (int band = 0; band < 5; band++) {
            float lat = (12 + band * 15) * Mth.DEG_TO_RAD;
            float k = edge * (1f - band * 0.17f);
            ring(at, 72, radius * Mth.cos(lat), 0.08f + 0.006f * radius, ground + radius * Mth.sin(lat) * 0.55f,
                    Fx.argb(k * 0.55f, band == 0 ? CYAN : TEAL));
        }
        // Four rising rings start 5 ticks apart and each lives for 40 ticks of q. For ring 2 at
        // age 30, q = 0.5, giving radius 1.8*s at height lift + 7*s.
        for (int i = 0; i < 4; i++) {
            float q = (age - i * 5) / 40f;
            if (q < 0 || q >= 1)
                continue;
            ring(at, 40, (0.7f + 2.2f * q) * s, 0.1f * s, lift + q * 14f * s, Fx.argb((1f - q) * life * 0.8f, i % 2 == 0 ? MINT : CYAN));
        }

        float beam = Fx.in(age, 0, 4) * Fx.out(age, 30, 40);
        // Once the beam fade reaches zero, the strands are skipped.
        if (beam <= 0)
            return;
        float height = 30f * s * Fx.in(age, 0, 10);
        // Five spirals, each 28 segments long, climb from lift to the height. Their radius widens
        // from 0.15*s to 1.55*s as they twist 7 radians and drift with age. Strand 0 is wider and
        // paler.
        for (int strand = 0; strand < 5; strand++) {
            // Each strand's first segment starts on the axis at (0, lift, 0); later segments join
            // the previous point.
            float px = 0, py = lift, pz = 0;
            for (int step = 1; step <= 28; step++) {
                float u = step / 28f;
                float turn = age * 0.08f + strand * Mth.TWO_PI / 5 + u * 7f;
                float r = (0.15f + 1.4f * u) * s;
                float x = Mth.cos(turn) * r;
                float y = lift + u * height;
                float z = Mth.sin(turn) * r;
                quad(at, px, py, pz, x, y, z, (strand == 0 ? 0.16f : 0.07f) * s,
                        Fx.argb(beam * (1f - u) * 0.85f, strand == 0 ? PALE : CYAN));
                px = x;
                py = y;
                pz = z;
            }
        }
    }

    private static void veins(Sink at, CoreBlockEntity core, float p, float now, float ground, float beat) {
        float s = core.size().fxScale;
        // The fade over awake progress; at zero grow, the core draws no veins.
        float grow = Fx.in(p, 0.04f, 0.50f) * Fx.out(p, 0.86f, 0.12f);
        if (grow <= 0)
            return;
        // Seeded from the core position, so every frame replays the same vein layout. Adding or
        // reordering random draws changes that layout.
        RandomSource r = RandomSource.create(core.getBlockPos().asLong() ^ 0x5c01cL);
        float y = ground + 0.06f;
        int n = VEIN_POINTS;
        // Sized n+1 for points 0..n and reused by every vein.
        float[] xs = new float[n + 1];
        float[] zs = new float[n + 1];
        for (int vein = 0; vein < VEINS; vein++) {
            // Veins are spread 40 degrees apart, each jittered by up to 0.5 radians.
            float turn = vein * Mth.TWO_PI / VEINS + r.nextFloat() * 0.5f;
            // The length is 8 to 14 blocks times scale, multiplied by grow, so veins extend as the
            // core wakes.
            float length = (8f + 6f * r.nextFloat()) * s * grow;
            float a1 = (r.nextFloat() - 0.5f) * 0.7f, f1 = 4f + r.nextFloat() * 3f, p1 = r.nextFloat() * Mth.TWO_PI;
            float a2 = (r.nextFloat() - 0.5f) * 0.35f, f2 = 9f + r.nextFloat() * 4f, p2 = r.nextFloat() * Mth.TWO_PI;
            float x = Mth.cos(turn) * 1.2f * s;
            float z = Mth.sin(turn) * 1.2f * s;
            float step = length / n;
            xs[0] = x;
            zs[0] = z;
            for (int k = 1; k <= n; k++) {
                float u = (float) k / n;
                // Two sine terms of different frequency make each vein wander around its base
                // direction.
                float heading = turn + a1 * Mth.sin(u * f1 + p1) + a2 * Mth.sin(u * f2 + p2);
                x += Mth.cos(heading) * step;
                z += Mth.sin(heading) * step;
                xs[k] = x;
                zs[k] = z;
            }
            // The main vein tapers from 0.21*s to 0.05*s and carries the travelling beat
            // highlight.
            ribbon(at, xs, zs, n, y, 0.21f * s, 0.05f * s, grow, beat, 1.4f);

            int from = n / 2;
            // The branch leaves at the midpoint (point 20), angled 0.8 radians to either side of
            // the vein's local direction.
            float side = (float) Math.atan2(zs[from + 1] - zs[from], xs[from + 1] - xs[from]) + (r.nextBoolean() ? 0.8f : -0.8f);
            int m = n / 2;
            float[] bx = new float[m + 1];
            float[] bz = new float[m + 1];
            float bend = (r.nextFloat() - 0.5f) * 0.8f;
            // The branch spans 30% of the vein length over m = 20 steps, curving by up to 0.4
            // radians in total.
            float bl = length * 0.30f / m;
            bx[0] = xs[from];
            bz[0] = zs[from];
            for (int k = 1; k <= m; k++) {
                float heading = side + bend * k / m;
                bx[k] = bx[k - 1] + Mth.cos(heading) * bl;
                bz[k] = bz[k - 1] + Mth.sin(heading) * bl;
            }
            // Raised 0.002 so it does not share a plane with the main vein. A beat of -1 turns off
            // the highlight.
            ribbon(at, bx, bz, m, y + 0.002f, 0.11f * s, 0f, grow * 0.8f, -1f, 0.8f);
        }
    }

    /**
     * Each pair of consecutive points emits two quads: centreline to the +normal edge, and the
     * -normal edge back to the centreline. Edge vertices keep the colour but have alpha 0, so the
     * ribbon fades toward its sides.
     */
    private static void ribbon(Sink at, float[] xs, float[] zs, int n, float y, float w0, float w1, float grow, float beat, float bright) {
        float px = 0, pz = 0, pw = 0, pnx = 0, pnz = 0;
        int pc = 0;
        for (int k = 0; k <= n; k++) {
            float u = (float) k / n;
            // Central difference for the direction, clamped to one-sided differences at the ends.
            float dx = xs[Math.min(n, k + 1)] - xs[Math.max(0, k - 1)];
            float dz = zs[Math.min(n, k + 1)] - zs[Math.max(0, k - 1)];
            // The tiny addend avoids dividing by zero when neighbouring points coincide.
            float len = Mth.sqrt(dx * dx + dz * dz) + 1e-5f;
            float nx = -dz / len, nz = dx / len;
            // The last point is narrowed to 30% of its width to form a tip.
            float w = Mth.lerp(u, w0, w1) * (k == n ? 0.3f : 1f);
            // A bump 0.4 wide in u, centred at 1 - beat. For beat 0.25 it peaks at u = 0.75 and is
            // zero beyond 0.55 and 0.95. As beat rises from 0 to 1, the bump travels from tip to
            // root.
            float pulse = beat < 0 ? 0 : Math.max(0, 1f - Math.abs(u - (1f - beat)) * 5f);
            float a = grow * bright * (0.35f + 0.25f * (1f - u) + 0.45f * pulse) * Fx.out(u, 0.85f, 0.15f);
            int c = Fx.lerpArgb(Fx.clamp01(pulse * 1.4f), Fx.argb(a, TEAL), Fx.argb(a, PALE));
            float x = xs[k], z = zs[k];
            if (k > 0) {
                int tc = pc & 0xFFFFFF;
                int tn = c & 0xFFFFFF;
                at.vertex(px, y, pz, pc);
                at.vertex(x, y, z, c);
                at.vertex(x + nx * w, y, z + nz * w, tn);
                at.vertex(px + pnx * pw, y, pz + pnz * pw, tc);
                at.vertex(px - pnx * pw, y, pz - pnz * pw, tc);
                at.vertex(x - nx * w, y, z - nz * w, tn);
                at.vertex(x, y, z, c);
                at.vertex(px, y, pz, pc);
            }
            px = x;
            pz = z;
            pw = w;
            pnx = nx;
            pnz = nz;
            pc = c;
        }
    }

    /**
     * An annulus whose full colour sits on the radius and fades to transparent at width inside and
     * 0.6*width outside. For radius 5 and width 1, that spans 4 to 5.6. It is skipped when alpha
     * is 0 or the radius is not positive.
     */
    private static void ring(Sink at, int segments, float radius, float width, float y, int argb) {
        if ((argb >>> 24) == 0 || radius <= 0)
            return;
        int clear = argb & 0xFFFFFF;
        // Clamped so a wide ring near the centre does not invert.
        float rIn = Math.max(0, radius - width);
        float rOut = radius + width * 0.6f;
        for (int i = 0; i < segments; i++) {
            float a0 = Mth.TWO_PI * i / segments;
            float a1 = Mth.TWO_PI * (i + 1) / segments;
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0), c1 = Mth.cos(a1), s1 = Mth.sin(a1);
            at.vertex(c0 * rIn, y, s0 * rIn, clear);
            at.vertex(c0 * radius, y, s0 * radius, argb);
            at.vertex(c1 * radius, y, s1 * radius, argb);
            at.vertex(c1 * rIn, y, s1 * rIn, clear);
            at.vertex(c0 * radius, y, s0 * radius, argb);
            at.vertex(c0 * rOut, y, s0 * rOut, clear);
            at.vertex(c1 * rOut, y, s1 * rOut, clear);
            at.vertex(c1 * radius, y, s1 * radius, argb);
        }
    }

    /**
     * Two crossed strips, one spread along x and one along z, so a segment keeps visible width
     * from any horizontal direction.
     */
    private static void quad(Sink at, float x0, float y0, float z0, float x1, float y1, float z1, float w, int argb) {
        at.vertex(x0 - w, y0, z0, argb);
        at.vertex(x0 + w, y0, z0, argb);
        at.vertex(x1 + w, y1, z1, argb);
        at.vertex(x1 - w, y1, z1, argb);
        at.vertex(x0, y0, z0 - w, argb);
        at.vertex(x0, y0, z0 + w, argb);
        at.vertex(x1, y1, z1 + w, argb);
        at.vertex(x1, y1, z1 - w, argb);
    }

    static void world(ClientLevel level, float partial, Vec3 camera, PoseStack pose, VertexConsumer vc) {
        draw(level, partial, camera, (x, y, z, c) -> Fx.col(vc, pose.last(), x, y, z, c));
    }

    /**
     * Draws pulses and veins through the given shader as a quad stream, with its EchoEmission uniform raised while
     * drawing and reset afterwards.
     */
    static void acoustic(ClientLevel level, float partial, Vec3 camera, ShaderInstance shader) {
        // Skips the buffer setup entirely when no pulse is queued and no core is awake.
        if (PULSES.isEmpty() && EchoVision.awake().isEmpty()) {
            return;
        }
        shader.safeGetUniform("EchoEmission").set(1f);
        try {
            BufferBuilder b = Tesselator.getInstance()
                    .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            draw(level, partial, camera, (x, y, z, c) -> b.addVertex(x, y, z).setUv(0, 0).setColor(c));
            // build can return null when no vertex was added, for example when every pulse was
            // pruned.
            MeshData mesh = b.build();
            if (mesh != null) {
                BufferUploader.drawWithShader(mesh);
            }
        } finally {
            // In finally, so the uniform is reset even if drawing throws.
            shader.safeGetUniform("EchoEmission").set(0f);
        }
    }
}
