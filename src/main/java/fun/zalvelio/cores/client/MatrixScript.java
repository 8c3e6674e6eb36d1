/*
 * Runs each client tick of a Matrix activation: it plays the timed sound cues and spawns particles
 * at cell positions from MatrixShape, so the particles line up with the drawn cells. There is a
 * steady trickle from visible cells, a puff from every cell as each layer finishes turning, and
 * one outward burst. The emerged counter and burst flag on run keep the last two from repeating.
 */
package fun.zalvelio.cores.client;

import fun.zalvelio.cores.ActivationClock;
import fun.zalvelio.cores.CoreRegistry;
import fun.zalvelio.cores.particle.EnergyParticleOptions;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Content-specific timeline for THE MATRIX: sound cues and particles.
 */
final class MatrixScript {
    /**
     * The first value of each cue matches progress points used elsewhere: 0.32, 0.40 and 0.48
     * start the three layer turns, and 0.55 is the burst threshold below.
     */
    private static final List<ActivationEffects.Cue> CUES = List.of(
            new ActivationEffects.Cue(0.025f, CoreRegistry.SOUND_AWAKEN, 0.24f, 0.80f),
            new ActivationEffects.Cue(0.32f, CoreRegistry.SOUND_MATRIX_INDEX, 0.60f, 0.90f),
            new ActivationEffects.Cue(0.40f, CoreRegistry.SOUND_MATRIX_INDEX_B, 0.65f, 1.00f),
            new ActivationEffects.Cue(0.48f, CoreRegistry.SOUND_MATRIX_INDEX_C, 0.70f, 1.10f),
            new ActivationEffects.Cue(0.55f, CoreRegistry.SOUND_MATRIX_OPEN, 1.00f, 1.00f),
            new ActivationEffects.Cue(0.83f, CoreRegistry.SOUND_MATRIX_CLOSE, 0.70f, 0.85f)
    );

    private MatrixScript() {}

    static void tick(Minecraft mc, ClientLevel level, ActivationEffects.Running run, float p) {
        ActivationEffects.cues(level, run, p, CUES);
        Vec3 c = Vec3.atCenterOf(run.pos);
        float s = run.scale();
        // Game ticks since the burst tick; this is the same age value the renderer passes to
        // MatrixShape.
        float age = level.getGameTime() - run.start - ActivationClock.burstTick(run.ticks);
        if (p > 0.04f && p < 0.94f) {
            for (int i = 0; i < 3; i++) {
                int cell = level.random.nextInt(MatrixShape.CELLS);
                // Cells still fading in are skipped, so a tick may spawn fewer than three
                // particles.
                if (MatrixShape.cellAlpha(cell, p) < 0.10f) continue;
                MatrixShape.Point q = MatrixShape.point(cell, 0.0f, 0.0f, 0.0f, p, age);
                level.addParticle(new EnergyParticleOptions(run.color.light, 0.65f, 18, 0.97f),
                        c.x + q.x() * s, c.y + q.y() * s, c.z + q.z() * s, 0.0, 0.025, 0.0);
            }
        }
        // Each layer that finishes turning releases particles from every cell.
        while (run.emerged < 3 && p >= 0.39f + run.emerged * 0.08f) {
            run.emerged++;
            for (int cell = 0; cell < MatrixShape.CELLS; cell++) {
                MatrixShape.Point q = MatrixShape.point(cell, 0.0f, 0.0f, 0.0f, p, age);
                for (int i = 0; i < 2; i++) {
                    level.addParticle(new EnergyParticleOptions(
                                    i == 0 ? run.color.white : run.color.light,
                                    0.70f, 16, 0.90f),
                            c.x + q.x() * s, c.y + q.y() * s, c.z + q.z() * s,
                            (level.random.nextDouble() - 0.5) * 0.35,
                            (level.random.nextDouble() - 0.5) * 0.35,
                            (level.random.nextDouble() - 0.5) * 0.35);
                }
            }
        }
        if (!run.burst && p >= 0.55f) {
            run.burst = true;
            ActivationEffects.announce(mc, run.color.light);
            for (int cell = 0; cell < MatrixShape.CELLS; cell++) {
                for (int i = 0; i < 3; i++) {
                    MatrixShape.Point q = MatrixShape.point(cell, 0.0f, 0.0f, 0.0f, p, age);
                    level.addParticle(new EnergyParticleOptions(run.color.white, 0.90f, 28, 0.97f),
                            c.x + q.x() * s, c.y + q.y() * s, c.z + q.z() * s,
                            q.x() * 0.10, (q.y() - MatrixShape.centre(p)) * 0.10, q.z() * 0.10);
                }
            }
        }
    }
}
