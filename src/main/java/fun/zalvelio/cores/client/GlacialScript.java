/*
 * Plays the glacial activation on the client, one call per tick, driven by a progress value t.
 * Each call fires sound cues, then runs phases by time: a snow vortex that spirals in and speeds
 * up until t reaches 0.54, ice bursts as each spike's emerge time passes, a single impact burst at
 * 0.55, snowfall that fades out by 0.95, and sink particles from 0.86. Progress counters and a
 * flag on the Running object (emerged, sunk, burst) keep per-spike and one-shot effects from
 * repeating on later ticks.
 */
package fun.zalvelio.cores.client;

import fun.zalvelio.cores.CoreRegistry;
import fun.zalvelio.cores.activation.Spikes;
import fun.zalvelio.cores.block.CoreBlock;
import fun.zalvelio.cores.particle.MoteParticleOptions;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side particle and sound script for the glacial activation.
 *
 * @see ActivationEffects the shared runner and cue scheduler
 */
final class GlacialScript {

    /**
     * Colour palettes; each particle picks one entry by random index, so the spread of shades is
     * uniform.
     */
    static final int[] SNOW  = {0xFFFFFF, 0xF2FDFF, 0xDDF6FF, 0xBFEAFF};
    static final int[] SPARK = {0x8EEBFF, 0xDDFBFF, 0xFFFFFF};

    /**
     * Passed to ActivationEffects.cues on every tick. Five cues share 0.55 so their sounds line up
     * with the impact burst, which checks the same threshold.
     */
    private static final List<ActivationEffects.Cue> CUES = List.of(
            new ActivationEffects.Cue(0.00f, CoreRegistry.SOUND_FROST_AWAKEN),
            new ActivationEffects.Cue(0.08f, CoreRegistry.SOUND_FROST_CREAK),
            new ActivationEffects.Cue(0.25f, CoreRegistry.SOUND_FROST_CHIME),
            new ActivationEffects.Cue(0.46f, CoreRegistry.SOUND_FROST_INHALE),
            new ActivationEffects.Cue(0.48f, CoreRegistry.SOUND_INHALE),
            new ActivationEffects.Cue(0.55f, CoreRegistry.SOUND_FROST_IMPACT, 0.85f, 1.0f),
            new ActivationEffects.Cue(0.55f, CoreRegistry.SOUND_FROST_SHATTER),
            new ActivationEffects.Cue(0.55f, CoreRegistry.SOUND_FROST_BREAK),
            new ActivationEffects.Cue(0.55f, CoreRegistry.SOUND_FROST_GUST),
            new ActivationEffects.Cue(0.55f, CoreRegistry.SOUND_THUNDER),
            new ActivationEffects.Cue(0.565f, CoreRegistry.SOUND_BOOM),
            new ActivationEffects.Cue(0.86f, CoreRegistry.SOUND_FROST_SINK),
            new ActivationEffects.Cue(0.91f, CoreRegistry.SOUND_SETTLE));

    private GlacialScript() {}

