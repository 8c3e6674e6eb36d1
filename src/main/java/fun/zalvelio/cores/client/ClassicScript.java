/*
 * Runs once per client tick for a classic activation at progress p. It plays the timed sound cues
 * and draws energy particles converging on the core during the build-up. It fires a one-off burst
 * at 0.55p, then emits thinning motes until 0.88p. The burst is guarded by the burst flag on the
 * shared Running state, so later ticks past 0.55 skip it. Particle counts, sizes and radii scale
 * with run.scale().
 */
package fun.zalvelio.cores.client;

import fun.zalvelio.cores.CoreRegistry;
import fun.zalvelio.cores.block.CoreBlock;
import fun.zalvelio.cores.particle.EnergyParticleOptions;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/** Client-side sound cues and particles for the classic activation. */
final class ClassicScript {

    /**
     * Sound cues keyed by progress, handed to ActivationEffects.cues every tick; four of them land
     * at 0.55 or 0.56, around the burst. The impact cue carries two extra floats.
     */
    private static final List<ActivationEffects.Cue> CUES = List.of(
            new ActivationEffects.Cue(0.00f, CoreRegistry.SOUND_AWAKEN),
            new ActivationEffects.Cue(0.02f, CoreRegistry.SOUND_OMEN),
            new ActivationEffects.Cue(0.30f, CoreRegistry.SOUND_SURGE),
            new ActivationEffects.Cue(0.470f, CoreRegistry.SOUND_INHALE),
            new ActivationEffects.Cue(0.55f, CoreRegistry.SOUND_CLASSIC_IMPACT, 0.85f, 1.0f),
            new ActivationEffects.Cue(0.55f, CoreRegistry.SOUND_BURST),
            new ActivationEffects.Cue(0.55f, CoreRegistry.SOUND_THUNDER),
            new ActivationEffects.Cue(0.56f, CoreRegistry.SOUND_BOOM),
            new ActivationEffects.Cue(0.68f, CoreRegistry.SOUND_SHIMMER),
            new ActivationEffects.Cue(0.860f, CoreRegistry.SOUND_SETTLE));

    private ClassicScript() {}

    static void tick(Minecraft mc, ClientLevel level, ActivationEffects.Running run, float p) {
        Vec3 c = Vec3.atCenterOf(run.pos);
        RandomSource random = level.random;
        float s = run.scale();

        ActivationEffects.cues(level, run, p, CUES);

        if (p >= 0.02f && p < 0.53000003f) {
            // k runs from 0 to 1 across the 0.51-wide build-up window.
            float k = (p - 0.02f) / 0.51f;
            // The count rises with k squared. At s = 1, k = 0.5 gives 1 + (int) 1.5 = 2 particles,
            // and k = 1 gives 7.
            int count = 1 + (int) (k * k * 6.0f * s);
            for (int i = 0; i < count; i++) {
                Vec3 dir = CoreBlock.randomDirection(random);
                // Particles start on a shell 2.5 to 4 blocks out, times s. Their inward speed is
                // radius / life, so at constant speed they cross the radius within their lifetime.
                // Life shortens from 26 to 12 ticks as k rises and never drops below 8.
                double radius = (2.5 + random.nextDouble() * 1.5) * s;
                int life = Math.max(8, (int) (26.0f - 14.0f * k));
                double speed = radius / life;
                int rgb = random.nextInt(3) == 0 ? run.color.white : run.color.light;
                level.addParticle(new EnergyParticleOptions(rgb, 1.2f * s, life, 1.0f),
                        c.x + dir.x * radius, c.y + dir.y * radius, c.z + dir.z * radius,
                        -dir.x * speed, -dir.y * speed, -dir.z * speed);
            }
            // In the second half of the build-up, a spark pops out near the core on roughly one
            // tick in three.
            if (k > 0.5f && random.nextInt(3) == 0) {
                Vec3 dir = CoreBlock.randomDirection(random);
                double r = 0.8 * s;
                level.addParticle(ParticleTypes.ELECTRIC_SPARK,
                        c.x + dir.x * r, c.y + dir.y * r, c.z + dir.z * r,
                        dir.x * 0.2, dir.y * 0.2, dir.z * 0.2);
            }
        }

        if (!run.burst && p >= 0.55f) {
            run.burst = true;
            level.addParticle(ParticleTypes.FLASH, c.x, c.y, c.z, 0, 0, 0);
            level.addParticle(ParticleTypes.SONIC_BOOM, c.x, c.y, c.z, 0, 0, 0);

            // A horizontal ring of 72 * s particles, evenly spaced by angle, moves outward at 0.55
            // * s with a slight vertical jitter; every fourth particle is white.
            int ring = (int) (72.0f * s);
            for (int i = 0; i < ring; i++) {
                double a = Mth.TWO_PI * i / ring;
                double v = 0.55 * s;
                level.addParticle(new EnergyParticleOptions(
                                i % 4 == 0 ? run.color.white : run.color.light,
                                1.8f * s, 22 + random.nextInt(10), 0.86f),
                        c.x, c.y, c.z, Math.cos(a) * v, (random.nextDouble() - 0.5) * 0.05, Math.sin(a) * v);
            }
            // Next come 20 * s mid-coloured particles in random directions, then 24 end rods
            // shooting upward from a 0.4-wide square at the centre.
            for (int i = 0; i < (int) (20.0f * s); i++) {
                Vec3 dir = CoreBlock.randomDirection(random);
                level.addParticle(new EnergyParticleOptions(run.color.mid, 1.4f * s, 30 + random.nextInt(20), 0.9f),
                        c.x, c.y, c.z, dir.x * 0.35 * s, dir.y * 0.35 * s, dir.z * 0.35 * s);
            }
            for (int i = 0; i < 24; i++) {
                level.addParticle(ParticleTypes.END_ROD,
                        c.x + (random.nextDouble() - 0.5) * 0.4, c.y, c.z + (random.nextDouble() - 0.5) * 0.4,
                        0.0, 0.4 + random.nextDouble() * 0.8, 0.0);
            }

            ActivationEffects.announce(mc, run.color.light);
        }

        if (p > 0.55f && p < 0.88f) {
            // Between the burst and 0.88p, k falls from 1 to 0. It thins out a rising end rod
            // (chance k) and a drifting light particle (chance 1.5k, certain while k is at least
            // 2/3); for example, p = 0.715 gives k = 0.5, so 50% and 75%.
            float k = 1.0f - (p - 0.55f) / 0.32999998f;
            if (random.nextFloat() < k) {
                Vec3 dir = CoreBlock.randomDirection(random);
                double r = 0.7 * s;
                level.addParticle(ParticleTypes.END_ROD,
                        c.x + dir.x * r, c.y + dir.y * r, c.z + dir.z * r,
                        dir.x * 0.06, dir.y * 0.06 + 0.02, dir.z * 0.06);
            }
            if (random.nextFloat() < k * 1.5f) {
                Vec3 dir = CoreBlock.randomDirection(random);
                double r = (1.0 + random.nextDouble() * 1.5) * s;
                level.addParticle(new EnergyParticleOptions(run.color.light, 1.0f * s, 40, 0.98f),
                        c.x + dir.x * r, c.y + dir.y * r, c.z + dir.z * r,
                        0.0, 0.02, 0.0);
            }
        }
    }
}
