/*
 * Runs the green core's activation once per client tick: it fires sound cues and gets or builds
 * the meadow layout through `VerdantMeadow.of`. It also spawns particles and sounds. Progress `q`
 * comes from game time since the start, and `qPrev` is one tick earlier, so any event whose time
 * falls in (qPrev, q] fires exactly once. The flag `run.burst` ensures the burst effect runs only
 * once. `VerdantBloomShape` supplies the flower head position, its opening, petal positions and
 * detach times.
 */
package fun.zalvelio.cores.client;

import fun.zalvelio.cores.ActivationClock;
import fun.zalvelio.cores.CoreRegistry;
import fun.zalvelio.cores.particle.EnergyParticleOptions;
import fun.zalvelio.cores.particle.MoteParticleOptions;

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
 * Сценарий активации зелёного ядра: звуковые метки, частицы прорастающих трав,
 * кружащей пыльцы, вспышки и опадающих лепестков.
 */
final class VerdantScript {

	private static final List<ActivationEffects.Cue> CUES = List.of(
		new ActivationEffects.Cue(0.00f, CoreRegistry.SOUND_INHALE, 0.35f, 0.80f),
		new ActivationEffects.Cue(0.25f, CoreRegistry.SOUND_GREEN_PEAK, 0.30f, 0.80f),
		new ActivationEffects.Cue(0.55f, CoreRegistry.SOUND_GREEN_PEAK, 0.90f, 1.0f),
		new ActivationEffects.Cue(0.551f, () -> SoundEvents.FLOWERING_AZALEA_PLACE, 1.0f, 0.7f),
		new ActivationEffects.Cue(0.76f, CoreRegistry.SOUND_GREEN_PEAK, 0.25f, 1.2f),
		new ActivationEffects.Cue(0.95f, CoreRegistry.SOUND_SETTLE, 0.35f, 1.2f));

	private VerdantScript() {
	}

