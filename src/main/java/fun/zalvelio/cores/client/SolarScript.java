/*
 * Spawns the Solar Core's particles and plays its sound cues, driven by activation progress p.
 * Each call to tick first fires due cues through ActivationEffects.cues, then runs every progress
 * window that contains p: whirling sand and embers with rune flames while charging (0.04 to 0.54),
 * energy motes streaming up to the hovering sun (0.2 to 0.55), a one-shot burst at 0.55 guarded by
 * run.burst, and rising embers, falling dust and rune flames in the afterglow (0.55 to 0.90).
 * Radii and heights reuse SolarFx's rune and sun constants, so the particles line up with the
 * rendered circle and sun.
 */
package fun.zalvelio.cores.client;

import fun.zalvelio.cores.CoreRegistry;
import fun.zalvelio.cores.particle.EnergyParticleOptions;
import fun.zalvelio.cores.particle.MoteParticleOptions;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * Solar Core activation particles and sound cues, driven by progress; the
 * rendered visuals live in {@link SolarFx}.
 */
final class SolarScript {
    /**
     * Palettes are sampled uniformly with r.nextInt(length), so each entry is equally likely.
     */
    static final int[] SAND = {0xE0A867, 0xC8743A, 0xB5452A, 0xEFCB8E};
    static final int[] EMBER = {0xFFC65A, 0xFF8A2A, 0xFF5A1A, 0xFFF1C2};
    /**
     * Cues are listed in ascending progress order, and three share 0.55, so the impact, burst and
     * thunder sounds all land on the climax together.
     */
    private static final List<ActivationEffects.Cue> CUES = List.of(
            new ActivationEffects.Cue(0.00f, CoreRegistry.SOUND_DESERT_AWAKEN),
            new ActivationEffects.Cue(0.03f, CoreRegistry.SOUND_DESERT_HORN),
            new ActivationEffects.Cue(0.38f, CoreRegistry.SOUND_DESERT_SURGE),
            new ActivationEffects.Cue(0.46f, CoreRegistry.SOUND_DESERT_INHALE),
            new ActivationEffects.Cue(0.48f, CoreRegistry.SOUND_INHALE),
            new ActivationEffects.Cue(0.55f, CoreRegistry.SOUND_SUN_IMPACT, 0.85f, 1.0f),
            new ActivationEffects.Cue(0.55f, CoreRegistry.SOUND_DESERT_BURST),
            new ActivationEffects.Cue(0.55f, CoreRegistry.SOUND_THUNDER),
            new ActivationEffects.Cue(0.555f, CoreRegistry.SOUND_DESERT_GONG),
            new ActivationEffects.Cue(0.56f, CoreRegistry.SOUND_DESERT_IGNITE),
            new ActivationEffects.Cue(0.70f, CoreRegistry.SOUND_DESERT_BELL),
            new ActivationEffects.Cue(0.86f, CoreRegistry.SOUND_DESERT_COOL),
            new ActivationEffects.Cue(0.88f, CoreRegistry.SOUND_SETTLE));

    private SolarScript() {}

