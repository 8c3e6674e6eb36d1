package fun.zalvelio.cores.client;

import fun.zalvelio.cores.CoreRegistry;
import fun.zalvelio.cores.particle.EnergyParticleOptions;
import fun.zalvelio.cores.particle.MoteParticleOptions;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side timeline of the storm activation: sound cues, a charging whirl at the ground,
 * falling drops, the tear burst and the pull inward as the rift closes.
 */
final class StormScript {
	/**
	 * Cue times are progress values and may coincide. The tear snap and thunder both fire at .55.
	 */
	private static final List<ActivationEffects.Cue> CUES = List.of(
			new ActivationEffects.Cue(0f, CoreRegistry.SOUND_SURGE, .35f, .55f),
			new ActivationEffects.Cue(.2f, CoreRegistry.SOUND_OMEN, .3f, .65f),
			new ActivationEffects.Cue(.4f, CoreRegistry.SOUND_INHALE, .5f, .6f),
			// The tear itself: the snap and the thunder together.
			new ActivationEffects.Cue(.55f, CoreRegistry.SOUND_STORM_TEAR, .95f, 1f),
			new ActivationEffects.Cue(.55f, CoreRegistry.SOUND_THUNDER, .7f, .6f),
			new ActivationEffects.Cue(.94f, CoreRegistry.SOUND_SETTLE, .4f, .65f));

	private StormScript() {}

	static void tick(Minecraft mc, ClientLevel level, ActivationEffects.Running run, float p) {
		ActivationEffects.cues(level, run, p, CUES);
		Vec3 c = Vec3.atCenterOf(run.pos);
		float s = run.scale();
		// Motes whirl up from the ground while the storm charges.
		if (p > .04f && p < .87f) {
			float build = Fx.in(p, .04f, .48f) * Fx.out(p, .75f, .12f);
			// Between 2 and 8 motes per tick, depending on build.
			for (int i = 0; i < 2 + (int) (6 * build); i++) {
				double a = level.random.nextDouble() * (float) (Math.PI * 2), r = (2 + level.random.nextDouble() * 3.2) * s;
				int life = 28 + level.random.nextInt(18);
				// Two whorls spiralling in different directions — a storm gathering, not spraying.
				int color = (i & 1) == 0 ? 0xA855F7 : 0xD79BFF;
				// Even and odd motes alternate colour and spin direction.
				float dir = (i & 1) == 0 ? 1 : -1;
				level.addParticle(MoteParticleOptions.whirling(color, 1.3f, life, true,
								dir * (.04f + .09f * build), (float) r / life, c.x, c.z),
						c.x + Math.cos(a) * r, run.groundY + 0.15, c.z + Math.sin(a) * r,
						0, (c.y - run.groundY + 1.0) / life, 0);
			}
		}
		// Drops fall from the rift height across a wide disk.
		if (p > .38f && p < .84f) {
			float drizzle = Fx.in(p, .38f, .1f) * Fx.out(p, .78f, .06f);
			for (int i = 0; i < (int) (6 * drizzle); i++) {
				// The square root spreads drops evenly over the area of a 14*s disk instead of
				// bunching at the centre.
				double a = level.random.nextDouble() * (float) (Math.PI * 2), r = Math.sqrt(level.random.nextDouble()) * 14 * s;
				level.addParticle(MoteParticleOptions.flying(i % 3 == 0 ? 0xE8CDFF : 0xA855F7, 1f,
						40, true, 0.02f), c.x + Math.cos(a) * r, c.y + 24f * s - 1.0,
						c.z + Math.sin(a) * r, 0, -.6, 0);
			}
		}
		// run.burst makes the burst fire once per run, although p stays at or above .55 for every
		// later tick.
		if (!run.burst && p >= .55f) {
			run.burst = true;
			// The tear opens: a burst of energy from the beam base.
			for (int i = 0; i < 100; i++) {
				double a = level.random.nextDouble() * (float) (Math.PI * 2), speed = (.15 + level.random.nextDouble() * .65) * s;
				level.addParticle(new EnergyParticleOptions(i % 3 == 0 ? 0xE8CDFF : 0xA855F7, 1.8f,
								30 + level.random.nextInt(20), .96f), c.x,
						c.y + CoreAim.beamBase(run.style, run.size, p), c.z, Math.cos(a) * speed,
						(level.random.nextDouble() - .5) * .6, Math.sin(a) * speed);
			}
			ActivationEffects.announce(mc, run.color.light);
		}
		// Energy drawn inward at the rift while it closes.
		if (p > .55f && p < .98f) {
			float seal = Fx.out(p, .82f, .16f);
			for (int i = 0; i < 4; i++) {
				// The spawn ring shrinks with seal, so the pull fades as the rift closes.
				double a = level.random.nextDouble() * (float) (Math.PI * 2), r = (.3 + level.random.nextDouble() * 2.2) * s * seal,
						y = c.y + 24f * s + (level.random.nextDouble() - .5) * 8f * s;
				level.addParticle(new EnergyParticleOptions(0xB96BFF, 1.1f, 22, .97f), c.x + Math.cos(a) * r, y, c.z + Math.sin(a) * r,
						-Math.cos(a) * r * .05, .03, -Math.sin(a) * r * .05);
			}
		}
	}
}
