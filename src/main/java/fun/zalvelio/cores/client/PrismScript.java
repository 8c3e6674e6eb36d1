/*
 * Plays the client-side sounds and spawns the particles of one prism activation each time tick is
 * called with its progress p. One-shot effects fire when crossed sees p pass their threshold since
 * the earlier progress value was. These are the CUES list and each pillar's rise, chime and
 * shatter, plus the unite flash. Continuous effects are sampled again on every call: rising dust,
 * glints, bud chimes, falling motes and colour streams. Positions come from the run's block centre
 * scaled by run.scale() and from the geode field, and timing from the PrismSequence curves. The
 * run's burst flag is the only state written here.
 */
package fun.zalvelio.cores.client;

import fun.zalvelio.cores.ActivationStyle;
import fun.zalvelio.cores.CoreRegistry;
import fun.zalvelio.cores.particle.EnergyParticleOptions;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side sounds and particles of the prism activation, driven by the curves in
 * {@link PrismSequence}.
 */
final class PrismScript {

    private PrismScript() {}

    /**
     * Pitch ratios of a major pentatonic scale up to the octave, one per pillar.
     */
    static final float[] NOTES = {1f, 1.1225f, 1.2599f, 1.4983f, 1.6818f, 2f};

    static void tick(Minecraft mc, ClientLevel level, ActivationEffects.Running run, float p) {
        ActivationEffects.cues(level, run, p, CUES);
        RandomSource random = level.random;
        Vec3 c = Vec3.atCenterOf(run.pos);
        float s = run.scale();
        // Used as the progress seen before this call. A fallback of -1 lies below every threshold
        // here, so all one-shot effects up to p would fire together.
        float was = ActivationEffects.progress(run.pos, -1f);
        PrismGeode.Field geode = PrismGeode.of(run, level);
        // Height of the prism itself, 2.2 scaled blocks above the beam base. The burst and the
        // falling motes start here, while the streams aim at the lower beam base computed later as
        // eye.
        float prismY = (float) c.y + CoreAim.beamBase(ActivationStyle.PRISM, run.size, p)
                + 2.2f * s;

        // Each pillar: rising out of the ground, chiming, glinting in its colour while crowned,
        // then shattering.
        for (int i = 0; i < PrismSequence.PILLARS; i++) {
            // Pillars sit a sixth of a turn apart, starting at 30 degrees, on a ring of radius 5.8
            // times the scale.
            float a = PrismSequence.angle(i);
            float r = PrismSequence.RING * s;
            double x = c.x + Mth.cos(a) * r, z = c.z + Mth.sin(a) * r;
            double y = c.y + geode.pillarY()[i];
            float h = PrismSequence.height(i) * s;
            // Staggered starts: pillar 0 rises at 0.16 and pillar 5 at 0.16 + 5 × 0.022 = 0.27.
            // Dust is thrown for 0.07 after each start.
            float start = PrismSequence.RISE + i * PrismSequence.RISE_STEP;
            // Each later pillar's rise sound is pitched 0.05 higher, from 0.55 up to 0.80.
            if (crossed(was, p, start)) play(level, x, y, z,
                    SoundEvents.AMETHYST_CLUSTER_PLACE, 1f, 0.55f + 0.05f * i);
            if (p > start && p < start + PrismSequence.RISE_LEN) for (int k = 0; k < 4; k++)
                level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK,
                        Blocks.AMETHYST_BLOCK.defaultBlockState()),
                        x + (random.nextDouble() - 0.5) * 1.4 * s, y + 0.2,
                        z + (random.nextDouble() - 0.5) * 1.4 * s, 0, 0.15 + random.nextDouble() * 0.2, 0);
            // Chimes at 0.30 + 0.025·i, so pillar 5 rings at 0.425. The pitch climbs NOTES, so the
            // six pillars play the scale in order.
            if (crossed(was, p, PrismSequence.chime(i))) {
                play(level, x, y + h, z, SoundEvents.AMETHYST_BLOCK_RESONATE, 1f, NOTES[i]);
                play(level, x, y + h, z, SoundEvents.AMETHYST_BLOCK_CHIME, 1f, NOTES[i]);
                // Twenty-four motes spray outward from just below the crown, alternating white and
                // the run's mid colour. The −0.3 offset biases their vertical speed upward.
                for (int k = 0; k < 24; k++) {
                    double ang = random.nextDouble() * (float) (Math.PI * 2);
                    double speed = 0.05 + random.nextDouble() * 0.12;
                    level.addParticle(new EnergyParticleOptions(
                                    k % 2 == 0 ? 0xFFFFFF : run.color.mid, 0.9f, 26, 0.95f),
                            x, y + h * 0.96, z,
                            Math.cos(ang) * speed, (random.nextDouble() - 0.3) * 0.12, Math.sin(ang) * speed);
                }
            }
            // Glints only after 0.55, while the crown is mostly shown and before the pillar's
            // shatter time (broken stays 0 until then), on about half of the calls.
            if (p > 0.55f && PrismSequence.crown(i, p) > 0.3f
                    && PrismSequence.broken(i, p) <= 0f && random.nextFloat() < 0.5f)
                level.addParticle(new EnergyParticleOptions(PrismSequence.SPECTRUM[i], 0.8f, 40, 0.99f),
                        x + (random.nextDouble() - 0.5) * 0.8 * s, y + h,
                        z + (random.nextDouble() - 0.5) * 0.8 * s, 0, 0.12 + random.nextDouble() * 0.1, 0);
            // The order comes from SHATTER_ORDER: pillar 5 breaks first at 0.70, pillar 2 at 0.72,
            // and pillar 0 last at 0.80.
            float shatter = PrismSequence.shatter(i);
            if (crossed(was, p, shatter)) {
                play(level, x, y + h * 0.5, z, SoundEvents.AMETHYST_CLUSTER_BREAK, 1f, 0.7f + 0.06f * i);
                play(level, x, y + h * 0.5, z, SoundEvents.GLASS_BREAK, 0.55f, 1.3f);
                for (int k = 0; k < 40; k++) {
                    double hy = y + random.nextDouble() * h;
                    level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK,
                                    Blocks.AMETHYST_CLUSTER.defaultBlockState()),
                            x + (random.nextDouble() - 0.5) * 0.9 * s, hy,
                            z + (random.nextDouble() - 0.5) * 0.9 * s,
                            (random.nextDouble() - 0.5) * 0.3, random.nextDouble() * 0.3,
                            (random.nextDouble() - 0.5) * 0.3);
                    // Every third debris piece (k = 0, 3, …, 39, fourteen in all) also gets a
                    // spark in the pillar's colour at the same height.
                    if (k % 3 == 0) level.addParticle(new EnergyParticleOptions(
                            PrismSequence.SPECTRUM[i], 1f, 34, 0.96f), x, hy, z,
                            (random.nextDouble() - 0.5) * 0.25, random.nextDouble() * 0.2,
                            (random.nextDouble() - 0.5) * 0.25);
                }
            }
        }

        // Soft chimes from random geode buds while they grow.
        if (p > 0.08f && p < 0.3f && random.nextFloat() < 0.18f && !geode.buds().isEmpty()) {
            // The emptiness check above keeps nextInt from being called with zero, which throws.
            PrismGeode.Bud bud = geode.buds().get(random.nextInt(geode.buds().size()));
            play(level, c.x + bud.x(), c.y + bud.y(), c.z + bud.z(), SoundEvents.AMETHYST_BLOCK_CHIME,
                    0.35f, 0.8f + random.nextFloat() * 0.8f);
        }

        // Motes falling down the ray above the prism while it is lit.
        if (PrismSequence.ray(p) > 0.2f && PrismSequence.rayLight(p) > 0.1f) for (int k = 0; k < 2; k++) {
            // Points are spread on a disc up to 0.8 scaled blocks in radius, from 6 to 6 + 20·s
            // above the prism, and then fall at a fixed speed.
            double ang = random.nextDouble() * (float) (Math.PI * 2), r = random.nextDouble() * 0.8 * s;
            level.addParticle(new EnergyParticleOptions(0xFFFFFF, 0.7f,
                            30, 1f), c.x + Math.cos(ang) * r, prismY + 6 + random.nextDouble() * 20 * s,
                    c.z + Math.sin(ang) * r, 0, -0.7, 0);
        }
        // The burst and announcement, once per run.
        if (!run.burst && p >= PrismSequence.BURST) {
            // Set before spawning so later calls skip this block. Using >= rather than crossed
            // means the burst still fires if progress jumps past 0.55 in one step.
            run.burst = true;
            ActivationEffects.announce(mc, run.color.light);
            for (int k = 0; k < 150; k++) {
                double ang = random.nextDouble() * (float) (Math.PI * 2), speed = 0.15 + random.nextDouble() * 0.35;
                // Cycling k through the six colours gives 25 particles of each.
                int colour = PrismSequence.SPECTRUM[k % 6];
                level.addParticle(new EnergyParticleOptions(colour, 1.3f, 50, 0.97f),
                        c.x, prismY, c.z,
                        Math.cos(ang) * speed, (random.nextDouble() - 0.45) * 0.25, Math.sin(ang) * speed);
            }
        }

        // Six streams carrying each pillar's colour from its base to the beam.
        float eye = (float) c.y + CoreAim.beamBase(ActivationStyle.PRISM, run.size, p);
        for (int i = 0; i < PrismSequence.PILLARS; i++) {
            // The visible stretch of a stream runs from tail to head along its path. The head
            // leaves 0.012 after the pillar shatters and arrives 0.03 later, while the tail starts
            // at 0.83 and catches up by 0.856.
            float head = PrismSequence.streamHead(i, p), tail = PrismSequence.streamTail(p);
            // Requiring head > tail skips the stream once the tail has caught the head and the
            // segment is empty.
            if (PrismSequence.stream(i, p) > 0.3f && head > tail && random.nextFloat() < 0.6f) {
                float u = Mth.lerp(random.nextFloat(), tail, head);
                // streamPoint works relative to the block centre and takes the beam base as a
                // height offset, so c is added to get world coordinates.
                Vec3 at = PrismFx.streamPoint(i, u, s, eye - (float) c.y, geode.pillarY()[i]).add(c);
                level.addParticle(new EnergyParticleOptions(
                        PrismSequence.SPECTRUM[i], 0.7f, 18, 0.9f), at.x, at.y, at.z, 0, 0, 0);
            }
        }

        // The flash where the streams unite.
        if (crossed(was, p, PrismSequence.UNITE)) {
            for (int k = 0; k < 80; k++) {
                double ang = random.nextDouble() * (float) (Math.PI * 2), speed = 0.12 + random.nextDouble() * 0.25;
                // One in four of the 80 sparks takes a random colour along the spectrum, and the
                // rest are white.
                level.addParticle(new EnergyParticleOptions(k % 4 == 0
                                ? PrismSequence.spectrum(random.nextFloat()) : 0xFFFFFF,
                                1.1f, 40, 0.96f), c.x, eye, c.z,
                        Math.cos(ang) * speed, (random.nextDouble() - 0.4) * 0.2, Math.sin(ang) * speed);
            }
        }
    }

    /**
     * Sounds played once when progress passes their time.
     */
    private static final List<ActivationEffects.Cue> CUES = List.of(
            new ActivationEffects.Cue(0f, CoreRegistry.SOUND_INHALE, 0.3f, 1.1f),
            new ActivationEffects.Cue(0.02f, () -> SoundEvents.AMETHYST_CLUSTER_BREAK, 0.7f, 0.55f),
            new ActivationEffects.Cue(0.44f, () -> SoundEvents.BEACON_ACTIVATE, 0.7f, 1.35f),
            new ActivationEffects.Cue(0.552f, () -> SoundEvents.AMETHYST_BLOCK_RESONATE, 1f, 0.5f),
            new ActivationEffects.Cue(0.553f, () -> SoundEvents.BEACON_POWER_SELECT, 0.8f, 1.5f),
            new ActivationEffects.Cue(0.856f, () -> SoundEvents.AMETHYST_BLOCK_RESONATE, 1f, 1f),
            new ActivationEffects.Cue(0.86f, () -> SoundEvents.BEACON_POWER_SELECT, 0.7f, 2f),
            new ActivationEffects.Cue(0.95f, CoreRegistry.SOUND_SETTLE, 0.35f, 1.3f));

    /**
     * True only when at lies in (was, p], meaning progress reached it on this call. A repeat with
     * the same or lower progress fires nothing.
     */
    private static boolean crossed(float was, float p, float at) {
        return was < at && p >= at;
    }

    private static void play(ClientLevel level, double x, double y, double z, SoundEvent sound,
                             float volume, float pitch) {
        // Played on this client only, in the block sound category. The final false turns off the
        // distance-based delay.
        level.playLocalSound(x, y, z, sound, SoundSource.BLOCKS, volume, pitch, false);
    }
}