    /**
     * The only run state written here is run.burst, which must be false until the climax so the
     * burst block fires once.
     */
    static void tick(Minecraft mc, ClientLevel level, ActivationEffects.Running run, float p) {
        Vec3 c = Vec3.atCenterOf(run.pos);
        RandomSource r = level.random;
        float s = run.scale();
        double ground = run.groundY;
        // Orbital sand pooling into the rune as the charge builds.
        float runeRadius = SolarFx.RUNE_OUTER * s;
        ActivationEffects.cues(level, run, p, CUES);
        if (p >= 0.04f && p < 0.54f) {
            // k maps the 0.04 to 0.54 window onto 0 to 1; for example at s = 1 and p = 0.29, k =
            // 0.5 and spawn = 2 + (int) 2.5 = 4 motes, rising to 11 as k nears 1.
            float k = (p - 0.04f) / 0.50f;
            int spawn = 2 + (int) (k * k * 10 * s);
            for (int n = 0; n < spawn; n++) {
                double a = r.nextDouble() * Mth.TWO_PI, rr = (3.5 + 2.5 * r.nextDouble()) * s;
                // Start heights fall anywhere from the ground up to 1.5·s above the core center.
                double y0 = ground + r.nextDouble() * (c.y + 1.5 * s - ground);
                // Sand motes whirling around the core; as the charge deepens
                // some of them become embers.
                int mlife = 50 + r.nextInt(30);
                // Embers appear only once k passes 0.25, with chance 0.25·k, so at most about a
                // quarter of the motes near the end of the charge.
                boolean ember = k > 0.25f && r.nextFloat() < 0.25f * k;
                int col = ember ? EMBER[r.nextInt(EMBER.length)] : SAND[r.nextInt(SAND.length)];
                // The vertical velocity (c.y − y0) / mlife carries a mote to core height over its
                // life, while the rr / mlife term speeds its orbit as k grows.
                level.addParticle(MoteParticleOptions.whirling(col, (ember ? 1.2f : 1.6f) + r.nextFloat(),
                        mlife, ember, 0.04f + 0.09f * k,
                        (float) (rr / mlife) * (0.6f + 0.8f * k), c.x, c.z),
                        c.x + Math.cos(a) * rr, y0, c.z + Math.sin(a) * rr, 0,
                        (c.y - y0) / mlife, 0);
            }
            // The chance 0.3 + k reaches 1 at k = 0.7, so from then on a rune-edge flame spawns
            // every tick.
            if (r.nextFloat() < 0.3f + k) {
                double a = r.nextDouble() * Mth.TWO_PI;
                level.addParticle(ParticleTypes.SMALL_FLAME, c.x + Math.cos(a) * runeRadius, ground + 0.1,
                        c.z + Math.sin(a) * runeRadius, 0, 0.02 + 0.05 * k, 0);
            }
            // Lava pops at the core just before the burst.
            if (k > 0.8f && r.nextInt(2) == 0) {
                level.addParticle(ParticleTypes.LAVA, c.x, c.y, c.z, 0, 0, 0);
            }
        }
        // Energy motes streaming in toward the sun above the core.
        if (p >= 0.2f && p < 0.55f) {
            // This is the same charge ramp as SolarFx.concentrator, so the mote count grows in
            // step with the sun's size.
            float charge = Fx.clamp01((p - 0.2f) / 0.35000002f);
            double ty = c.y + SolarFx.CONCENTRATOR_HEIGHT * s;
            // At s = 1 and charge 0.5 this gives 1 + (int) 2 = 3 motes per tick.
            int rise = 1 + (int) (4f * s * charge);
            for (int k = 0; k < rise; k++) {
                double a = r.nextDouble() * Mth.TWO_PI, rr = (1.8 + 3.2 * r.nextDouble()) * s;
                double yy = ty + (r.nextDouble() - 0.5) * 4.0 * s;
                double x = c.x + Math.cos(a) * rr, z = c.z + Math.sin(a) * rr;
                int life = 14 + r.nextInt(12);
                // Velocity is the offset to the sun divided by life, scaled by buoy; buoy rises
                // from 1.05 to 1.5, so the straight-line step covers 105% to 150% of that distance
                // over the particle's life.
                double buoy = 1.05 + 0.45 * charge;
                level.addParticle(new EnergyParticleOptions(EMBER[r.nextInt(EMBER.length)],
                        0.65f + r.nextFloat() * 0.8f, life, 0.985f), x, yy, z,
                        (c.x - x) / life * buoy, (ty - yy) / life * buoy, (c.z - z) / life * buoy);
            }
        }
        // One-shot burst at the climax.
        if (!run.burst && p >= 0.55f) {
            // The flag is set before spawning so the later ticks, where p stays at or above 0.55,
            // skip this block.
            run.burst = true;
            level.addParticle(ParticleTypes.FLASH, c.x, c.y, c.z, 0, 0, 0);
            for (int n = 0; n < 3; n++) {
                level.addParticle(ParticleTypes.EXPLOSION, c.x + (r.nextDouble() - 0.5) * s,
                        c.y + (r.nextDouble() - 0.5) * s, c.z + (r.nextDouble() - 0.5) * s, 1, 0, 0);
            }
            // The count scales linearly with s; at s = 1, 140 sand motes fly outward from just
            // above the ground.
            int burst = (int) (140 * s);
            for (int n = 0; n < burst; n++) {
                double a = r.nextDouble() * Mth.TWO_PI, v = (0.5 + 0.6 * r.nextDouble()) * s;
                level.addParticle(MoteParticleOptions.flying(SAND[r.nextInt(SAND.length)],
                        1.8f + r.nextFloat(), 30 + r.nextInt(20), false, 0.02f), c.x, ground + 0.3, c.z,
                        Math.cos(a) * v, 0.05 + 0.15 * r.nextDouble(), Math.sin(a) * v);
            }
            // A flat ring of flame bursting out from the core.
            for (int n = 0, ring = (int) (60 * s); n < ring; n++) {
                // The angle step is 2π / (60·s), which gives 60 flames around one full turn at s =
                // 1.
                double a = Mth.TWO_PI * n / (60 * s);
                level.addParticle(ParticleTypes.FLAME, c.x, c.y, c.z, Math.cos(a) * 0.35 * s, 0, Math.sin(a) * 0.35 * s);
            }
            // A glowing ember spray up from the core.
            for (int n = 0; n < (int) (40 * s); n++) {
                level.addParticle(MoteParticleOptions.flying(EMBER[r.nextInt(EMBER.length)], 1.6f,
                        40 + r.nextInt(30), true, 0.015f), c.x, c.y, c.z,
                        (r.nextDouble() - 0.5) * 0.3, 0.6 + r.nextDouble() * 0.8, (r.nextDouble() - 0.5) * 0.3);
            }
            ActivationEffects.announce(mc, run.color.light);
        }
        // Rising embers carrying heat up the column as the afterglow fades, plus
        // sinking dust.
        if (p > 0.55f && p < 0.90f) {
            // k falls linearly from 1 at p = 0.55 to about 0 at p = 0.90, thinning every afterglow
            // effect.
            float k = 1f - (p - 0.55f) / 0.34999996f;
            // At least one ember spawns per tick, plus up to 3·s more while k is high.
            for (int n = 0; n < 1 + (int) (3 * s * k); n++) {
                double a = r.nextDouble() * Mth.TWO_PI, rr = (0.6 + 1.2 * r.nextDouble()) * s;
                // Embers start at the sun's height, which is the base of SolarFx.pillar, and rise
                // from there.
                double pillarBase = c.y + SolarFx.CONCENTRATOR_HEIGHT * s;
                level.addParticle(MoteParticleOptions.flying(EMBER[r.nextInt(EMBER.length)], 1.5f, 40, true, -0.01f),
                        c.x + Math.cos(a) * rr, pillarBase + r.nextDouble() * 2, c.z + Math.sin(a) * rr,
                        0, 0.4 + r.nextDouble() * 0.6, 0);
            }
            // Red sand dust drifting down around the pillar, and flames licking
            // up from the rune circle.
            if (r.nextFloat() < 0.8f * k) {
                // Dust spawns anywhere within 10·s of the core axis, 8·s to 8·s + 4 above the
                // core.
                double a = r.nextDouble() * Mth.TWO_PI, rr = r.nextDouble() * 10 * s;
                level.addParticle(new BlockParticleOption(
                        ParticleTypes.FALLING_DUST, Blocks.RED_SAND.defaultBlockState()),
                        c.x + Math.cos(a) * rr, c.y + 8 * s + r.nextDouble() * 4, c.z + Math.sin(a) * rr,
                        0, 0, 0);
            }
            // These are the same rune-edge flames as in the charge phase, now with a chance of
            // 0.5·k that fades out with the afterglow.
            if (r.nextFloat() < 0.5f * k) {
                double a = r.nextDouble() * Mth.TWO_PI;
                level.addParticle(ParticleTypes.SMALL_FLAME, c.x + Math.cos(a) * runeRadius, ground + 0.1,
                        c.z + Math.sin(a) * runeRadius, 0, 0.04, 0);
            }
        }
    }
}
