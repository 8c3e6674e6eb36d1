/*
 * Turns the local player's echo trial state, read through HeartTrialClient, into client effects
 * over an 880-tick echo window. darkness fades in over the window's first 20 ticks and out over
 * its last 20. ping forwards terrain pulses to EchoTerrain, either from the strike origin or
 * mirrored across the centre. acoustic splits the window into eight 110-tick cycles and builds one
 * quad batch each frame, holding the arena tiles, the strike fronts, the arena waves and the
 * strike marker. All vertices sit relative to the camera, and the EchoEmission uniform is set to 1
 * only while that batch is built and drawn.
 */
package fun.zalvelio.cores.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import fun.zalvelio.cores.HeartProtocol;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Client-side effects of the echo trial: darkness, terrain pings and the glowing arena floor. */
final class HeartEcho {
    private HeartEcho() {}

    /** The echo trial state around the local player, or null without a live, non-spectating player. */
    static HeartTrialClient.State state() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || mc.player.isSpectator()) return null;
        return HeartTrialClient.echoState(mc.player.position());
    }

    static float age(HeartTrialClient.State state, float partialTick) {
        // Reads the level directly, so callers first get a non-null state from state(), which
        // already checked that the level exists. The result is the age in ticks, including the
        // partial tick.
        return state.active(Minecraft.getInstance().level.getGameTime(), partialTick);
    }

    /** Fades in over the first 20 ticks of the echo and out over its last 20. */
    static float darkness(float partialTick) {
        HeartTrialClient.State state = state();
        if (state == null) return 0;
        float age = age(state, partialTick);
        float length = 880F;
        // Age 10 gives .5 × 1 = .5, age 440 gives 1, and age 870 gives 1 × (10/20) = .5.
        return Fx.clamp01(age / 20F) * Fx.clamp01((length - age) / 20F);
    }

    static boolean active() {
        return state() != null;
    }

    static void ping(ClientLevel level, HeartTrialClient.State state, int age, boolean mirror) {
        Vec3 c = state.centre();
        float[] origin = HeartProtocol.echoOrigin(state.seed(), age);
        float span = HeartProtocol.echoSpan(state.seed(), age);
        // Prepares the terrain within 32 of the trial position before either pulse.
        EchoTerrain.prepare(level, state.pos(), 32);
        if (!mirror) {
            EchoTerrain.pulse(level, state.pos(),
                    c.add(origin[0], 1D, origin[1]), span + 6F);
            return;
        }
        // Origin (3, 4) gives distance 5, so the mirror pulse lands 25 out on the opposite side at
        // (−15, −20) from the centre.
        float distance = Mth.sqrt(origin[0] * origin[0] + origin[1] * origin[1]);
        if (distance < 1F) return; // A wave from the centre has no mirror to show.
        EchoTerrain.pulse(level, state.pos(),
                c.add(-origin[0] / distance * 25F, 1D, -origin[1] / distance * 25F), span);
    }

    /** Draws the lit floor tiles, the wave fronts and the strike marker for the current echo cycle. */
    static void acoustic(ClientLevel level, float partialTick, Vec3 camera, ShaderInstance shader) {
        HeartTrialClient.State state = state();
        if (state == null) return;
        float age = age(state, partialTick);
        // Ages outside the 880-tick window draw nothing.
        if (age < 0F || age >= 880F) return;

        int seed = state.seed();
        // Age 250 falls in cycle 2 and is 30 ticks into that cycle.
        int index = (int) age / 110;
        float inPulse = age % 110F;
        float time = level.getGameTime() + partialTick;
        Vec3 centre = state.centre();
        // Offsets are kept in doubles relative to the camera and only cast to float per vertex.
        // The extra .06 lifts the floor layer above the ground.
        double x0 = centre.x - camera.x, y0 = centre.y + .06D - camera.y, z0 = centre.z - camera.z;

        shader.safeGetUniform("EchoEmission").set(1F);
        // The finally block resets EchoEmission to 0 even if building or drawing throws.
        try {
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.POSITION_TEX_COLOR);
            float half = 1.38F;
            for (int tx = -10; tx <= 10; tx++)
                for (int tz = -10; tz <= 10; tz++) {
                    if (!HeartProtocol.tileInArena(tx, tz)) continue;
                    float x = tx * HeartProtocol.TILE, z = tz * HeartProtocol.TILE;
                    float outward = HeartProtocol.echoReached(seed, index, x, z);
                    // A second front sweeps back inside each 100-tick part of the cycle. A tile
                    // reached outward at tick 30 is reached inward at tick 70, and it flashes at
                    // both.
                    float inward = 100F - outward;
                    float flash = Math.max(afterglow(inPulse - outward), afterglow(inPulse - inward));
                    boolean peak = HeartProtocol.echoPattern(seed, index, tx, tz);
                    // A peak tile burns from 24 ticks after the outward front reaches it until
                    // tick 100 of the cycle.
                    boolean burning = peak && inPulse >= outward + 24F && inPulse < 100F;
                    int colour;
                    float brightness;
                    if (burning) { // Its peak cell is seared: the one detail that outlives the flash.
                        colour = 0xFF3048;
                        brightness = .18F + .82F * flash + .06F * Mth.sin(time * .9F + tx + tz);
                    } else if (flash > 0F && peak && inPulse < 100F) {
                        colour = 0xFFB040;
                        brightness = .90F * flash;
                    } else if (flash > 0F) {
                        colour = 0x29DFEB;
                        brightness = .35F * flash;
                    } else continue;
                    quad(buffer, x0, y0, z0, x - half, z - half, x + half, z + half,
                            Fx.argb(Fx.clamp01(brightness * .55F), colour));
                    float border = .18F;
                    quad(buffer, x0, y0 + .01D, z0, x - half, z - half, x + half, z - half + border,
                            Fx.argb(Fx.clamp01(brightness), colour));
                    quad(buffer, x0, y0 + .01D, z0, x - half, z + half - border, x + half, z + half,
                            Fx.argb(Fx.clamp01(brightness), colour));
                    quad(buffer, x0, y0 + .01D, z0, x - half, z - half, x - half + border, z + half,
                            Fx.argb(Fx.clamp01(brightness), colour));
                    quad(buffer, x0, y0 + .01D, z0, x + half - border, z - half, x + half, z + half,
                            Fx.argb(Fx.clamp01(brightness), colour));
                }
            float[] strike = HeartProtocol.echoOrigin(seed, index);
            for (boolean mirror : new boolean[]{false, true}) {
                float radius = HeartProtocol.echoFront(seed, index, inPulse, mirror);
                // A front that is NaN or narrower than .3 is skipped. The mirror front draws
                // thinner and paler than the direct one.
                if (Float.isNaN(radius) || radius < .3F) continue;
                ring(buffer, x0, y0 + .02D, z0, strike[0], strike[1], radius,
                        mirror ? .35F : .7F, Fx.argb(mirror ? .5F : .95F, mirror ? 0xB9C8FF : 0x29DFEB));
            }

            for (HeartProtocol.Wave wave : HeartProtocol.echoWaves(seed)) {
                float radius = wave.radius(age);
                if (Float.isNaN(radius) || radius < .5F) continue;
                // An inward wave of radius 10 trails at 10.85, 11.7 and 12.55, while an outward
                // one trails at 9.15, 8.3 and 7.45. The widths are .16, .10 and .08, and tails at
                // .4 or less are dropped.
                float front = wave.inward() ? 1F : -1F; // The trailing rings sit behind the direction of travel.
                ring(buffer, x0, y0 + .03D, z0, 0, 0, radius, .55F,
                        Fx.argb(.35F, 0x29DFEB));
                ring(buffer, x0, y0 + .045D, z0, 0, 0, radius, .20F,
                        Fx.argb(1F, 0xF4FFFF));
                wavy(buffer, x0, y0 + .04D, z0, radius, .38F, .07F, time,
                        Fx.argb(.9F, 0x9CFFF4));
                for (int i = 1; i <= 3; i++) {
                    float tail = radius + front * i * .85F;
                    if (tail > .4F) ring(buffer, x0, y0 + .03D, z0, 0, 0, tail,
                            .12F / i + .04F, Fx.argb(.6F / i, 0x29DFEB));
                }
            }
            // The strike marker is drawn only when the origin is off the centre, and its radius
            // pulses between 1.1 and 1.7.
            if (strike[0] != 0F || strike[1] != 0F)
                ring(buffer, x0, y0 + .02D, z0, strike[0], strike[1],
                        1.4F + .3F * Mth.sin(time * .5F), .3F, Fx.argb(.9F, 0x29DFEB));

            MeshData mesh = buffer.build();
            // build() yields null when no vertices were added, so the draw is skipped on an empty
            // frame.
            if (mesh != null) BufferUploader.drawWithShader(mesh);
        } finally {
            shader.safeGetUniform("EchoEmission").set(0F);
        }
    }

    /** Negative values are the front still coming: a short lead-in before the 22-tick fade. */
    private static float afterglow(float sinceFront) {
        // Values below −2 give 0, −1 gives .5 and 0 gives 1. After the front, 11 gives .5, and the
        // glow is gone by 22.
        return sinceFront < -2F ? 0F : sinceFront < 0F ? 1F + sinceFront / 2F
                : Fx.clamp01(1F - sinceFront / 22F);
    }

    /** A flat quad at height y0 over the given x/z rectangle. */
    private static void quad(BufferBuilder buffer, double x0, double y0, double z0, float ax, float az,
                             float bx, float bz, int argb) {
        // The corners go ax/az, ax/bz, bx/bz, bx/az around the rectangle. The UVs are fixed at
        // zero.
        buffer.addVertex((float) (x0 + ax), (float) y0, (float) (z0 + az))
                .setUv(0F, 0F).setColor(argb);
        buffer.addVertex((float) (x0 + ax), (float) y0, (float) (z0 + bz))
                .setUv(0F, 0F).setColor(argb);
        buffer.addVertex((float) (x0 + bx), (float) y0, (float) (z0 + bz))
                .setUv(0F, 0F).setColor(argb);
        buffer.addVertex((float) (x0 + bx), (float) y0, (float) (z0 + az))
                .setUv(0F, 0F).setColor(argb);
    }

    /** A ring around the centre whose radius ripples 24 times around; segments past the dome edge are skipped. */
    private static void wavy(BufferBuilder buffer, double x0, double y0, double z0, float radius, float amp,
                             float width, float time, int argb) {
        int seg = 192;
        float stop = 25.8F;
        for (int i = 0; i < seg; i++) {
            float a0 = i * Mth.TWO_PI / seg, a1 = (i + 1) * Mth.TWO_PI / seg;
            float r0 = radius + amp * Mth.sin(a0 * 24F + time * .5F);
            float r1 = radius + amp * Mth.sin(a1 * 24F + time * .5F);
            // Only the segment's starting radius is tested against 25.8. Radius 25 with amp .38
            // peaks at 25.38 and is kept, while radius 25.6 would peak at 25.98 and those segments
            // are dropped.
            if (r0 > stop) continue;
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0);
            float c1 = Mth.cos(a1), s1 = Mth.sin(a1);
            buffer.addVertex((float) (x0 + c0 * (r0 - width)), (float) y0, (float) (z0 + s0 * (r0 - width)))
                    .setUv(0F, 0F).setColor(argb);
            buffer.addVertex((float) (x0 + c0 * (r0 + width)), (float) y0, (float) (z0 + s0 * (r0 + width)))
                    .setUv(0F, 0F).setColor(argb);
            buffer.addVertex((float) (x0 + c1 * (r1 + width)), (float) y0, (float) (z0 + s1 * (r1 + width)))
                    .setUv(0F, 0F).setColor(argb);
            buffer.addVertex((float) (x0 + c1 * (r1 - width)), (float) y0, (float) (z0 + s1 * (r1 - width)))
                    .setUv(0F, 0F).setColor(argb);
        }
    }

    private static void ring(BufferBuilder buffer, double x0, double y0, double z0, float cx, float cz,
                             float radius, float width, int argb) {
        int seg = 96;
        float stop = 25.8F; // Segments beyond the dome edge are skipped.
        for (int i = 0; i < seg; i++) {
            float a0 = i * Mth.TWO_PI / seg, a1 = (i + 1) * Mth.TWO_PI / seg;
            float px = cx + Mth.cos(a0) * radius, pz = cz + Mth.sin(a0) * radius;
            // The clip test measures from the arena centre, not from cx/cz, so rings around an
            // off-centre strike are also cut at the dome edge.
            if (px * px + pz * pz > stop * stop) continue;
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0);
            float c1 = Mth.cos(a1), s1 = Mth.sin(a1);
            buffer.addVertex((float) (x0 + cx + c0 * (radius - width)), (float) y0, (float) (z0 + cz + s0 * (radius - width))).setUv(0, 0).setColor(argb);
            buffer.addVertex((float) (x0 + cx + c0 * (radius + width)), (float) y0, (float) (z0 + cz + s0 * (radius + width))).setUv(0, 0).setColor(argb);
            buffer.addVertex((float) (x0 + cx + c1 * (radius + width)), (float) y0, (float) (z0 + cz + s1 * (radius + width))).setUv(0, 0).setColor(argb);
            buffer.addVertex((float) (x0 + cx + c1 * (radius - width)), (float) y0, (float) (z0 + cz + s1 * (radius - width))).setUv(0, 0).setColor(argb);
        }
    }
}
