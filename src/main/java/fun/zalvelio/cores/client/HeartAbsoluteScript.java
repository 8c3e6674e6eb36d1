/*
 * Plays client-side sound, screen-shake and particle cues for the absolute heart trials from a
 * State snapshot and the current game tick. The snapshot supplies the seed, stage start, arena
 * centre and a flat array of marks. events switches on the trial kind and fires cues when the
 * trial tick a or the game tick now hits an exact value, so a tick value that is never passed
 * plays no cue. marks compares the previous and current snapshots and sounds only tags that newly
 * appear. sparks and wind run on the same clock: the game tick minus the start minus an 80-tick
 * lead-in. Every position is an offset from s.centre(), applied in at.
 */
package fun.zalvelio.cores.client;

import static fun.zalvelio.cores.client.HeartTrialClient.seen;
import static fun.zalvelio.cores.client.HeartTrialClient.shake;

import fun.zalvelio.cores.CoreRegistry;
import fun.zalvelio.cores.HeartAbsolute;
import fun.zalvelio.cores.HeartProtocol;
import fun.zalvelio.cores.HeartProtocol.Kind;
import fun.zalvelio.cores.client.HeartTrialClient.State;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Scripted sound and particle cues for the absolute heart trials.
 *
 * <p>
 * {@link #events} plays the timed cues of each trial, {@link #marks} sounds
 * newly arrived marks, {@link #sparks} spawns ambient particles and
 * {@link #wind} pushes the local player during the storm.
 */
final class HeartAbsoluteScript {

	private HeartAbsoluteScript() {
	}

	/**
	 * a is the trial tick that every timed cue below is matched against. ey is the height used for
	 * eye-level cues. now is the game tick, compared with the tick at which a mark was first seen
	 * (seen) for mark-driven blows.
	 */
	static void events(ClientLevel level, State s, Kind kind, int a, float ey, long now) {
		// Seed used to derive island, shrieker and random-bolt positions, so every client places
		// them alike.
		int m = s.seed();
		switch (kind) {
			case VINES -> {
				// Cues are timed from the start of the current round.
				if (a >= HeartAbsolute.STAGE_LENGTH) {
					break;
				}
				int attack = HeartAbsolute.leafRound(a);
				// local counts ticks from the start of the current leaf round: round index times
				// LEAF_ROUND is subtracted from a.
				int local = a - attack * HeartAbsolute.LEAF_ROUND;
				if (local == 0) {
					at(level, s, 0, 1, 0, SoundEvents.AZALEA_LEAVES_PLACE, 4f, 0.5f);
				}
				// The rustle repeats every 6 ticks while the leaves grow, and its pitch rises with
				// local. At local 6 the pitch is 0.675; at local 60 it is 1.35.
				if (local > 0 && local < HeartAbsolute.LEAF_GROW && local % 6 == 0) {
					at(level, s, 0, 1, 0, SoundEvents.AZALEA_LEAVES_HIT, 3f, 0.6f + local / 80f);
				}
				if (local == HeartAbsolute.LEAF_GROW) { // wall erected
					heart(level, s, 0, 1, 0, "wall", 3f, 0.7f);
				}
				if (local == HeartAbsolute.BLIGHT_FROM) { // blight point placed
					// Adding π puts the placement cue on the opposite side of blightAngle, 22
					// blocks out. The spreading cues below use blightAngle itself at the
					// blightFront distance.
					float ang = HeartAbsolute.blightAngle(s.seed(), attack) + (float) Math.PI;
					at(level, s, Math.cos(ang) * 22, 1, Math.sin(ang) * 22, SoundEvents.SCULK_BLOCK_SPREAD,
							4f, 0.5f);
					heart(level, s, Math.cos(ang) * 22, 1, Math.sin(ang) * 22, "alarm", 2.5f, 0.7f);
				}
				// Spread sounds fire every 30 ticks after the blight is placed and stop before
				// tick 444, where the breach cue takes over.
				if (local > HeartAbsolute.BLIGHT_FROM && local % 30 == 0 && local < 444) {
					float ang = HeartAbsolute.blightAngle(s.seed(), attack);
					float front = HeartAbsolute.blightFront(local);
					at(level, s, Math.cos(ang) * front, 1, Math.sin(ang) * front, SoundEvents.SCULK_BLOCK_SPREAD,
							2.5f, 0.6f);
				}
				if (local == 444) { // wall breached
					at(level, s, 0, 1, 0, SoundEvents.AZALEA_LEAVES_BREAK, 4f, 0.5f);
				}
			}
			case SIGIL -> {
				int period = HeartAbsolute.SIGIL_CYCLE;
				// The sigil pattern repeats, so cues are keyed to the position within each
				// SIGIL_CYCLE.
				int local = a % period;
				if (local == HeartAbsolute.RUNE_SHOW) {
					at(level, s, 0, ey, 0, SoundEvents.ENCHANTMENT_TABLE_USE, 3f, 0.6f);
				}
				// toResolve counts down to SEAL_CLOSE. The alarms at 60, 40, 25, 15, 8 and 3 ticks
				// rise in pitch, from 1.6 at 60 to 2.17 at 3.
				int toResolve = HeartAbsolute.SEAL_CLOSE - local;
				if (toResolve == 60 || toResolve == 40 || toResolve == 25 || toResolve == 15 || toResolve == 8
						|| toResolve == 3) {
					heart(level, s, 0, ey, 0, "alarm", 0.6f, 1.6f + (60 - toResolve) * 0.01f);
				}
			}
			case MATRIX -> {
				int round = a / HeartAbsolute.MATRIX_CYCLE;
				int local = a % HeartAbsolute.MATRIX_CYCLE;
				// Each round has its own close tick from matrixClose, so the countdown and the
				// burn follow that round's timing.
				int close = HeartAbsolute.matrixClose(round);
				if (a >= HeartAbsolute.STAGE_LENGTH) {
					break;
				}
				if (local == HeartAbsolute.MATRIX_SHOW) {
					at(level, s, 0, ey, 0, SoundEvents.NOTE_BLOCK_CHIME.value(), 3f, 1.0f);
				}
				// Countdown ticks speed up over the last thirty ticks before the close.
				int toClose = close - local;
				// From 60 down to 31 ticks left, a tick sounds every 10 ticks (60, 50, 40). From
				// 30 down to 5 it sounds every 5. Pitch climbs from 1.0 at 60 to 1.55 at 5; zero
				// is excluded because the close cue handles it.
				if (toClose > 0 && toClose <= 60 && toClose % (toClose > 30 ? 10 : 5) == 0) {
					at(level, s, 0, ey, 0, SoundEvents.NOTE_BLOCK_BIT.value(), 2f, 1.0f + (60 - toClose) * 0.01f);
				}
				if (local == close) {
					heart(level, s, 0, 1, 0, "burn", 3f, 1.0f);
					shake(s.centre(), 0.3f, 40);
				}
			}
			case TIMESTOP -> {
				if (a < HeartAbsolute.TS_START) {
					break;
				}
				// n is the tick within the current time-stop cycle, counted from TS_START. Nothing
				// plays before TS_START.
				int n = (a - HeartAbsolute.TS_START) % HeartAbsolute.TS_CYCLE;
				if (n == 0) {
					at(level, s, 0, ey, 0, SoundEvents.BEACON_DEACTIVATE, 3f, 0.5f);
					at(level, s, 0, ey, 0, SoundEvents.BELL_BLOCK, 2f, 0.5f);
					shake(s.centre(), 0.2f, 40);
				}
				if (n < HeartAbsolute.TS_FREEZE && n % 10 == 0) {
					// Hat ticks every 10 ticks until the freeze, with pitch alternating between
					// 0.7 on multiples of 20 and 0.9 between them.
					at(level, s, 0, ey, 0, SoundEvents.NOTE_BLOCK_HAT.value(), 1.5f, n % 20 == 0 ? 0.7f : 0.9f);
				}
				if (n == HeartAbsolute.TS_FREEZE) {
					at(level, s, 0, ey, 0, SoundEvents.BELL_RESONATE, 2.5f, 1.4f);
					heart(level, s, 0, ey, 0, "extreme_release", 2.5f, 1.3f);
					shake(s.centre(), 0.25f, 40);
				}
			}
			case SPLIT -> {
				if (a == HeartAbsolute.SPLIT_WARN) {
					at(level, s, 0, 1, 0, SoundEvents.END_PORTAL_SPAWN, 3f, 0.6f);
					shake(s.centre(), 0.5f, 40);
				}
				int local = a % HeartAbsolute.SPLIT_CYCLE;
				// Two resonances per split cycle after the warning: a high one at local 186 and a
				// low one at 244.
				if (a >= HeartAbsolute.SPLIT_WARN && (local == 186 || local == 244)) {
					at(level, s, 0, 1, 0, SoundEvents.AMETHYST_BLOCK_RESONATE, 3f, local == 186 ? 1.2f : 0.7f);
				}
				for (int i = 0; i < HeartAbsolute.ISLANDS; i++) {
					// Offsetting island i by 20 ticks staggers the rings. Island i pulses when a +
					// 20i is a multiple of ISLAND_RING_EVERY, at the position island(m, i, a)
					// gives for that tick.
					if (a >= HeartAbsolute.SPLIT_WARN && (a + i * 20) % HeartAbsolute.ISLAND_RING_EVERY == 0) {
						float[] ring = HeartAbsolute.island(m, i, a);
						heart(level, s, ring[0], 0.5, ring[1], "wave", 1.5f, 1.2f + i * 0.1f);
					}
				}
			}
			case EYE -> {
				if (a == 0) {
					at(level, s, 0, HeartAbsolute.EYE_Y, 0, SoundEvents.ENDER_EYE_DEATH, 4f, 0.45f);
				}
				if (a == HeartAbsolute.EYE_OPEN) {
					at(level, s, 0, HeartAbsolute.EYE_Y, 0, SoundEvents.ENDER_DRAGON_GROWL, 2f, 1.6f);
				}
				// Each tear is launched at its lock tick and blows 24 ticks later.
				for (int i = 0; i < HeartAbsolute.tears(); i++) {
					int t = HeartAbsolute.tearLock(i);
					if (a == t) {
						// spots returns every position carrying this tear's tag, so a launch
						// sounds at each marked spot.
						for (float[] p : spots(s, HeartAbsolute.TAG_TEAR + i)) {
							at(level, s, p[0], 4, p[1], SoundEvents.ENDER_EYE_LAUNCH, 2.5f, 0.6f);
						}
					}
					if (a == t + HeartAbsolute.TEAR_TELL) {
						for (float[] p : spots(s, HeartAbsolute.TAG_TEAR + i)) {
							blow(level, s, p[0], p[1], 0.5f);
						}
					}
				}
				// Blink marks, tags from TAG_BLINK up to but not including TAG_TEAR, blow
				// BLINK_TELL ticks after each was first seen.
				seenBlows(level, s, HeartAbsolute.TAG_BLINK, HeartAbsolute.TAG_TEAR, HeartAbsolute.BLINK_TELL, now, 0.6f);
			}
			case SILENT -> {
				if (a % HeartAbsolute.SHRIEKER_PERIOD == 0) {
					// On each shrieker period all shriekers sound at once, each pitched 0.05
					// higher than the previous one.
					for (int i = 0; i < HeartAbsolute.SHRIEKERS; i++) {
						float[] p = HeartAbsolute.shrieker(m, a, i);
						at(level, s, p[0], 0.5, p[1], SoundEvents.SCULK_SHRIEKER_SHRIEK, 1.6f, 0.8f + i * 0.05f);
					}
				}
				// Sonic charge and boom, timed from when each target mark was first seen.
				for (int i = 0; i < 50; i++) {
					int tag = HeartAbsolute.TAG_SONIC + i;
					long at = seen(s, tag);
					// A negative seen time means the tag has not been observed, so no charge or
					// boom is scheduled for it.
					if (at < 0) {
						continue;
					}
					for (float[] p : spots(s, tag)) {
						if (now == at + 1) {
							at(level, s, 0, ey, 0, SoundEvents.WARDEN_SONIC_CHARGE, 3f, 1.0f);
						}
						if (now == at + HeartAbsolute.SONIC_TELL) {
							// The boom plays halfway between the centre and the target spot, and
							// the shake is centred on the spot itself.
							at(level, s, p[0] * 0.5f, 1, p[1] * 0.5f, SoundEvents.WARDEN_SONIC_BOOM, 4f, 1.0f);
							shake(s.centre().add(p[0], 0, p[1]), 0.6f, 24);
						}
					}
				}
			}
			case PULSAR -> {
				if (a == 20) {
					heart(level, s, 0, ey, 0, "laser_charge", 3f, 0.7f);
				}
				if (a == HeartAbsolute.PULSAR_ON) {
					heart(level, s, 0, 1, 0, "laser_ignite", 3f, 0.7f);
				}
			}
			case STORM -> {
				if (a == 20) {
					heart(level, s, 0, 1, 0, "cover_rise", 2.5f, 1.0f);
				}
				if (a == HeartAbsolute.STORM_ON) {
					at(level, s, 0, 8, 0, SoundEvents.ELYTRA_FLYING, 2f, 0.6f);
				}
				// Random strikes at their seeded times.
				for (int i = 0; i < HeartAbsolute.randomBolts(); i++) {
					// randomBolt yields x, z and the strike tick in b[2], all derived from the
					// seed.
					float[] b = HeartAbsolute.randomBolt(m, i);
					if (a == (int) b[2]) {
						thunder(level, s, b[0], b[1]);
					}
				}
				// Each lock telegraph is followed by thunder 18 ticks later.
				for (int i = 0; i < HeartAbsolute.bolts(); i++) {
					if (a == HeartAbsolute.boltLock(i)) {
						for (float[] p : spots(s, HeartAbsolute.TAG_BOLT + i)) {
							heart(level, s, p[0], 1, p[1], "lock", 2.5f, 1.4f);
						}
					}
					// The thunder lands at the lock tick plus BOLT_TELL, at the same spots as the
					// lock telegraph.
					if (a == HeartAbsolute.boltLock(i) + HeartAbsolute.BOLT_TELL) {
						for (float[] p : spots(s, HeartAbsolute.TAG_BOLT + i)) {
							thunder(level, s, p[0], p[1]);
						}
					}
				}
			}
			case NEXUS -> {
				if (a == 0) {
					at(level, s, 0, 1, 0, SoundEvents.END_PORTAL_SPAWN, 3f, 0.5f);
					shake(s.centre(), 0.5f, 40);
				}
				if (a == 40) {
					heart(level, s, 0, ey, 0, "laser_ignite", 3f, 0.8f);
				}
				if (a == 430) {
					heart(level, s, 0, 1, 0, "laser_ignite", 3f, 0.7f);
				}
				for (int i = 0; i < HeartAbsolute.nexusTears(); i++) {
					int lock = HeartAbsolute.nexusTearLock(i);
					if (a == lock) {
						for (float[] p : spots(s, HeartAbsolute.TAG_NEXUS_TEAR + i)) {
							heart(level, s, p[0], 1, p[1], "lock", 2.5f, 1.2f);
						}
					}
					// Nexus tears blow NEXUS_TEAR_TELL ticks after their lock cue, at each spot
					// carrying the tear's tag.
					if (a == lock + HeartAbsolute.NEXUS_TEAR_TELL) {
						for (float[] p : spots(s, HeartAbsolute.TAG_NEXUS_TEAR + i)) {
							blow(level, s, p[0], p[1], 0.5f);
						}
					}
				}
				if (a == HeartAbsolute.HOLD_FROM) {
					at(level, s, 0, ey, 0, SoundEvents.BEACON_ACTIVATE, 4f, 0.6f);
					shake(s.centre(), 0.4f, 40);
				}
				float ring = HeartAbsolute.nexusRing(a);
				// nexusRing yields NaN when it has no value. The wave sounds only on ticks where
				// it is exactly zero.
				if (!Float.isNaN(ring) && ring == 0f) {
					heart(level, s, 0, 0.5, 0, "wave", 2f, 1.0f);
				}
			}
		}

		// Shard blows, 18 ticks after each shard mark is seen.
		if (HeartAbsolute.shards(kind)) {
			seenBlows(level, s, HeartAbsolute.TAG_HUNT, HeartAbsolute.TAG_HUNT + HeartAbsolute.HUNTS, HeartAbsolute.HUNT_TELL, now, 0.5f);
		}
	}

	/**
	 * Plays the sounds of marks that were not present in the previous state of
	 * the same stage and start.
	 */
	static void marks(State old, State s) {
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		if (level == null || !HeartProtocol.absolute(s.seed())) {
			return;
		}
		// With no previous state, or a new stage or start, every mark counts as new. Otherwise
		// only tags absent from the old marks sound.
		boolean first = old == null || old.stage() != s.stage() || old.start() != s.start();
		float[] marks = s.marks();
		// Marks are (tag, x, z) triples. The i + 2 bound skips an incomplete trailing triple.
		for (int i = 0; i + 2 < marks.length; i += 3) {
			int tag = (int) marks[i];
			// marked returns the positions of a tag in the old marks; an empty result means the
			// tag just appeared.
			if (!first && HeartProtocol.marked(old.marks(), tag).length > 0) {
				continue;
			}
			float x = marks[i + 1], z = marks[i + 2];
			if (tag >= HeartAbsolute.TAG_SHARD && tag < HeartAbsolute.TAG_CARRY) {
				at(level, s, x, 1, z, SoundEvents.AMETHYST_BLOCK_CHIME, 3f, 0.8f);
				at(level, s, x, 1, z, SoundEvents.AMETHYST_CLUSTER_PLACE, 2f, 0.6f);
			} else if (tag >= HeartAbsolute.TAG_CARRY && tag < HeartAbsolute.TAG_PYLON) {
				// Played at the participant's own position.
				Player player = s.participant(tag - HeartAbsolute.TAG_CARRY);
				if (player != null) {
					level.playLocalSound(player.getX(), player.getY() + 1, player.getZ(),
							SoundEvents.AMETHYST_CLUSTER_BREAK,
							SoundSource.HOSTILE, 2f, 1.4f, false);
				}
			} else if (tag >= HeartAbsolute.TAG_PYLON && tag < HeartAbsolute.TAG_BREAK) {
				Kind trial = s.kind();
				if (trial != null) {
					// For pylons the mark's x value is passed into pylon, which returns the
					// position to play at, rather than being used as a coordinate.
					float[] p = HeartAbsolute.pylon(s.seed(), trial, tag - HeartAbsolute.TAG_PYLON, x);
					at(level, s, p[0], 2, p[1], SoundEvents.BEACON_ACTIVATE, 4f, 1.0f);
					at(level, s, p[0], 2, p[1], SoundEvents.RESPAWN_ANCHOR_CHARGE, 3f, 0.8f);
				}
			} else if (tag == HeartAbsolute.TAG_BREAK) {
				at(level, s, 0, s.eye(), 0, SoundEvents.GLASS_BREAK, 4f, 0.5f);
				at(level, s, 0, s.eye(), 0, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), 4f, 0.6f);
				shake(s.centre(), 0.8f, 60);
				// A break also flashes storm lighting at the centre, starting from the current
				// game tick.
				StormWeather.flash(s.centre(), level.getGameTime(), 10, 14f);
			} else if (tag == HeartAbsolute.TAG_PUNISH) {
				heart(level, s, 0, s.eye(), 0, "strike", 4f, 0.6f);
				shake(s.centre(), 0.7f, 60);
			} else if (tag >= HeartAbsolute.TAG_BURST && tag < HeartAbsolute.TAG_BOLT) {
				at(level, s, x, 1, z, SoundEvents.GENERIC_EXPLODE.value(), 2.5f, 1.2f);
				level.addParticle(ParticleTypes.EXPLOSION, s.centre().x + x, s.centre().y + 1, s.centre().z + z,
						0, 0, 0);
				shake(s.centre().add(x, 0, z), 0.5f, 20);
			} else if (tag >= HeartAbsolute.TAG_HUNT && tag < HeartAbsolute.TAG_HUNT + HeartAbsolute.HUNTS) {
				at(level, s, x, 1, z, SoundEvents.NOTE_BLOCK_BIT.value(), 2.5f, 0.5f);
				at(level, s, x, 1, z, SoundEvents.ENDERMAN_TELEPORT, 1.5f, 1.9f);
			} else if (tag >= HeartAbsolute.TAG_BLINK && tag < HeartAbsolute.TAG_TEAR) {
				at(level, s, x, 1, z, SoundEvents.ENDERMAN_TELEPORT, 2.5f, 0.5f);
			} else if (tag >= HeartAbsolute.TAG_SEAL_OK && tag < HeartAbsolute.TAG_SEAL_FAIL) {
				at(level, s, 0, s.eye(), 0, SoundEvents.BEACON_POWER_SELECT, 4f, 1.2f);
			} else if (tag >= HeartAbsolute.TAG_SEAL_FAIL && tag < HeartAbsolute.TAG_HOLD) {
				heart(level, s, 0, 1, 0, "strike", 3.5f, 0.9f);
				shake(s.centre(), 0.5f, 40);
			}
		}
	}

	/**
	 * Ambient particles: shard glow, sculk souls over the shriekers and flames on
	 * Pulsar's hot ground.
	 */
	static void sparks(ClientLevel level, State s, long now) {
		Kind trial = s.kind();
		if (trial == null || !HeartAbsolute.owns(trial)) {
			return;
		}
		// Particles wait out the first 80 ticks after start. t is the trial clock passed to the
		// position helpers.
		float t = now - s.start() - 80;
		if (t < 0) {
			return;
		}

		Vec3 c = s.centre();
		float[] marks = s.marks();
		// Shard glow every third tick.
		for (int i = 0; i + 2 < marks.length; i += 3) {
			int tag = (int) marks[i];
			// Only shard tags glow, and only on every third game tick, to limit particle load.
			if (tag < HeartAbsolute.TAG_SHARD || tag >= HeartAbsolute.TAG_CARRY || now % 3 != 0) {
				continue;
			}
			float[] p = HeartAbsolute.shardAt(s.seed(), trial, tag - HeartAbsolute.TAG_SHARD, marks[i + 1], marks[i + 2], t);
			// Each glow is jittered by up to half a block on x and z around the shard's current
			// position.
			level.addParticle(ParticleTypes.END_ROD, c.x + p[0] + (level.random.nextDouble() - 0.5), c.y + 0.5,
					c.z + p[1] + (level.random.nextDouble() - 0.5), 0, 0.05, 0);
		}
		// Every fourth tick one randomly chosen shrieker emits a soul.
		if (trial == Kind.SILENT && (now & 3) == 0) {
			float[] p = HeartAbsolute.shrieker(s.seed(), t, level.random.nextInt(HeartAbsolute.SHRIEKERS));
			level.addParticle(ParticleTypes.SCULK_SOUL, c.x + p[0], c.y + 0.3, c.z + p[1], 0, 0.04, 0);
		}
		// Random points within 24 blocks; flame only where the ground is hot.
		if (trial == Kind.PULSAR && (now & 1) == 0) {
			float x = (level.random.nextFloat() - 0.5f) * 44f;
			float z = (level.random.nextFloat() - 0.5f) * 44f;
			// x and z each lie within ±22, but 576 is 24 squared. The test therefore trims the
			// square's corners, which reach about 31 blocks out.
			if (x * x + z * z < 576f
					&& HeartAbsolute.hot(s.seed(), t, x, z)) {
				level.addParticle(ParticleTypes.SMALL_FLAME, c.x + x, c.y + 0.1, c.z + z, 0, 0.03, 0);
			}
		}
	}

	/**
	 * Pushes the local participant with the storm's wind, unless sheltered in the
	 * lee.
	 */
	static void wind(Minecraft mc, State s, long now) {
		LocalPlayer player = mc.player;
		if (player == null || s.kind() != Kind.STORM || player.isSpectator() || player.isCreative()) {
			return;
		}
		boolean inside = false;
		// At least slot 0 is checked even if players() reports zero. Membership is by identity
		// with the local player.
		for (int i = 0; i < Math.max(1, s.players()); i++) {
			inside |= s.participant(i) == player;
		}
		if (!inside) { // only participants feel the wind
			return;
		}
		float t = now - s.start() - 80;
		// Wind acts only from STORM_ON until the end of the storm trial, on the same start + 80
		// clock as sparks.
		if (t < HeartAbsolute.STORM_ON || t >= HeartProtocol.length(Kind.STORM)) {
			return;
		}
		Vec3 rel = player.position().subtract(s.centre());
		if (HeartAbsolute.lee(s.seed(), t, (float) rel.x, (float) rel.z)) {
			return;
		}
		float[] w = HeartAbsolute.wind(s.seed(), t);
		// w[0] and w[1] give the direction and w[2] the strength. The push is added to the current
		// velocity, so it builds up over successive calls.
		player.setDeltaMovement(player.getDeltaMovement().add(w[0] * w[2], 0, w[1] * w[2]));
	}

	private static float[][] spots(State s, int tag) {
		return HeartProtocol.marked(s.marks(), tag);
	}

	/**
	 * Fires a blow for each mark with a tag in [from, to) exactly tell ticks after that tag was
	 * first seen.
	 */
	private static void seenBlows(ClientLevel level, State s, int from, int to, int tell, long now, float volume) {
		float[] marks = s.marks();
		for (int i = 0; i + 2 < marks.length; i += 3) {
			int tag = (int) marks[i];
			if (tag < from || tag >= to) {
				continue;
			}
			long at = seen(s, tag);
			if (at >= 0 && now == at + tell) {
				blow(level, s, marks[i + 1], marks[i + 2], volume);
			}
		}
	}

	private static void blow(ClientLevel level, State s, float x, float z, float volume) {
		// Volume scales as 3 × volume + 1, so 0.5 gives 2.5 and 0.6 gives 2.8.
		heart(level, s, x, 1, z, "strike", 3f * volume + 1f, 1.0f);
		shake(s.centre().add(x, 0, z), 0.5f, 22);
		Vec3 c = s.centre();
		// Fourteen rod particles burst outward in random horizontal directions at 0.1 to 0.35
		// speed, rising at 0.1 to 0.3.
		for (int i = 0; i < 14; i++) {
			double a = level.random.nextDouble() * Math.PI * 2, sp = 0.1 + level.random.nextDouble() * 0.25;
			level.addParticle(ParticleTypes.END_ROD, c.x + x, c.y + 0.3, c.z + z, Math.cos(a) * sp,
					0.1 + level.random.nextDouble() * 0.2, Math.sin(a) * sp);
		}
	}

	private static void thunder(ClientLevel level, State s, float x, float z) {
		at(level, s, x, 2, z, SoundEvents.LIGHTNING_BOLT_IMPACT, 3f, 1.0f);
		at(level, s, x, 8, z, SoundEvents.LIGHTNING_BOLT_THUNDER, 2f, 1.2f);
		shake(s.centre().add(x, 0, z), 0.5f, 26);
	}

	/**
	 * Offsets are relative to the arena centre. The sound uses the hostile category and no
	 * distance delay.
	 */
	private static void at(ClientLevel level, State s, double x, double y, double z, SoundEvent sound, float volume,
			float pitch) {
		Vec3 c = s.centre();
		level.playLocalSound(c.x + x, c.y + y, c.z + z, sound, SoundSource.HOSTILE, volume, pitch, false);
	}

	private static void heart(ClientLevel level, State s, double x, double y, double z, String key, float volume,
			float pitch) {
		// Heart sounds are looked up by key; an unregistered key plays nothing.
		var sound = CoreRegistry.HEART_SOUNDS.get(key);
		if (sound != null) {
			at(level, s, x, y, z, sound.get(), volume, pitch);
		}
	}
}
