/*
 * Turns vibrations and sounds heard near sculk-coloured cores into delayed signals, a charged
 * threat and a sonic boom at the heard entity, keeping one State per core position per server
 * level. The vibration and soundEvent handlers call hear, which queues a Pending signal that
 * arrives one tick per block of distance later; tick, called for each core, delivers it to
 * received, which feeds SculkThreat and, once it fires, damages and pushes the target. activate
 * starts a timed echo phase that blinds nearby players, plays waves and heartbeats, widens hearing
 * and suspends the threat; skip ends it early. The ownSound flag is set around this class's own
 * sounds so they are never heard back as signals.
 */
package fun.zalvelio.cores.activation;

import fun.zalvelio.cores.ActivationStyle;
import fun.zalvelio.cores.CoreColor;
import fun.zalvelio.cores.CoreRegistry;
import fun.zalvelio.cores.CoreSize;
import fun.zalvelio.cores.SculkWaveSequence;
import fun.zalvelio.cores.block.CoreBlock;
import fun.zalvelio.cores.block.CoreBlockEntity;
import fun.zalvelio.cores.network.EchoPayload;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.VibrationParticleOption;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.GameEventTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.gameevent.BlockPositionSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;
import net.neoforged.neoforge.event.VanillaGameEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "trcores")
public final class SculkListening {
	/**
	 * A signal in flight: where it came from, the causing entity's UUID (null when there was
	 * none), the game tick it arrives, and the box size sent to clients, which is 1 by 1 without
	 * an entity.
	 */
	private record Pending(Vec3 source, UUID entity, long arrival, float width, float height) {}

	/**
	 * Per-core state. seen is the last tick tick ran for the core; lastSignal starts at -1000 so
	 * the first signal passes the 6-tick gap; deactivation of -1 means no clicking-stop sound is
	 * due; locked is where the boom aims.
	 */
	private static final class State {
		final SculkThreat threat = new SculkThreat();
		long activeUntil;
		long seen;
		long lastSignal = -1000;
		long deactivation = -1;
		UUID target;
		UUID activator;
		Pending pending;
		Vec3 locked = Vec3.ZERO;
	}

	/**
	 * While true, hear and soundEvent drop every sound, so this class's own playback never feeds
	 * back into a core.
	 */
	private static boolean ownSound;
	/**
	 * Levels are removed explicitly on unload and all are cleared on server stop; the weak keys
	 * also let the map drop a level nothing else still references.
	 */
	private static final Map<ServerLevel, Map<BlockPos, State>> WORLDS = new WeakHashMap<>();

	/**
	 * Creates entries on demand; pos.immutable() keeps a mutable position passed in from later
	 * changing a key.
	 */
	private static State state(ServerLevel level, BlockPos pos) {
		return WORLDS.computeIfAbsent(level, ignored -> new HashMap<>()).computeIfAbsent(pos.immutable(), ignored -> new State());
	}

	public static double radius(CoreBlockEntity core) {
		return core.size() == CoreSize.LARGE ? 32 : 24;
	}

	/**
	 * Does nothing for non-sculk cores or while a phase is running, so repeated activation never
	 * extends it. Resetting the threat drops any charge in progress along with its target.
	 */
	public static void activate(ServerLevel level, BlockPos pos, CoreBlock block) {
		if (block.color() != CoreColor.SCULK) return;
		var s = state(level, pos);
		var now = level.getGameTime();
		if (s.activeUntil > now) return;
		s.activeUntil = now + ActivationStyle.ECHO.ticks(block.size());
		s.threat.reset();
		s.target = null;
		sound(level, Vec3.atCenterOf(pos), CoreRegistry.SOUND_SCULK_CHARGE.get(), 1.2f, 0.75f);
	}

	/**
	 * Uses get rather than state, so an untracked position gets no entry. Setting deactivation to
	 * now makes the next tick play the clicking-stop sound.
	 */
	public static void skip(ServerLevel level, BlockPos pos) {
		var states = WORLDS.get(level);
		var s = states == null ? null : states.get(pos);
		var now = level.getGameTime();
		if (s != null && s.activeUntil > now) {
			s.activeUntil = now;
			s.deactivation = now;
			s.pending = null;
		}
	}

	/**
	 * Recorded only during an active phase; tick looks the player up by this UUID for
	 * SculkAlarm.wave.
	 */
	public static void activator(ServerLevel level, BlockPos pos, ServerPlayer player) {
		var states = WORLDS.get(level);
		var s = states == null ? null : states.get(pos);
		if (s != null && s.activeUntil > level.getGameTime()) s.activator = player.getUUID();
	}

