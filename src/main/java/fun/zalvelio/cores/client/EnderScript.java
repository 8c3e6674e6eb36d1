/*
 * Plays the client-side sounds and particles of the ender activation for one tick at a time. Each
 * call to tick receives the activation progress p. It first hands the fixed sound cues to
 * ActivationEffects.cues, then spawns particles in phases gated by EnderSequence curves of p and
 * by the tick count relative to the burst. Two fields on the Running instance carry state between
 * ticks: run.sunk counts gaze entries already voiced and run.burst marks the one-time burst. A
 * basis from EnderFx, built from the camera-to-core vector and the scale, maps eye-shape
 * coordinates to world offsets.
 */
package fun.zalvelio.cores.client;

import fun.zalvelio.cores.ActivationClock;
import fun.zalvelio.cores.CoreRegistry;
import fun.zalvelio.cores.CoreSize;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Client-side sounds and particles for the ender activation, driven by the
 * timings in {@link EnderSequence}.
 */
final class EnderScript {
    /**
     * Sounds played at fixed points of the activation progress.
     */
    private static final List<ActivationEffects.Cue> CUES = List.of(
            new ActivationEffects.Cue(0.01f, CoreRegistry.SOUND_AWAKEN, 0.24f, 0.8f),
            new ActivationEffects.Cue(0.05f, () -> SoundEvents.AMBIENT_CAVE.value(), 0.9f, 0.7f),
            new ActivationEffects.Cue(0.10f, () -> SoundEvents.END_PORTAL_SPAWN, 0.8f, 0.6f),
            new ActivationEffects.Cue(0.14f, () -> SoundEvents.PORTAL_TRIGGER, 0.35f, 0.5f),
            // The lids part.
            new ActivationEffects.Cue(0.200f, () -> SoundEvents.SHULKER_OPEN, 1.0f, 0.50f),
            new ActivationEffects.Cue(0.205f, () -> SoundEvents.ENDERMAN_AMBIENT, 0.7f, 0.5f),
            // Blink: the lid shuts and reopens.
            new ActivationEffects.Cue(0.348f, () -> SoundEvents.SHULKER_CLOSE, 0.7f, 0.60f),
            new ActivationEffects.Cue(0.362f, () -> SoundEvents.SHULKER_OPEN, 0.7f, 0.60f),
            // The lock-on onto the player.
            new ActivationEffects.Cue(0.445f, () -> SoundEvents.ENDERMAN_STARE, 1.0f, 0.80f),
            new ActivationEffects.Cue(0.446f, () -> SoundEvents.ENDERMAN_SCREAM, 0.5f, 0.6f),
            new ActivationEffects.Cue(0.505f, () -> SoundEvents.BEACON_POWER_SELECT, 0.7f, 0.6f),
            // Build-up to the burst.
            new ActivationEffects.Cue(0.520f, () -> SoundEvents.PORTAL_TRIGGER, 0.5f, 0.8f),
            new ActivationEffects.Cue(0.550f, () -> SoundEvents.END_GATEWAY_SPAWN, 1.3f, 0.9f),
            new ActivationEffects.Cue(0.550f, () -> SoundEvents.ENDER_DRAGON_GROWL, 0.9f, 0.80f),
            new ActivationEffects.Cue(0.551f, () -> SoundEvents.ENDERMAN_SCREAM, 0.7f, 0.50f),
            new ActivationEffects.Cue(0.640f, () -> SoundEvents.BEACON_DEACTIVATE, 0.6f, 0.7f),
            new ActivationEffects.Cue(0.660f, () -> SoundEvents.ENDERMAN_STARE, 0.45f, 0.9f),
            // The shutdown: two quick blinks.
            new ActivationEffects.Cue(0.778f, () -> SoundEvents.SHULKER_CLOSE, 0.7f, 0.60f),
            new ActivationEffects.Cue(0.792f, () -> SoundEvents.SHULKER_OPEN, 0.7f, 0.60f),
            new ActivationEffects.Cue(0.808f, () -> SoundEvents.SHULKER_CLOSE, 0.7f, 0.65f),
            new ActivationEffects.Cue(0.822f, () -> SoundEvents.SHULKER_OPEN, 0.7f, 0.65f),
            // The lids shut and the eye is gone.
            new ActivationEffects.Cue(0.850f, () -> SoundEvents.SHULKER_CLOSE, 1.0f, 0.45f),
            new ActivationEffects.Cue(0.885f, () -> SoundEvents.ENDER_EYE_DEATH, 0.8f, 0.5f),
            new ActivationEffects.Cue(0.920f, () -> SoundEvents.ENDERMAN_TELEPORT, 0.8f, 0.60f)
    );

    private EnderScript() {
    }