	static void tick(Minecraft mc, ClientLevel level, ActivationEffects.Running run, float progress) {
		ActivationEffects.cues(level, run, progress, CUES);
		RandomSource random = level.random;
		Vec3 center = Vec3.atCenterOf(run.pos);
		float scale = run.scale();
		float total = run.ticks;
		// For example, with 200 ticks and 50 elapsed, q is 0.25 and qPrev is 0.245.
		float q = (level.getGameTime() - run.start) / total;
		float qPrev = (level.getGameTime() - run.start - 1.0f) / total;
		float burst = ActivationClock.burstTick(run.ticks) / total;

		// Passing the burst fraction as `birth` makes flowers sprout after the burst.
		VerdantMeadow.Field field = VerdantMeadow.of(run, level, burst);

		// Проросшие на этом такте растения дают искры, увядшие — компост.
		int born = 0;
		VerdantMeadow.Plant nearest = null;
		for (VerdantMeadow.Plant plant : field.plants()) {
			// The last plant to sprout this tick becomes the source of the sound below.
			if (plant.born() > qPrev && plant.born() <= q) {
				born++;
				nearest = plant;
				if (random.nextFloat() < 0.55f) {
					level.addParticle(ParticleTypes.HAPPY_VILLAGER,
						center.x + plant.x() + (random.nextDouble() - 0.5) * 0.5,
						center.y + plant.y() + 0.2 + random.nextDouble() * 0.4,
						center.z + plant.z() + (random.nextDouble() - 0.5) * 0.5,
						0.0, 0.0, 0.0);
				}
			}
			if (plant.wilt() > qPrev && plant.wilt() <= q && random.nextFloat() < 0.25f) {
				level.addParticle(ParticleTypes.COMPOSTER,
					center.x + plant.x(), center.y + plant.y() + 0.3, center.z + plant.z(), 0.0, 0.0, 0.0);
			}
		}
		// At most one sprout sound plays per tick, with a 0.15 chance per sprout capped at 0.6;
		// the sound changes once the burst has passed.
		if (nearest != null && random.nextFloat() < Math.min(0.6f, 0.15f * born)) {
			play(level, center.x + nearest.x(), center.y + nearest.y(), center.z + nearest.z(),
				q > burst ? SoundEvents.AZALEA_LEAVES_PLACE : SoundEvents.BONE_MEAL_USE,
				0.30f, 0.80f + random.nextFloat() * 0.4f);
		}

		// Зарядка: пылинки кружат от земли вверх к ядру.
		if (progress > 0.05f && progress < 0.53f) {
			// Motes start on a ring 2–8 × scale from the centre, and their vertical speed lifts
			// them from the ground to one block above the core over their life.
			for (int i = 0; i < 3; i++) {
				double angle = random.nextDouble() * Mth.TWO_PI;
				double radius = (2.0 + random.nextDouble() * 6.0) * scale;
				int life = 30 + random.nextInt(20);
				level.addParticle(MoteParticleOptions.whirling(run.color.mid, 0.9f, life, true, 0.035f, (float) radius / life, center.x, center.z),
					center.x + Math.cos(angle) * radius, run.groundY + 0.1, center.z + Math.sin(angle) * radius,
					0.0, (center.y - run.groundY + 1.0) / life, 0.0);
			}
		}

		VerdantBloomShape.Point head = VerdantBloomShape.centre(q, burst);
		double hx = center.x + head.x() * scale;
		double hy = center.y + head.y() * scale;
		double hz = center.z + head.z() * scale;

		// Setting the flag first ensures the 90-particle burst and the announcement happen only on
		// the first tick at or past the burst.
		if (!run.burst && q >= burst) {
			run.burst = true;
			ActivationEffects.announce(mc, run.color.light);
			for (int i = 0; i < 90; i++) {
				double angle = random.nextDouble() * Mth.TWO_PI;
				double speed = 0.10 + random.nextDouble() * 0.22;
				// Every third particle uses the light colour instead of the mid colour.
				level.addParticle(new EnergyParticleOptions(i % 3 == 0 ? run.color.light : run.color.mid, 1.2f, 50, 0.985f),
					hx, hy, hz, Math.cos(angle) * speed, (random.nextDouble() - 0.3) * 0.15, Math.sin(angle) * speed);
			}
		}

		// Пока цветок раскрыт, вокруг головы летает пыльца.
		float open = VerdantBloomShape.opening(q, burst);
		if (open > 0.5f && q < 0.86f && random.nextFloat() < 0.8f) {
			double angle = random.nextDouble() * Mth.TWO_PI;
			double r = random.nextDouble() * 3.0 * scale;
			level.addParticle(ParticleTypes.SPORE_BLOSSOM_AIR,
				hx + Math.cos(angle) * r, hy + random.nextDouble() * 1.5 * scale, hz + Math.sin(angle) * r,
				0.0, 0.0, 0.0);
		}
		// Искры с ещё не опавших лепестков: всплеск на входе в отрезок, затем понемногу.
		if (q >= 0.70f && q < 0.90f) {
			// 40 sparks spawn on the tick that enters the window, then 2 per tick.
			int spawned = qPrev < 0.70f ? 40 : 2;
			for (int i = 0; i < spawned; i++) {
				int k = random.nextInt(12);
				// Picks that land on an already falling petal are skipped, so fewer sparks than
				// planned may appear.
				if (VerdantBloomShape.fall(k, q) > 0.0f) {
					continue;
				}
				VerdantBloomShape.Point begin = VerdantBloomShape.point(k, 0.4f + random.nextFloat() * 0.6f, 0.0f, q, burst);
				level.addParticle(new EnergyParticleOptions(i % 2 == 0 ? run.color.mid : run.color.light, 0.7f, 38, 0.99f),
					center.x + begin.x() * scale, center.y + begin.y() * scale, center.z + begin.z() * scale,
					(random.nextDouble() - 0.5) * 0.08, 0.04 + random.nextDouble() * 0.05, (random.nextDouble() - 0.5) * 0.08);
			}
		}

		// Каждый лепесток слышен, когда отрывается.
		for (int k = 0; k < 12; k++) {
			// Detach times are in the same progress units as q, so each petal is heard once, on
			// the tick it crosses.
			float detach = VerdantBloomShape.detach(k);
			if (detach > qPrev && detach <= q) {
				VerdantBloomShape.Point dropped = VerdantBloomShape.point(k, 0.3f, 0.0f, detach, burst);
				play(level, center.x + dropped.x() * scale, center.y + dropped.y() * scale, center.z + dropped.z() * scale,
					SoundEvents.CHERRY_LEAVES_PLACE, 0.35f, 0.70f + random.nextFloat() * 0.3f);
			}
		}
	}

	/**
	 * With the last argument false, the sound plays without a distance delay.
	 */
	private static void play(ClientLevel level, double x, double y, double z, SoundEvent sound, float volume, float pitch) {
		level.playLocalSound(x, y, z, sound, SoundSource.BLOCKS, volume, pitch, false);
	}
}