	/**
	 * Restores the previous value rather than false, so an outer quiet section stays quiet.
	 */
	static void quietly(Runnable action) {
		var previous = ownSound;
		ownSound = true;
		try {
			action.run();
		} finally {
			ownSound = previous;
		}
	}

	public static void tick(ServerLevel level, CoreBlockEntity core) {
		var pos = core.getBlockPos();
		var s = state(level, pos);
		var now = level.getGameTime();
		s.seen = now;
		// Every 200 ticks drops cores in this level not ticked for over 40 ticks. The map exists
		// because state just created it, and this core survives since seen was set to now.
		if (now % 200 == 0) WORLDS.get(level).entrySet().removeIf(entry -> now - entry.getValue().seen > 40);
		var centre = Vec3.atCenterOf(pos);

		// pending is cleared before received runs; the entity is null if it had no cause or is no
		// longer in the level.
		if (s.pending != null && now >= s.pending.arrival) {
			var pending = s.pending;
			s.pending = null;
			var entity = pending.entity == null ? null : level.getEntity(pending.entity);
			received(level, core, s, pending.source, entity, pending.width, pending.height);
		}
		if (s.deactivation >= 0 && now >= s.deactivation) {
			ancient(level, centre, "block.sculk_sensor.clicking_stop", 1, 1);
			s.deactivation = -1;
		}

		// The echo phase returns early, so no threat fires during it. With a 200-tick phase and
		// 150 ticks left, elapsed is 50.
		if (s.activeUntil > now) {
			// Blindness lasts 12 ticks but is renewed every 5, so it stays unbroken for
			// non-spectators inside radius.
			if (now % 5 == 0) {
				send(level, core, 1, centre, 2, 2, (int) (s.activeUntil - now));
				for (var player : level.players()) if (!player.isSpectator() && player.distanceToSqr(centre) < radius(core) * radius(core))
					player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 12, 0, true, false, false));
			}
			var elapsed = ActivationStyle.ECHO.ticks(core.size()) - (int) (s.activeUntil - now);
			if (SculkWaveSequence.charge(elapsed, ActivationStyle.ECHO.ticks(core.size())))
				sound(level, centre, CoreRegistry.SOUND_SCULK_CHARGE.get(), 1, 1);
			var rippled = SculkWaveSequence.index(elapsed, ActivationStyle.ECHO.ticks(core.size()));
			if (rippled >= 0) {
				// Covers both the impulse and the alarm wave, so sounds they cause are not heard
				// by any core.
				ownSound = true;
				try {
					SculkAcoustics.impulse(level, centre, rippled);
					var alarmed = s.activator == null ? null : level.getServer().getPlayerList().getPlayer(s.activator);
					SculkAlarm.wave(level, pos, alarmed, rippled, SculkWaveSequence.range(core.size() == CoreSize.LARGE));
				} finally {
					ownSound = false;
				}
				send(level, core, 5, centre, 4, 4, (int) SculkWaveSequence.range(core.size() == CoreSize.LARGE));
			}
			if (elapsed == 36) ancient(level, centre, "entity.warden.emerge", 0.65f, 0.78f);
			if (elapsed > 0 && elapsed % 140 == 0) ancient(level, centre, "entity.warden.nearby_close", 0.35f, 0.8f);
			if (elapsed == ActivationStyle.ECHO.ticks(core.size()) - 36)
				ancient(level, centre, "block.sculk_catalyst.bloom", 0.75f, 0.78f);
			// Heartbeat every 32 ticks for large cores, 40 otherwise, starting at elapsed 0.
			var period = core.size() == CoreSize.LARGE ? 32 : 40;
			if (elapsed % period == 0) {
				sound(level, centre, CoreRegistry.SOUND_SCULK_HEARTBEAT.get(), 1.2f, 0.8f);
				send(level, core, 4, centre, 2, 2, 0);
			}
			return;
		}

		// While charging, the aim follows a live target at 62% of its height; if the target is
		// gone, locked keeps the last aim.
		if (s.threat.charging() && s.target != null) {
			var target = level.getEntity(s.target);
			if (target != null && target.isAlive()) {
				s.locked = target.position().add(0, target.getBbHeight() * 0.62, 0);
				if (now % 4 == 0)
					send(level, core, 6, s.locked, target.getBbWidth(), target.getBbHeight(), 0);
			}
		}
		// Sound, packet and particles happen on every firing, even when the target is missing or
		// out of reach; only damage and push check the target.
		if (s.threat.fire(now)) {
			var target = s.target == null ? null : level.getEntity(s.target);
			sound(level, centre, CoreRegistry.SOUND_SCULK_BOOM.get(), 1.8f, 0.85f);
			send(level, core, 3, s.locked, 0.8f, 1.8f, 0);
			var from = centre.add(0, 0.35, 0);
			var direction = s.locked.subtract(from).normalize();
			// One particle per block past the distance. At 10.2 blocks, ceil gives 11, so i runs 1
			// to 17 and the beam overshoots by about 7 blocks.
			for (int i = 1; i < Math.ceil(from.distanceTo(s.locked)) + 7; i++)
				level.sendParticles(ParticleTypes.SONIC_BOOM, from.add(direction.scale(i)).x, from.add(direction.scale(i)).y, from.add(direction.scale(i)).z, 1, 0, 0, 0, 0);
			if (target instanceof LivingEntity living && living.isAlive() && !target.isSpectator()
				&& (!(target instanceof ServerPlayer player) || !player.isCreative()) && target.distanceToSqr(centre) <= radius(core) * radius(core)) {
				var source = new DamageSource(level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(DamageTypes.SONIC_BOOM));
				var netherite = living.getItemBySlot(EquipmentSlot.HEAD).is(Items.NETHERITE_HELMET)
					&& living.getItemBySlot(EquipmentSlot.CHEST).is(Items.NETHERITE_CHESTPLATE)
					&& living.getItemBySlot(EquipmentSlot.LEGS).is(Items.NETHERITE_LEGGINGS)
					&& living.getItemBySlot(EquipmentSlot.FEET).is(Items.NETHERITE_BOOTS);
				var amount = SculkCombat.damage(living.getHealth(), living.getAbsorptionAmount(), netherite, core.size() == CoreSize.LARGE);
				if (amount > 0) living.hurt(source, amount);
				// Push is horizontal, away from the core, with a fixed 0.25 lift.
				var push = target.position().subtract(centre).normalize();
				living.push(push.x * 0.8, 0.25, push.z * 0.8);
			}
			// Cleared whether or not damage landed, so the next charge needs a fresh hostile
			// signal.
			s.target = null;
		}
	}

	@SubscribeEvent public static void vibration(VanillaGameEvent event) {
		if (!(event.getLevel() instanceof ServerLevel level) || !event.getVanillaEvent().is(GameEventTags.VIBRATIONS)) return;
		var cause = event.getCause();
		// Sneaking causes are ignored only for events in the sneak-ignoring tag.
		if (cause != null && cause.isSteppingCarefully() && event.getVanillaEvent().is(GameEventTags.IGNORE_VIBRATIONS_SNEAKING)) return;
		hear(level, event.getEventPosition(), cause);
	}

	@SubscribeEvent public static void soundEvent(PlayLevelSoundEvent event) {
		// Footstep sounds are dropped by their path ending in ".step" or containing ".step_",
		// along with silent, music, ambient and record sounds.
		if (ownSound || !(event.getLevel() instanceof ServerLevel level) || event.getSound() == null || event.getNewVolume() <= 0
			|| event.getSource() == SoundSource.MUSIC || event.getSource() == SoundSource.AMBIENT
			|| event.getSource() == SoundSource.RECORDS || event.getSound().value().getLocation().getPath().endsWith(".step")
			|| event.getSound().value().getLocation().getPath().contains(".step_")) return;
		if (event instanceof PlayLevelSoundEvent.AtEntity sound) hear(level, sound.getEntity().position(), sound.getEntity());
		else if (event instanceof PlayLevelSoundEvent.AtPosition sound) hear(level, sound.getPosition(), null);
	}

	/**
	 * Samples three points per block, at least one, from the source toward but not including the
	 * core's end. At 5 blocks that is 15 samples at t = 0 to 14/15. An unloaded chunk on the path
	 * counts as muffled.
	 */
	private static boolean muffled(ServerLevel level, Vec3 from, Vec3 to) {
		var distance = from.distanceTo(to);
		int samples = Math.max(1, (int) Math.ceil(distance * 3));
		for (int i = 0; i < samples; i++) {
			var pos = BlockPos.containing(from.lerp(to, (double) i / samples));
			if (!level.hasChunkAt(pos) || level.getBlockState(pos).is(BlockTags.WOOL) || level.getBlockState(pos).is(BlockTags.WOOL_CARPETS))
				return true;
		}
		return false;
	}

	private static void hear(ServerLevel level, Vec3 source, Entity cause) {
		if (ownSound || cause != null && (cause.isSpectator() || cause.isSilent())) return;
		var cores = WORLDS.get(level);
		if (cores == null) return;
		var now = level.getGameTime();
		for (var entry : cores.entrySet()) {
			var s = entry.getValue();
			var pos = entry.getKey();
			// A core is skipped if not ticked in the last 2 ticks, signalled under 6 ticks ago,
			// already holding a signal, or charging.
			if (now - s.seen > 2 || now - s.lastSignal < 6 || s.pending != null || s.threat.charging()
				|| !level.hasChunkAt(pos) || !(level.getBlockEntity(pos) instanceof CoreBlockEntity core) || core.color() != CoreColor.SCULK) continue;
			var centre = Vec3.atCenterOf(pos);
			// Hearing range is radius during the echo phase, else 24 for large cores and 16
			// otherwise; sources within about 0.45 blocks are ignored.
			var range = s.activeUntil > now ? radius(core) : core.size() == CoreSize.LARGE ? 24 : 16;
			if (source.distanceToSqr(centre) > range * range || source.distanceToSqr(centre) < 0.2 || muffled(level, source, centre)) continue;
			s.lastSignal = now;
			// 7.9 blocks gives a 7-tick delay; the vibration particle uses the same delay to fly
			// from source to core.
			var delay = Math.max(1, (int) Math.floor(source.distanceTo(centre)));
			s.pending = new Pending(source, cause == null ? null : cause.getUUID(), now + delay, cause == null ? 1 : cause.getBbWidth(), cause == null ? 1 : cause.getBbHeight());
			level.sendParticles(new VibrationParticleOption(new BlockPositionSource(pos), delay), source.x, source.y, source.z, 1, 0, 0, 0, 0);
		}
	}

	private static void received(ServerLevel level, CoreBlockEntity core, State s, Vec3 source, Entity entity, float width, float height) {
		var now = level.getGameTime();
		var centre = Vec3.atCenterOf(core.getBlockPos());
		s.lastSignal = now;
		// Each received signal pushes the clicking-stop sound 30 ticks past this one.
		s.deactivation = now + 30;
		send(level, core, 0, source, width, height, 0);
		sound(level, centre, CoreRegistry.SOUND_SCULK_LISTEN.get(), 1, 1);
		if (s.activeUntil > now) return;
		// A null or non-living entity, or a creative player, still updates SculkThreat's timing
		// but adds no anger. hear only returns true for hostile sounds, so entity is non-null
		// below.
		var living = entity instanceof LivingEntity && (!(entity instanceof ServerPlayer player) || !player.isCreative());
		if (s.threat.hear(now, living)) {
			s.target = entity.getUUID();
			s.locked = entity.position().add(0, entity.getBbHeight() * 0.62, 0);
			sound(level, centre, CoreRegistry.SOUND_SCULK_CHARGE.get(), 1, 1);
			send(level, core, 2, s.locked, width, height, 30);
		}
	}

	private static void sound(ServerLevel level, Vec3 p, SoundEvent sound, float volume, float pitch) {
		ownSound = true;
		try {
			SculkAcoustics.play(level, p, sound, volume, pitch);
		} finally {
			ownSound = false;
		}
	}

	private static void ancient(ServerLevel level, Vec3 p, String id, float volume, float pitch) {
		ownSound = true;
		try {
			SculkAcoustics.vanilla(level, p, id, volume, pitch);
		} finally {
			ownSound = false;
		}
	}

	/**
	 * Sent only to players within 48 blocks whose connection has the EchoPayload channel. Callers
	 * pass kind 0 on receipt, 1 for the phase pulse, 2 at charge start, 3 at the boom, 4 for
	 * heartbeats, 5 for waves and 6 while tracking.
	 */
	private static void send(ServerLevel level, CoreBlockEntity core, int kind, Vec3 source, float width, float height, int duration) {
		var packet = new EchoPayload(core.getBlockPos(), level.dimension().location(), level.getGameTime(), kind, source, width, height, duration);
		for (var player : level.players())
			if (player.distanceToSqr(Vec3.atCenterOf(core.getBlockPos())) <= 48 * 48 && player.connection.hasChannel(EchoPayload.TYPE))
				PacketDistributor.sendToPlayer(player, packet);
	}

	@SubscribeEvent public static void unload(LevelEvent.Unload event) {
		if (event.getLevel() instanceof ServerLevel level) WORLDS.remove(level);
	}
	@SubscribeEvent public static void stop(ServerStoppingEvent event) {
		WORLDS.clear();
	}
}