    static void tick(Minecraft mc, ClientLevel level, ActivationEffects.Running run, float p) {
        ActivationEffects.cues(level, run, p, CUES);

        RandomSource random = level.random;
        Vec3 c = Vec3.atCenterOf(run.pos);
        float s = run.scale();
        boolean large = run.size == CoreSize.LARGE;
        long age = level.getGameTime() - run.start;
        // Negative before the burst tick and counting up after it; the charge streams need it
        // below zero, while the dragon breath and the heavier tear rate need it at zero or more.
        float since = age - ActivationClock.burstTick(run.ticks);
        // The floor's height relative to the core centre, used as a y offset for the charge
        // streams and the ground ring of the burst.
        float ground = (float) (run.groundY - c.y);

        Vec3 camera = mc.gameRenderer.getMainCamera().getPosition();
        EnderFx.Basis b = EnderFx.basis(new Vector3f(
                (float) (c.x - camera.x), (float) (c.y - camera.y), (float) (c.z - camera.z)), s);
        // Scratch vector shared by every b.at and EnderFx.target call below; each use reads it
        // right after it is written.
        Vector3f at = new Vector3f();

        // The opening seam: motes drawn along it while the almond forms.
        float seam = EnderSequence.seam(p);
        // The almond test ends the seam motes once the almond is formed, and p < 0.5 keeps them
        // from returning when the almond fades again near the end.
        if (seam > 0f && EnderSequence.almond(p) < 1f && p < 0.5f) {
            for (int k = 0; k < 3; k++) {
                // Uniform over plus or minus W times seam, so motes cover only the opened part; at
                // seam 0.5 that is about plus or minus 12.25 shape units.
                float along = (random.nextFloat() * 2f - 1f) * EnderSequence.W * seam;
                b.at(along, random.nextFloat() - 0.5f, 0f, at);
                level.addParticle(ParticleTypes.REVERSE_PORTAL,
                        c.x + at.x, c.y + at.y, c.z + at.z, 0, -0.02, 0);
            }
        }

        // A sound for every newly reached glance at the ground.
        int gaze = EnderSequence.gaze(p);
        // run.sunk is the last gaze index handled, and the pre-increment moves on to the next one.
        // The loop walks every entry passed since the previous tick, so a tick that skips entries
        // still voices each ground glance. Pitch rises 0.05 per index, so index 1 plays at 0.55
        // and index 9 at 0.95.
        while (run.sunk < gaze) {
            EnderSequence.Gaze g = EnderSequence.GAZES[++run.sunk];
            if (g.look() == EnderSequence.Look.GROUND) {
                play(level, c, SoundEvents.ENDER_EYE_LAUNCH, 0.45f, 0.5f + 0.05f * run.sunk);
            }
        }

        // Motes rising around the spot the eye is looking at.
        EnderSequence.Gaze now = EnderSequence.GAZES[gaze];
        // Skipped while the eye looks at the core; otherwise it needs lids over 0.3 and passes on
        // about 60% of ticks.
        if (now.look() != EnderSequence.Look.CORE
                && EnderSequence.lids(p) > 0.3f && random.nextFloat() < 0.6f) {
            EnderFx.target(now, p, large, s, ground, c, 1f, true, at);
            double a = random.nextDouble() * Mth.TWO_PI;
            double r = random.nextDouble() * 1.6 * s;
            level.addParticle(ParticleTypes.REVERSE_PORTAL,
                    c.x + at.x + Math.cos(a) * r, c.y + at.y + 0.1,
                    c.z + at.z + Math.sin(a) * r, 0, 0.03 + random.nextDouble() * 0.04, 0);
        }

        // The lock-on: a ring of motes bursting out from the player's feet.
        if (age == Math.round(EnderFx.tickAt(EnderSequence.LOCK, run.ticks)) && mc.player != null) {
            // Runs only on the tick whose age equals the lock point rounded to whole ticks. It
            // places 36 motes 10 degrees apart on a 1.2-block circle around the feet, each moving
            // outward at 0.08.
            Vec3 feet = mc.player.position();
            for (int n = 0; n < 36; n++) {
                double a = Mth.TWO_PI * n / 36;
                level.addParticle(ParticleTypes.REVERSE_PORTAL,
                        feet.x + Math.cos(a) * 1.2, feet.y + 0.1, feet.z + Math.sin(a) * 1.2,
                        Math.cos(a) * 0.08, 0.05, Math.sin(a) * 0.08);
            }
        }

        // The charge: portal motes streaming from the eye down to the ground before the burst.
        if (EnderSequence.charge(p) > 0f && since < 0f) {
            // Sets at to the eye centre, which the stream start points and velocities below both
            // use.
            b.at(0f, 0f, 0f, at);
            for (int k = 0; k < (large ? 6 : 4); k++) {
                double a = random.nextDouble() * Mth.TWO_PI;
                // The velocity is the offset from the eye to a point at floor height 2 to 11
                // blocks (times scale) out in a random direction; subtracting at cancels the eye's
                // own offset.
                double r = (2.0 + random.nextDouble() * 9.0) * s;
                level.addParticle(ParticleTypes.PORTAL,
                        c.x + at.x, c.y + at.y, c.z + at.z,
                        Math.cos(a) * r - at.x, ground - at.y, Math.sin(a) * r - at.z);
            }
        }

        // The burst, once.
        if (!run.burst && p >= EnderSequence.BURST) {
            // Set before spawning, so the burst happens once per Running even though p stays at or
            // above BURST on later ticks.
            run.burst = true;
            ActivationEffects.announce(mc, run.color.light);
            b.at(0f, 0f, 0f, at);
            for (int n = 0; n < 72; n++) {
                float a = Mth.TWO_PI * n / 72f;
                float sp = 0.5f + random.nextFloat() * 0.3f;
                // 72 end rods 5 degrees apart on a circle in the plane of b.r() and b.u(), at
                // speeds from 0.5 to 0.8.
                float vx = (b.r().x * Mth.cos(a) + b.u().x * Mth.sin(a)) * sp;
                float vy = (b.r().y * Mth.cos(a) + b.u().y * Mth.sin(a)) * sp;
                float vz = (b.r().z * Mth.cos(a) + b.u().z * Mth.sin(a)) * sp;
                level.addParticle(ParticleTypes.END_ROD, c.x + at.x, c.y + at.y, c.z + at.z, vx, vy, vz);
            }
            // A second ring of 60 motes at floor height plus 0.2, radius 1.5 times scale, pushed
            // outward at 0.7.
            for (int n = 0; n < 60; n++) {
                double a = Mth.TWO_PI * n / 60f;
                level.addParticle(ParticleTypes.REVERSE_PORTAL,
                        c.x + Math.cos(a) * 1.5 * s, c.y + ground + 0.2, c.z + Math.sin(a) * 1.5 * s,
                        Math.cos(a) * 0.7, 0.05, Math.sin(a) * 0.7);
            }
        }

        // After the burst: a slow orbit of dragon breath below the eye.
        if (since >= 0f && p < 0.64f) {
            // Two particles on opposite sides of a 1.1-times-scale circle, the angle advancing
            // 0.25 radians per tick, about 25 ticks per orbit. Heights fall randomly between
            // coreEye and the eye height, and the velocity is tangent to the circle with a slight
            // sink.
            float coreEye = EnderFx.coreEye(p, large);
            float top = EnderSequence.eyeHeight(s);
            for (int k = 0; k < 2; k++) {
                double a = age * 0.25 + k * Math.PI;
                double r = 1.1 * s;
                double y = c.y + coreEye + random.nextDouble() * (top - coreEye);
                level.addParticle(ParticleTypes.DRAGON_BREATH,
                        c.x + Math.cos(a) * r, y, c.z + Math.sin(a) * r,
                        -Math.sin(a) * 0.06, -0.03, Math.cos(a) * 0.06);
            }
        }

        // Tears falling from just under the lower lid, more often right after the burst.
        if (p > EnderSequence.LOCK && p < EnderSequence.CLOSE && random.nextFloat() < (since >= 0f && p < 0.64f ? 0.9f : 0.25f)) {
            // Limited to 0.55 of the half-width; shape follows the lid as a parabola, so at the
            // limit it is 1 minus 0.3025, about 0.70, and the tear starts lower near the centre.
            float x = (random.nextFloat() * 2f - 1f) * EnderSequence.W * 0.55f;
            float shape = 1f - (x / EnderSequence.W) * (x / EnderSequence.W);
            b.at(x, -EnderSequence.lids(p) * EnderSequence.H * shape * 0.85f - 1f, 0.3f, at);
            level.addParticle(ParticleTypes.FALLING_OBSIDIAN_TEAR,
                    c.x + at.x, c.y + at.y, c.z + at.z, 0, 0, 0);
        }

        // The closing: portal motes scattering from the shrinking seam.
        if (p > EnderSequence.GONE && p < 0.93f) {
            for (int k = 0; k < 3; k++) {
                // Between GONE and 0.93, the spread follows the seam as it closes from 0.905, and
                // each velocity axis is uniform in plus or minus 1.
                b.at((random.nextFloat() * 2f - 1f) * EnderSequence.W * EnderSequence.seam(p), 0f, 0f, at);
                level.addParticle(ParticleTypes.PORTAL, c.x + at.x, c.y + at.y, c.z + at.z,
                        (random.nextDouble() - 0.5) * 2, (random.nextDouble() - 0.5) * 2, (random.nextDouble() - 0.5) * 2);
            }
        }
    }

    /**
     * Plays at the given point in the block sound category, with no distance delay.
     */
    private static void play(ClientLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        level.playLocalSound(at.x, at.y, at.z, sound, SoundSource.BLOCKS, volume, pitch, false);
    }
}
