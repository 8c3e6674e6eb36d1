/*
 * Runs once per client tick during a Silence activation, firing the timed sound cues and spawning
 * particles from the progress p. While the effect is active, dust spawns around the core and is
 * aimed at the hole. The first tick with p at 0.55 or more triggers the announcement and a radial
 * burst once, guarded by run.burst.
 */
package fun.zalvelio.cores.client;

import fun.zalvelio.cores.CoreRegistry;
import fun.zalvelio.cores.particle.EnergyParticleOptions;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** The Core of Silence: sound cues and particles for the activation. */
final class SilenceScript {
    /**
     * Cues are keyed by progress; two fire together at 0.55, the same point as the burst below.
     */
    private static final List<ActivationEffects.Cue> CUES = List.of(
            new ActivationEffects.Cue(0.00F, CoreRegistry.SOUND_INHALE,     0.35F, 0.65F),
            new ActivationEffects.Cue(0.35F, CoreRegistry.SOUND_OMEN,       0.25F, 0.75F),
            new ActivationEffects.Cue(0.55F, CoreRegistry.SOUND_CLOCK_NOON, 1.00F, 1.00F),
            new ActivationEffects.Cue(0.55F, CoreRegistry.SOUND_GRAY_IMPACT,0.28F, 0.80F),
            new ActivationEffects.Cue(0.87F, CoreRegistry.SOUND_SETTLE,     0.30F, 0.70F));

    private SilenceScript() {
    }

    static void tick(Minecraft mc, ClientLevel level,
                     ActivationEffects.Running run, float p) {
        ActivationEffects.cues(level, run, p, CUES);
        Vec3 c = Vec3.atCenterOf(run.pos);
        float s = run.scale();

        // Dust drawn inward and up toward the hole.
        if (p > 0.06F && p < 0.85F) {
            // Spawns four motes per tick, 4 to 9 blocks out and 2 to 14 blocks up, times s.
            for (int i = 0; i < 4; i++) {
                double a = level.random.nextDouble() * Mth.TWO_PI;
                double dist = (4.0 + level.random.nextDouble() * 5.0) * s;
                double x = Math.cos(a) * dist;
                double z = Math.sin(a) * dist;
                double y = (2.0 + level.random.nextDouble() * 12.0) * s;
                // The velocity is the offset to the hole centre divided by 32, so at constant
                // speed a mote would reach the hole in 32 ticks.
                level.addParticle(new EnergyParticleOptions(i % 2 == 0 ? 0xEEEEEE : 0x777777, 0.8F, 32, 0.99F),
                        c.x + x, c.y + y, c.z + z,
                        -x / 32.0, (SilenceFx.HOLE * s - y) / 32.0, -z / 32.0);
            }
        }

        // Once, at the burst: the announcement and a ring of particles from the hole.
        if (!run.burst && p >= 0.55F) {
            // Setting the flag first makes this block run only once per activation.
            run.burst = true;
            ActivationEffects.announce(mc, 0xDDDDDD);
            // 96 particles spaced 3.75 degrees apart leave the hole horizontally at 0.6·s, with a
            // slight upward drift.
            for (int i = 0; i < 96; i++) {
                double a = Mth.TWO_PI * i / 96.0F;
                level.addParticle(new EnergyParticleOptions(0xFFFFFF, 1.2F, 48, 0.96F),
                        c.x, c.y + SilenceFx.HOLE * s, c.z, Math.cos(a) * 0.6 * s, 0.02, Math.sin(a) * 0.6 * s);
            }
        }
    }
}
