/*
 * Steps the enchanting table activation's sounds and particles once per tick from progress p.
 * Timed cues go through ActivationEffects.cues. One-off events then fire when the moments computed
 * by EnchantSequence fall between the previous progress and p. Continuous effects run while p
 * stays inside a range. Positions come from the run's block centre and ground height, scaled by
 * run.scale() and turned by the current ring rotations. The run's burst flag keeps the burst to a
 * single firing.
 */
package fun.zalvelio.cores.client;

import fun.zalvelio.cores.ActivationStyle;
import fun.zalvelio.cores.CoreRegistry;
import fun.zalvelio.cores.particle.EnergyParticleOptions;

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

/**
 * Sounds and particles of the enchanting table activation, stepped each tick with the
 * progress {@code p}. See {@link ActivationEffects}.
 */
final class EnchantScript {
    /** Pitch ratios of an equal-tempered major scale, root to octave. */
    private static final float[] NOTES = {1.0F, 1.1225F, 1.2599F, 1.3348F, 1.4983F, 1.6818F,
            1.8877F, 2.0F};

    /** Sounds played once as progress passes each point. */
    private static final List<ActivationEffects.Cue> CUES = List.of(
            new ActivationEffects.Cue(0.0F, CoreRegistry.SOUND_INHALE, 0.30F, 1.0F),
            new ActivationEffects.Cue(0.03F, () -> SoundEvents.ENCHANTMENT_TABLE_USE, 0.8F, 0.8F),
            new ActivationEffects.Cue(0.12F, () -> SoundEvents.ENCHANTMENT_TABLE_USE, 0.8F, 1.0F),
            new ActivationEffects.Cue(0.20F, () -> SoundEvents.ENCHANTMENT_TABLE_USE, 0.6F, 1.2F),
            new ActivationEffects.Cue(0.32F, () -> SoundEvents.ENCHANTMENT_TABLE_USE, 1.0F, 1.3F),
            new ActivationEffects.Cue(0.48F, () -> SoundEvents.ENCHANTMENT_TABLE_USE, 1.0F, 0.7F),
            new ActivationEffects.Cue(0.55F, () -> SoundEvents.ENCHANTMENT_TABLE_USE, 1.0F, 0.5F),
            new ActivationEffects.Cue(0.552F, () -> SoundEvents.PLAYER_LEVELUP, 0.8F, 0.7F),
            new ActivationEffects.Cue(0.74F, () -> SoundEvents.ENCHANTMENT_TABLE_USE, 0.7F, 1.5F),
            new ActivationEffects.Cue(0.95F, CoreRegistry.SOUND_SETTLE, 0.35F, 1.2F));

    private EnchantScript() {
    }

