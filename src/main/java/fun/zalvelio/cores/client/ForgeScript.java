/*
 * Runs once per client tick for one running Forge activation, with p as its progress. It first
 * passes the cue list to ActivationEffects.cues, then spawns particles in progress windows: jet
 * ejecta, flying motes, a one-time burst and closing steam. Each spawn point is offset from the
 * block centre by the pillar height from PulsarSequence.centre and scaled by run.scale(). The
 * run.burst flag, set here, keeps the burst to a single tick.
 */
package fun.zalvelio.cores.client;

import fun.zalvelio.cores.ActivationClock;
import fun.zalvelio.cores.CoreRegistry;
import fun.zalvelio.cores.CoreSize;
import fun.zalvelio.cores.particle.EnergyParticleOptions;
import fun.zalvelio.cores.particle.MoteParticleOptions;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The Forge's particle and sound script. Geometry lives in {@link ForgeFx}; this only
 * spawns particles and plays cues.
 */
final class ForgeScript {

    private static final List<ActivationEffects.Cue> CUES = List.of(
            new ActivationEffects.Cue(0.16F, CoreRegistry.SOUND_FORGE_OPEN, 0.85F, 1.0F),
            new ActivationEffects.Cue(0.28F, CoreRegistry.SOUND_FORGE_REACTOR, 1.4F, 1.0F),
            new ActivationEffects.Cue(0.55F, CoreRegistry.SOUND_FORGE_IMPACT, 1.0F, 1.0F),
            new ActivationEffects.Cue(0.80F, CoreRegistry.SOUND_FORGE_CLOSE, 0.85F, 1.0F),
            new ActivationEffects.Cue(0.93F, CoreRegistry.SOUND_FORGE_STEAM, 0.85F, 1.0F));

    private ForgeScript() {}

    static void tick(Minecraft mc, ClientLevel level, ActivationEffects.Running run, float p) {
        ActivationEffects.cues(level, run, p, CUES);
        Vec3 c = Vec3.atCenterOf(run.pos);
        float S = run.scale();
        // Ticks since the run started; its parity throttles the ejecta and it drives the jet
        // angle.
        float g = level.getGameTime() - run.start;
        float sinceB = g - ActivationClock.burstTick(run.ticks);
        float pillar = PulsarSequence.centre(run.size == CoreSize.LARGE, p);

        // Axial ejecta: energy particles shot out along both tilted jet directions.
        if (p > 0.30F && p < 0.82F && (int) g % 2 == 0) {
            // Two poles times four particles gives eight ejecta on every even tick between 30% and
            // 82% progress.
            for (int pole : new int[] {-1, 1}) {
                for (int i = 0; i < 4; i++) {
                    float ang = PulsarSequence.angle(g, run.ticks);
                    double tilt = 0.32; // ForgeFx.TILT — keep in sync
                    // A unit direction along the tilted jet: with tilt 0.32 the vertical part is
                    // about 0.95 and the horizontal part about 0.31, and pole -1 flips it to the
                    // lower jet. It sets the spawn offset and, scaled by 0.65, the velocity.
                    double dx = -Math.cos(ang) * Math.sin(tilt) * pole;
                    double dy = Math.cos(tilt) * pole;
                    double dz = Math.sin(ang) * Math.sin(tilt) * pole;
                    level.addParticle(new EnergyParticleOptions(
                                    i == 0 ? ForgeFx.WHITE_HOT : ForgeFx.YELLOW, 0.8F, 24, 0.98F),
                            c.x + dx * S, c.y + pillar + dy * S, c.z + dz * S, dx * 0.65, dy * 0.65, dz * 0.65);
                }
            }
        }

        // Forge motes flying out from a ring around the centre.
        if (p > 0.18F && p < 0.80F) {
            float intensity = PulsarSequence.heat(p);
            // Mote count rises with heat: intensity 0.5 gives (int) 5.0 = 5 motes per tick, and
            // full heat gives 8.
            for (int i = 0; i < (int) (2 + 6 * intensity); i++) {
                double ring = level.random.nextDouble() * Mth.TWO_PI;
                double rr = 1.3 * S;
                double speed = 0.18 + level.random.nextDouble() * 0.32;
                // For i = 0, 1, 2, 3 this yields white-hot, orange, yellow, orange.
                int color = i % 4 == 0 ? ForgeFx.WHITE_HOT : i % 2 == 0 ? ForgeFx.YELLOW : ForgeFx.ORANGE;
                level.addParticle(MoteParticleOptions.flying(color, 1.0F, 26 + level.random.nextInt(18), true, 0.035F),
                        c.x + Math.cos(ring) * rr, c.y + pillar, c.z + Math.sin(ring) * rr,
                        Math.cos(ring) * speed, 0.10 + level.random.nextDouble() * 0.18, Math.sin(ring) * speed);
            }
        }

        if (!run.burst && p >= 0.55F) {
            // Set before spawning so later ticks past 0.55 skip the burst.
            run.burst = true;
            ActivationEffects.announce(mc, ForgeFx.YELLOW);
            // One-time burst of energy particles from the centre.
            for (int i = 0; i < 96; i++) {
                double ring = level.random.nextDouble() * Mth.TWO_PI;
                double speed = 0.15 + level.random.nextDouble() * 0.35;
                // Every third particle is white-hot, so 32 of the 96 are.
                level.addParticle(new EnergyParticleOptions(
                                i % 3 == 0 ? ForgeFx.WHITE_HOT : ForgeFx.ORANGE, 1.1F, 30, 0.96F),
                        c.x, c.y + pillar, c.z, Math.cos(ring) * speed, 0.1 + level.random.nextDouble() * 0.25,
                        Math.sin(ring) * speed);
            }
        }

        // Steam from eight vents near the end.
        if (p >= 0.93F && p < 0.995F) {
            for (int i = 0; i < 8; i++) {
                // Eight vents evenly spaced 45 degrees apart, each pushing steam outward at 0.12.
                double ring = i * Math.PI / 4;
                double rr = 1.4 * S;
                level.addParticle(ParticleTypes.CLOUD, c.x + Math.cos(ring) * rr, c.y + pillar - 0.35 * S,
                        c.z + Math.sin(ring) * rr, Math.cos(ring) * 0.12, 0.07 + level.random.nextDouble() * 0.04,
                        Math.sin(ring) * 0.12);
            }
        }
    }
}
