/*
 * Runs the client-side staging of a core-heart activation one tick at a time, driven only by a
 * progress value and the shared run object. Runs flagged hardHeart or absoluteHeart are handed off
 * whole to their own charge classes. Otherwise the fixed sound cues play, then one pass per colour
 * in HeartSequence.GHOSTS fires one-shot sounds and flashes and spawns random sparks and drifting
 * souls. One-shot events are found by comparing the progress from ActivationEffects for this
 * position with the current one. The core burst is instead guarded by run.burst, and a dome of
 * particles then rises after it.
 */
package fun.zalvelio.cores.client;

import fun.zalvelio.cores.CoreColor;
import fun.zalvelio.cores.CoreRegistry;
import fun.zalvelio.cores.block.CoreBlock;
import fun.zalvelio.cores.particle.EnergyParticleOptions;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Клиентская постановка активации ядра-сердца: звуки, лучи и частицы по шкале {@link HeartSequence}.
 * Усиленные варианты сердца отдаются {@link HeartExtremeCharge} и {@link HeartAbsoluteCharge}.
 */
final class HeartScript {
    /** Звуковые метки по шкале прогресса. */
    private static final List<ActivationEffects.Cue> CUES = List.of(
            new ActivationEffects.Cue(0.0f, CoreRegistry.SOUND_INHALE, 0.4f, 0.6f),
            new ActivationEffects.Cue(0.03f, () -> SoundEvents.BEACON_AMBIENT, 1f, 0.5f),
            new ActivationEffects.Cue(0.5f, () -> SoundEvents.WARDEN_SONIC_CHARGE, 1f, 0.6f),
            new ActivationEffects.Cue(0.55f, () -> SoundEvents.WITHER_SPAWN, 0.55f, 0.7f),
            new ActivationEffects.Cue(0.552f, () -> SoundEvents.END_PORTAL_SPAWN, 0.6f, 0.8f),
            new ActivationEffects.Cue(0.57f, () -> SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), 1f, 0.5f),
            new ActivationEffects.Cue(0.95f, CoreRegistry.SOUND_SETTLE, 0.4f, 0.7f)
    );

    private HeartScript() {}

    /**
     * hardHeart is tested before absoluteHeart, so a run with both flags set gets only the extreme
     * charge.
     */
    static void tick(Minecraft mc, ClientLevel level, ActivationEffects.Running run, float progress) {
        if (run.hardHeart) {
            HeartExtremeCharge.tick(mc, level, run, progress);
            return;
        }
        if (run.absoluteHeart) {
            HeartAbsoluteCharge.tick(mc, level, run, progress);
            return;
        }
        ActivationEffects.cues(level, run, progress, CUES);

        RandomSource r = level.random;
        Vec3 c = Vec3.atCenterOf(run.pos);
        // Lower end of every crossed() test below, so each one-shot sound or flash fires on the
        // tick whose progress first reaches its threshold above this value; -1 is passed as the
        // second argument.
        float was = ActivationEffects.progress(run.pos, -1f);
        // Высота земли относительно центра блока.
        float ground = (float) (run.groundY - c.y);
        // Height of the point the beams converge on above the block centre; beam sounds, flashes,
        // spark targets and the burst all sit at c.y + eye.
        float eye = HeartFx.eye(progress);

        for (int i = 0; i < HeartSequence.GHOSTS.length; i++) {
            CoreColor ghostColor = HeartSequence.GHOSTS[i];
            // Offset of ghost i from the block centre, computed against the ground height so
            // ghosts are placed relative to the real floor.
            Vector3f gp = HeartFx.ghostAt(i, ground);
            double gx = c.x + gp.x;
            double gy = c.y + gp.y;
            double gz = c.z + gp.z;

            // Появление шарика.
            if (crossed(was, progress, HeartSequence.GHOST_IN + i * HeartSequence.GHOST_STEP)) {
                // Each ghost appears at GHOST_IN + i * GHOST_STEP (ghost 3 at 0.07) and its pitch
                // rises by 0.03 per index, from 0.5 for ghost 0 to 0.83 for ghost 11.
                play(level, gx, gy, gz, SoundEvents.SOUL_ESCAPE.value(), 4f, 0.5f + 0.03f * i);
            }

            // Голос луча.
            if (crossed(was, progress, HeartSequence.beamStart(i))) {
                // Beam i starts at 0.17 + 0.026 * i (beam 11 at 0.456); the sound comes from
                // HEART_BEAMS by the same index, so that list needs an entry for every ghost
                // colour.
                play(level, c.x, c.y + eye, c.z, CoreRegistry.HEART_BEAMS.get(i).get(), 2.5f, 1f);
            }

            // Вспышка у головы, когда луч дотянулся.
            if (crossed(was, progress, HeartSequence.beamStart(i) + HeartSequence.BEAM_GROW)) {
                // After BEAM_GROW more progress the smootherstep in beamReach has saturated, so
                // this flash marks the beam touching the head (beam 0 at 0.19); every third of the
                // 30 particles, k = 0, 3, 6 and so on, uses the white shade.
                HeartTrialClient.shake(new Vec3(c.x, c.y + eye, c.z), 0.35f, 60f);
                for (int k = 0; k < 30; k++) {
                    Vec3 dir = randomDirection(r);
                    level.addParticle(new EnergyParticleOptions(
                                    k % 3 == 0 ? ghostColor.white : ghostColor.light, 1.4f, 30, 0.93f),
                            c.x, c.y + eye, c.z, dir.x * 0.35, dir.y * 0.35, dir.z * 0.35);
                }
            }

            // Искры вдоль луча от шарика к голове.
            float beam = HeartSequence.beam(i, progress);
            // Sparks need the beam above 30% brightness, and each ghost has a 70% chance per tick
            // to add one.
            if (beam > 0.3f && r.nextFloat() < 0.7f) {
                // A random fraction of the current reach keeps sparks on the part of the beam
                // already drawn: lerp factor 0 is the ghost, 1 is the eye point, and push is the
                // unit direction toward the eye scaled to 0.6.
                float reach = r.nextFloat() * HeartSequence.beamReach(i, progress);
                double x = Mth.lerp(reach, gx, c.x);
                double y = Mth.lerp(reach, gy, c.y + eye);
                double z = Mth.lerp(reach, gz, c.z);
                Vec3 push = new Vec3(c.x - gx, c.y + eye - gy, c.z - gz).normalize().scale(0.6);
                level.addParticle(new EnergyParticleOptions(
                        r.nextBoolean() ? ghostColor.mid : ghostColor.light, 1.2f, 24, 1f),
                        x, y, z, push.x, push.y, push.z);
            }

            // Уплывающая душа.
            float ghost = HeartSequence.ghost(i, progress);
            // Souls start only after GHOST_OUT (0.56), while the ghost is still above 0.05 and
            // fading, and spawn up to 2 blocks off the ghost with a small upward drift of 0.05.
            if (progress > HeartSequence.GHOST_OUT && ghost > 0.05f && r.nextFloat() < 0.8f) {
                Vec3 drift = randomDirection(r);
                level.addParticle(new EnergyParticleOptions(ghostColor.light, 1.6f, 40, 0.97f),
                        gx + drift.x * 2.0, gy + drift.y * 2.0, gz + drift.z * 2.0,
                        drift.x * 0.08, 0.05 + drift.y * 0.05, drift.z * 0.08);
            }
        }

        // Однократная вспышка ядра.
        if (!run.burst && progress >= HeartSequence.BURST) {
            // The flag is set before spawning so the announcement and 260 particles happen once
            // per run object, even though progress stays above BURST on later ticks.
            run.burst = true;
            ActivationEffects.announce(mc, CoreColor.HEART.light);
            for (int k = 0; k < 260; k++) {
                double ang = r.nextDouble() * Mth.TWO_PI;
                // Horizontal speed ranges from 0.3 to 0.9, and vertical speed (nextDouble - 0.35)
                // * 0.4 ranges from -0.14 to 0.26, so the ring sprays slightly upward.
                double spread = 0.3 + r.nextDouble() * 0.6;
                int hue = k % 3 == 0 ? 0xF0FFF8 : (k % 3 == 1 ? 0x8CFFD1 : 0x9A6BFF);
                level.addParticle(new EnergyParticleOptions(hue, 1.8f, 60, 0.97f),
                        c.x, c.y + eye, c.z, Math.cos(ang) * spread, (r.nextDouble() - 0.35) * 0.4,
                        Math.sin(ang) * spread);
            }
        }

        // Купол после вспышки: частицы поднимаются по сфере от земли к вершине.
        float dome = HeartSequence.dome(progress);
        // The dome animates only while strictly between 0 and 1, about 0.03 of progress after
        // BURST; lat climbs from 0 to π/2, so at dome 0.5 the ring has radius 26 * cos(π/4) ≈ 18.4
        // at groundY + 18.4.
        if (dome > 0f && dome < 1f) {
            for (int k = 0; k < 6; k++) {
                double ang = r.nextDouble() * Mth.TWO_PI;
                double lat = dome * Mth.HALF_PI;
                double radius = 26.0;
                level.addParticle(new EnergyParticleOptions(0xF0FFF8, 1.4f, 30, 0.96f),
                        c.x + Math.cos(ang) * Math.cos(lat) * radius,
                        run.groundY + Math.sin(lat) * radius,
                        c.z + Math.sin(ang) * Math.cos(lat) * radius, 0.0, 0.02, 0.0);
            }
        }
    }

    private static Vec3 randomDirection(RandomSource r) {
        return CoreBlock.randomDirection(r);
    }

    /**
     * True only when the threshold lies in (was, progress]; if progress moves backward nothing
     * fires.
     */
    private static boolean crossed(float was, float progress, float at) {
        return was < at && progress >= at;
    }

    private static void play(ClientLevel level, double x, double y, double z, SoundEvent sound,
                             float volume, float pitch) {
        // The sound plays only on this client, in the BLOCKS category, with the distance delay
        // turned off.
        level.playLocalSound(x, y, z, sound, SoundSource.BLOCKS, volume, pitch, false);
    }
}