    static void tick(Minecraft mc, ClientLevel level, ActivationEffects.Running run, float p) {
        ActivationEffects.cues(level, run, p, CUES);

        RandomSource random = level.random;
        Vec3 c = Vec3.atCenterOf(run.pos);
        float s = run.scale();
        float t = level.getGameTime() - run.start;
        // All event moments here are non-negative, so if this returns -1 every moment at or below
        // p counts as crossed on this tick.
        float was = ActivationEffects.progress(run.pos, -1.0F);
        double ground = run.groundY + 0.1;
        // The eye is the point the enchant particles converge on and the burst erupts from: the
        // block centre raised by the beam base for this style, size and progress.
        double eye = c.y + CoreAim.beamBase(ActivationStyle.ENCHANT, run.size, p);

        // The ring rotations are read each tick so effects appear where each glyph or node is
        // drawn at that moment.
        float outer = EnchantFx.rotOuter(t, p);
        float middle = EnchantFx.rotMiddle(t, p);

        // Outer ring glyphs as they are written: a page turn on every third, enchant particles
        // drawn to the eye.
        float rOuter = (EnchantSequence.R_OUTER - 0.5F) * s;
        // Outer glyphs are written at 0.06 + i * 0.003, so i = 0..35 runs to 0.165; the i % 3 test
        // gives 12 page turns (i = 0, 3, ..., 33).
        for (int i = 0; i < EnchantSequence.OUTER; i++) {
            float at = EnchantSequence.outerWritten(i);
            if (crossed(was, p, at)) {
                float a = outer + Mth.TWO_PI * i / EnchantSequence.OUTER;
                double x = c.x + Mth.cos(a) * rOuter;
                double z = c.z + Mth.sin(a) * rOuter;
                if ((i % 3) == 0) {
                    play(level, x, ground, z, SoundEvents.BOOK_PAGE_TURN, 0.45F, 0.9F + 0.3F * random.nextFloat());
                }
                toEye(level, random, x, ground, z, c, eye, 3);
            }
        }

        // Middle ring glyphs, likewise.
        float rMiddle = (EnchantSequence.R_MIDDLE - 0.4F) * s;
        for (int i = 0; i < EnchantSequence.MIDDLE; i++) {
            float at = EnchantSequence.middleWritten(i);
            if (crossed(was, p, at)) {
                float a = middle + Mth.TWO_PI * i / EnchantSequence.MIDDLE;
                double x = c.x + Mth.cos(a) * rMiddle;
                double z = c.z + Mth.sin(a) * rMiddle;
                // Middle glyphs are written from 0.15 to 0.219; i % 3 == 1 picks 8 of the 24 (i =
                // 1, 4, ..., 22), offset from the outer ring's pattern.
                if ((i % 3) == 1) {
                    play(level, x, ground, z, SoundEvents.BOOK_PAGE_TURN, 0.4F, 1.1F + 0.3F * random.nextFloat());
                }
                toEye(level, random, x, ground, z, c, eye, 2);
            }
        }

        // Each node chimes the next note of the scale and throws a small spray.
        for (int k = 0; k < EnchantSequence.NODES; k++) {
            // Nodes light at 0.26 + k * 0.008, the last at 0.316, just before the glyphs start
            // lifting at 0.32.
            if (crossed(was, p, EnchantSequence.node(k))) {
                float a = middle + Mth.TWO_PI * k / EnchantSequence.NODES;
                float r = EnchantSequence.R_STAR * s;
                double x = c.x + Mth.cos(a) * r;
                double z = c.z + Mth.sin(a) * r;
                // NOTES[k] climbs the scale node by node, with the note block an octave lower
                // (ratio halved); indexing needs NODES no larger than NOTES.length, currently 8
                // each.
                play(level, x, ground, z, SoundEvents.NOTE_BLOCK_CHIME.value(), 0.7F, NOTES[k] * 0.5F);
                play(level, x, ground, z, SoundEvents.AMETHYST_BLOCK_CHIME, 0.5F, NOTES[k]);
                // Sixteen sparks alternate white and the run's light colour, sprayed outward at
                // 0.04 to 0.12 and upward at 0.05 to 0.15.
                for (int n = 0; n < 16; n++) {
                    double ang = random.nextDouble() * Mth.TWO_PI;
                    double speed = 0.04 + random.nextDouble() * 0.08;
                    level.addParticle(new EnergyParticleOptions(
                                    (n % 2) == 0 ? 0xffffff : run.color.light, 0.8F, 24, 0.93F),
                            x, ground + 0.1, z,
                            Math.cos(ang) * speed, 0.05 + random.nextDouble() * 0.1, Math.sin(ang) * speed);
                }
            }
        }

        // Page turns as the outer glyphs lift, on every fourth.
        for (int i = 0; i < EnchantSequence.OUTER; i++) {
            // Lift moments are 0.32 + i * 0.003; i % 4 == 0 gives 9 page turns, one block above
            // the ground.
            if (crossed(was, p, EnchantSequence.LIFT + i * EnchantSequence.LIFT_STEP) && (i % 4) == 0) {
                float a = outer + Mth.TWO_PI * i / EnchantSequence.OUTER;
                play(level, c.x + Mth.cos(a) * rOuter, ground + 1.0, c.z + Mth.sin(a) * rOuter,
                        SoundEvents.BOOK_PAGE_TURN, 0.35F, 1.4F + 0.3F * random.nextFloat());
            }
        }

        // Particles drawn from the outer ring and the nodes toward the eye before the burst.
        if (p > EnchantSequence.LIFT && p < EnchantSequence.CHARGE) {
            float a = outer + random.nextFloat() * Mth.TWO_PI;
            toEye(level, random, c.x + Mth.cos(a) * rOuter, ground, c.z + Mth.sin(a) * rOuter, c, eye, 2);
        }
        if (EnchantSequence.threads(p) > 0.2F) {
            for (int k = 0; k < EnchantSequence.NODES; k++) {
                // Each node sends particles on about half the ticks while the threads are showing.
                if (random.nextFloat() > 0.5F) {
                    continue;
                }
                float a = middle + Mth.TWO_PI * k / EnchantSequence.NODES;
                float r = EnchantSequence.R_STAR * s;
                toEye(level, random, c.x + Mth.cos(a) * r, ground, c.z + Mth.sin(a) * r, c, eye, 2);
            }
        }

        // The burst.
        if (!run.burst && p >= EnchantSequence.BURST) {
            run.burst = true;
            ActivationEffects.announce(mc, run.color.light);
            for (int k = 0; k < 140; k++) {
                double ang = random.nextDouble() * Mth.TWO_PI;
                double speed = 0.12 + random.nextDouble() * 0.32;
                // k % 3 cycles white, mid and light colour, so the 140 particles split 47, 47 and
                // 46.
                int colour = (k % 3) == 0 ? 0xffffff : (k % 3) == 1 ? run.color.mid : run.color.light;
                level.addParticle(new EnergyParticleOptions(
                                colour, 1.2F, 46, 0.96F),
                        c.x, eye, c.z, Math.cos(ang) * speed, (random.nextDouble() - 0.4) * 0.25,
                        Math.sin(ang) * speed);
            }
        }

        // The shockwave, an expanding ring on the ground.
        float shock = EnchantSequence.shock(p);
        // shock climbs from 0 at p = 0.55 to 1 at 0.60, and the ring stops there; the radius eases
        // out from the middle radius to 10 * s beyond it.
        if (p >= EnchantSequence.BURST && shock < 1.0F) {
            double r = rMiddle + Fx.easeOut(shock) * 10.0F * s;
            for (int k = 0; k < 10; k++) {
                double ang = random.nextDouble() * Mth.TWO_PI;
                level.addParticle(ParticleTypes.ENCHANTED_HIT,
                        c.x + Math.cos(ang) * r, ground + 0.2, c.z + Math.sin(ang) * r,
                        Math.cos(ang) * 0.4, 0.15, Math.sin(ang) * 0.4);
            }
        }

        // Particles rising in the beam while it is visible.
        if (EnchantSequence.beam(p) > 0.3F) {
            for (int k = 0; k < 2; k++) {
                double ang = random.nextDouble() * Mth.TWO_PI;
                double rr = random.nextDouble() * 0.7 * s;
                level.addParticle(new EnergyParticleOptions(
                                k == 0 ? 0xffffff : run.color.light, 0.7F, 34, 1.0F),
                        c.x + Math.cos(ang) * rr, eye + 1.0 + random.nextDouble() * 3.0 * s,
                        c.z + Math.sin(ang) * rr, 0.0, 0.6, 0.0);
            }
        }

        // A quiet experience sound as every second snowflake lands.
        for (int i = 0; i < EnchantSequence.OUTER; i++) {
            // snowStart plus FALL is the landing moment; snowOrder scatters the start times, so
            // taking even indices sounds 18 flakes spread through the snowfall rather than every
            // other landing in time.
            if (crossed(was, p, EnchantSequence.snowStart(i) + EnchantSequence.FALL) && (i % 2) == 0) {
                double ang = random.nextDouble() * Mth.TWO_PI;
                double r = random.nextDouble() * EnchantSequence.ORBIT_R[2] * s;
                play(level, c.x + Math.cos(ang) * r, ground, c.z + Math.sin(ang) * r,
                        SoundEvents.EXPERIENCE_ORB_PICKUP, 0.12F, 1.2F + 0.8F * random.nextFloat());
            }
        }
    }

