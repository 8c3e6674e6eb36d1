/*
 * Runs once per client tick for a resonance activation and turns progress p into sounds and
 * particles. Cues fire through ActivationEffects at fixed fractions of p. Orbit particles sample
 * the same OrbitalMotion paths that ResonanceFx draws. A swirl of motes runs during the gathering
 * phase. At p≥0.55 a single burst is guarded by run.burst, and an upward stream follows it until p
 * reaches 0.9.
 */
package fun.zalvelio.cores.client;

import fun.zalvelio.cores.ActivationClock;
import fun.zalvelio.cores.CoreRegistry;
import fun.zalvelio.cores.particle.EnergyParticleOptions;
import fun.zalvelio.cores.particle.MoteParticleOptions;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Резонанс: звуки по фазам, частицы на орбитах спутников, вихрь вокруг ядра, вспышка и
 * поток частиц вверх после неё.
 */
final class ResonanceScript {

    private ResonanceScript() {
    }

    /**
     * Each cue holds a progress fraction, a sound, a volume and a pitch. The entries are ordered
     * by fraction, and the peak sound at 0.55 matches the burst threshold below.
     */
    private static final List<ActivationEffects.Cue> CUES = List.of(
            new ActivationEffects.Cue(0.025F, CoreRegistry.SOUND_ORBIT_LOCK, 0.65F, 1.08F),
            new ActivationEffects.Cue(0.22F, CoreRegistry.SOUND_BLUE_IMPACT, 0.48F, 1.10F),
            new ActivationEffects.Cue(0.43F, CoreRegistry.SOUND_OMEN, 0.56F, 0.92F),
            new ActivationEffects.Cue(0.55F, CoreRegistry.SOUND_BLUE_PEAK, 0.95F, 1),
            new ActivationEffects.Cue(0.76F, CoreRegistry.SOUND_ORBIT_RELEASE, 0.70F, 1));

    static void tick(Minecraft mc, ClientLevel level, ActivationEffects.Running run, float p) {
        ActivationEffects.cues(level, run, p, CUES);
        Vec3 c = Vec3.atCenterOf(run.pos);
        float s = run.scale();

        float elapsed = level.getGameTime() - run.start;
        // Ticks since the burst tick. This is negative before the burst and feeds OrbitalMotion in
        // the same way as the renderer's age.
        float age = elapsed - ActivationClock.burstTick(run.ticks);

        // Частицы на тех же орбитах, что рисует ResonanceFx, раз в два тика.
        if (p > 0.03F && p < 0.88F && (int) elapsed % 2 == 0) {
            for (int i = 0; i < OrbitalMotion.SATELLITES; i++) {
                OrbitalMotion.Point q = OrbitalMotion.point(i, elapsed, p, age);
                // The velocity is the position change over one tick times 0.04, so each particle
                // drifts along its satellite's orbit direction. Even and odd indices alternate
                // between the two colours.
                OrbitalMotion.Point prev = OrbitalMotion.point(i, elapsed - 1F, p, age);
                level.addParticle(new EnergyParticleOptions(i % 2 == 0 ? 0xC9F9FF : 0x498FFF,
                        0.65F, 16, 0.96F), c.x + q.x() * s, c.y + q.y() * s, c.z + q.z() * s,
                        (q.x() - prev.x()) * 0.04D, (q.y() - prev.y()) * 0.04D,
                        (q.z() - prev.z()) * 0.04D);
            }
        }

        // ── Вихрь: частицы на кольце вокруг ядра, закручиваются к его оси.
        if (p > 0.06F && p < 0.54F) {
            for (int i = 0; i < 5; i++) {
                double turn = level.random.nextDouble() * Mth.TWO_PI;
                // Gives a radius of 2·s to 5·s and a life of 26 to 41 ticks. The whirl argument is
                // radius divided by life, for example 4/32 = 0.125.
                double r = (2D + level.random.nextDouble() * 3D) * s;
                int life = 26 + level.random.nextInt(16);
                level.addParticle(MoteParticleOptions.whirling(run.color.mid, 0.9F, life, true, 0.07F,
                                (float) r / life, c.x, c.z),
                        c.x + Math.cos(turn) * r,
                        c.y + (level.random.nextDouble() - 0.5D) * 3D * s,
                        c.z + Math.sin(turn) * r,
                        0D, 0.035D, 0D);
            }
        }

        // ── Вспышка: один раз, разлёт частиц из центра во все стороны по горизонтали.
        if (!run.burst && p >= 0.55F) {
            run.burst = true;
            ActivationEffects.announce(mc, run.color.light);
            for (int i = 0; i < 96; i++) {
                double turn = level.random.nextDouble() * Mth.TWO_PI;
                // Horizontal speed is 0.1 to 0.4 in a random direction, while vertical speed stays
                // within ±0.06, which keeps the spray flat.
                double speed = 0.1D + level.random.nextDouble() * 0.3D;
                level.addParticle(new EnergyParticleOptions(run.color.light, 1.2F, 36, 0.98F),
                        c.x, c.y + OrbitalMotion.centre(p) * s, c.z,
                        Math.cos(turn) * speed, (level.random.nextDouble() - 0.5D) * 0.12D,
                        Math.sin(turn) * speed);
            }
        }

        // Поток частиц вверх после вспышки.
        if (p > 0.55F && p < 0.9F) {
            for (int i = 0; i < 3; i++) {
                double turn = level.random.nextDouble() * Mth.TWO_PI;
                // Three particles per tick start on a circle of radius 0.6·s at heights from 2·s
                // to 22·s and rise at 0.15 per tick.
                level.addParticle(new EnergyParticleOptions(run.color.mid, 0.8F, 32, 0.98F),
                        c.x + Math.cos(turn) * 0.6D * s,
                        c.y + (2D + level.random.nextDouble() * 20D) * s,
                        c.z + Math.sin(turn) * 0.6D * s,
                        0D, 0.15D, 0D);
            }
        }
    }
}