    /**
     * Reads the spike list from run and advances its counters, so run must keep its state from one
     * call to the next.
     */
    static void tick(Minecraft mc, ClientLevel level, ActivationEffects.Running run, float t) {
        var c = Vec3.atCenterOf(run.pos);
        RandomSource rng = level.random;
        float s = run.scale();
        double g = run.groundY;

        ActivationEffects.cues(level, run, t, CUES);

        var ice = new BlockParticleOption(ParticleTypes.BLOCK, Blocks.PACKED_ICE.defaultBlockState());
        var blueIce = new BlockParticleOption(ParticleTypes.BLOCK, Blocks.BLUE_ICE.defaultBlockState());

        if (t >= 0.04f && t < 0.54f) {
            // Maps t from 0.04 to 0.54 onto a ramp from 0 to 1. For example, t=0.29 gives
            // ramp=0.5.
            float ramp = (t - 0.04f) / 0.5f;
            // Grows with the square of the ramp. With s=1, ramp 0.5 gives 2+2=4 climbers per tick,
            // and ramp near 1 gives up to 12.
            int climbers = 2 + (int) (ramp * ramp * 10.0f * s);
            for (int i = 0; i < climbers; i++) {
                double ang = rng.nextDouble() * (float) (Math.PI * 2);
                double rad = (3.5D + rng.nextDouble() * 3.0D) * s;
                // Spawn height falls anywhere from ground level to 2*s above the centre.
                double y = g + rng.nextDouble() * (c.y + 2.0D * s - g);
                int life = 45 + rng.nextInt(30);
                // Upward speed is (c.y - y)/life, so a mote reaches centre height just as its life
                // ends. The whirl arguments get stronger as ramp rises.
                level.addParticle(MoteParticleOptions.whirling(SNOW[rng.nextInt(SNOW.length)], 1.3f + rng.nextFloat(), life, false,
                                -(0.05f + 0.11f * ramp), (float) (rad / life) * (0.6f + 0.8f * ramp), c.x, c.z),
                        c.x + Math.cos(ang) * rad, y, c.z + Math.sin(ang) * rad, 0, (c.y - y) / life, 0);
            }
            // The chance is 0.4+ramp, so from ramp 0.6 onward a snowflake spawns on every tick.
            // Its velocity (-sin, cos) is tangential, which makes the flakes swirl around the
            // centre.
            if (rng.nextFloat() < 0.4f + ramp) {
                double ang = rng.nextDouble() * (float) (Math.PI * 2);
                double rad = (2.0D + rng.nextDouble() * 4.0D) * s;
                level.addParticle(ParticleTypes.SNOWFLAKE,
                        c.x + Math.cos(ang) * rad, c.y + (rng.nextDouble() - 0.3D) * 3.0D * s, c.z + Math.sin(ang) * rad,
                        -Math.sin(ang) * 0.2D, -0.02D, Math.cos(ang) * 0.2D);
            }
            // Sparks appear only in the last 40% of the charge-up, on about one tick in three.
            if (ramp > 0.6f && rng.nextInt(3) == 0) {
                var dir = CoreBlock.randomDirection(rng);
                double rad = 0.75D * s;
                level.addParticle(MoteParticleOptions.flying(SPARK[rng.nextInt(SPARK.length)], 1.0f, 12, true, 0f),
                        c.x + dir.x * rad, c.y + dir.y * rad, c.z + dir.z * rad, dir.x * 0.03D, dir.y * 0.03D, dir.z * 0.03D);
            }
        }

        // Handles every spike that came due since the last tick. It stops at the first spike not
        // yet due, so spikes must be listed in emerge order or a later one will wait for the one
        // before it.
        while (run.emerged < run.spikes.size() && t >= run.spikes.get(run.emerged).emerge()) {
            Spikes.Spike spike = run.spikes.get(run.emerged++);
            double sx = c.x + Math.cos(spike.angle()) * spike.radius();
            double sz = c.z + Math.sin(spike.angle()) * spike.radius();
            // Outer spikes throw 6 ice chips and inner spikes throw 10, spread over four times the
            // spike's half-width.
            for (int i = 0; i < (spike.outer() ? 6 : 10); i++) {
                level.addParticle(rng.nextBoolean() ? ice : blueIce,
                        sx + (rng.nextDouble() - 0.5D) * spike.half() * 4.0D, g + 0.1D,
                        sz + (rng.nextDouble() - 0.5D) * spike.half() * 4.0D,
                        0, 0.2D + rng.nextDouble() * 0.3D, 0);
            }
            // Only inner spikes play the grow sound, which limits how many sounds overlap.
            if (!spike.outer()) {
                level.playLocalSound(sx, g, sz, CoreRegistry.SOUND_FROST_GROW.get(), SoundSource.BLOCKS,
                        0.8f, 0.85f + rng.nextFloat() * 0.3f, false);
            }
        }

        // Runs once, because burst is set before any particles are spawned.
        if (!run.burst && t >= 0.55f) {
            run.burst = true;
            level.addParticle(ParticleTypes.FLASH, c.x, c.y, c.z, 0, 0, 0);
            // Particle counts scale with s. At s=1 there are 90 chips, 120 snow motes and 40
            // sparks; at s=0.5 there are 45, 60 and 20.
            for (int i = 0, n = (int) (90 * s); i < n; i++) {
                var dir = CoreBlock.randomDirection(rng);
                double sp = (0.4D + 0.5D * rng.nextDouble()) * s;
                level.addParticle(rng.nextInt(3) == 0 ? blueIce : ice,
                        c.x + dir.x * 0.6D * s, c.y + dir.y * 0.6D * s, c.z + dir.z * 0.6D * s,
                        dir.x * sp, dir.y * sp + 0.2D, dir.z * sp);
            }
            for (int i = 0, n = (int) (120 * s); i < n; i++) {
                double ang = rng.nextDouble() * (float) (Math.PI * 2);
                double sp = (0.5D + 0.6D * rng.nextDouble()) * s;
                level.addParticle(MoteParticleOptions.flying(SNOW[rng.nextInt(SNOW.length)], 1.6f + rng.nextFloat(), 30 + rng.nextInt(25), false, 0.01f),
                        c.x, g + 0.3D, c.z, Math.cos(ang) * sp, 0.04D + 0.12D * rng.nextDouble(), Math.sin(ang) * sp);
            }
            for (int i = 0, n = (int) (40 * s); i < n; i++) {
                level.addParticle(MoteParticleOptions.flying(SPARK[rng.nextInt(SPARK.length)], 1.4f, 40 + rng.nextInt(30), true, 0.012f),
                        c.x, c.y, c.z, (rng.nextDouble() - 0.5D) * 0.3D, 0.6D + rng.nextDouble() * 0.8D, (rng.nextDouble() - 0.5D) * 0.3D);
            }
            ActivationEffects.announce(mc, run.color.light);
        }

        // Drifting snowfall after the impact
        if (t > 0.55f && t < 0.95f) {
            // fade goes from 1 at t=0.55 down to 0 at 0.95. For example, t=0.75 gives 0.5.
            float fade = 1.0f - (t - 0.55f) / (0.95f - 0.55f);
            // Spawns at least one flake per tick even as fade nears 0. With s=1 and fade=1 it
            // spawns 4.
            for (int i = 0, n = 1 + (int) (3 * s * fade); i < n; i++) {
                double ang = rng.nextDouble() * (float) (Math.PI * 2);
                double rad = rng.nextDouble() * 12.0D * s;
                level.addParticle(ParticleTypes.SNOWFLAKE,
                        c.x + Math.cos(ang) * rad, c.y + 6.0D * s + rng.nextDouble() * 6.0D, c.z + Math.sin(ang) * rad,
                        0, -0.05D, 0);
            }
            // fade doubles as the spawn chance, so the rising sparks thin out together with the
            // snowfall.
            if (rng.nextFloat() < fade) {
                double ang = rng.nextDouble() * (float) (Math.PI * 2);
                double rad = (0.5D + rng.nextDouble()) * s;
                level.addParticle(MoteParticleOptions.flying(SPARK[rng.nextInt(SPARK.length)], 1.3f, 40, true, -0.008f),
                        c.x + Math.cos(ang) * rad, c.y + rng.nextDouble() * 2.0D, c.z + Math.sin(ang) * rad,
                        0, 0.3D + rng.nextDouble() * 0.5D, 0);
            }
        }

        // Sinking never starts before 0.86, and each spike then sinks at its own sink time. The
        // break relies on spikes being ordered by sink time, in the same way the emerge loop does.
        while (run.sunk < run.spikes.size() && t >= 0.86f) {
            Spikes.Spike spike = run.spikes.get(run.sunk);
            if (t < spike.sink()) break;
            run.sunk++;
            double sx = c.x + Math.cos(spike.angle()) * spike.radius();
            double sz = c.z + Math.sin(spike.angle()) * spike.radius();
            for (int i = 0; i < 8; i++) {
                level.addParticle(ParticleTypes.SNOWFLAKE,
                        sx + (rng.nextDouble() - 0.5D) * spike.half() * 3.0D, g + 0.2D + rng.nextDouble() * spike.height() * 0.5D,
                        sz + (rng.nextDouble() - 0.5D) * spike.half() * 3.0D,
                        0, 0.02D, 0);
                // Adds one ice chip at the spike's base on each of the 8 iterations, next to each
                // snowflake.
                level.addParticle(ice, sx, g + 0.2D, sz, 0, 0.1D, 0);
            }
        }
    }
}