    /** Enchant particles spawned above the eye, moving toward the given point. */
    private static void toEye(ClientLevel level, RandomSource random, double x, double y, double z, Vec3 c,
            double eye, int count) {
        // Every particle starts at the same point 1.2 above the eye; its velocity is the offset to
        // the target plus up to 0.3 of sideways jitter and 0.4 of upward jitter.
        double tx = c.x;
        double ty = eye + 1.2;
        double tz = c.z;
        for (int k = 0; k < count; k++) {
            level.addParticle(ParticleTypes.ENCHANT, tx, ty, tz,
                    x - tx + (random.nextDouble() - 0.5) * 0.6,
                    y - ty + random.nextDouble() * 0.4,
                    z - tz + (random.nextDouble() - 0.5) * 0.6);
        }
    }

    /** True when {@code at} has been passed going up, so each event fires once. */
    private static boolean crossed(float was, float p, float at) {
        // If one tick jumps past several moments, all of them fire on that tick; a moment equal to
        // the previous progress does not fire again.
        return was < at && p >= at;
    }

    private static void play(ClientLevel level, double x, double y, double z, SoundEvent sound,
            float volume, float pitch) {
        // The sound plays only on this client, in the block category, with no distance delay.
        level.playLocalSound(x, y, z, sound, SoundSource.BLOCKS, volume, pitch, false);
    }
}
