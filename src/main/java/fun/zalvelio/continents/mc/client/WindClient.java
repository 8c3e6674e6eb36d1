package fun.zalvelio.continents.mc.client;

import fun.zalvelio.continents.mc.StormState;
import fun.zalvelio.continents.mc.WindGustPayload;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The wind on the client: plays the wind sound and applies gusts sent by the
 * server as a push on the local player or the vehicle they drive.
 *
 * <p>A gust moves its distance over several ticks along a sin² envelope. Movement
 * and input against the gust's direction are cancelled while it lasts.</p>
 */
public final class WindClient {

	/** Push multiplier while the player is airborne. */
	private static final double AIR = 1.3D;

	/**
	 * dx and dz form a unit vector; blocks is the total distance, spread over the given number of
	 * ticks.
	 */
	private record Gust(double dx, double dz, double blocks, int ticks) {
	}

	@Nullable
	private static Gust gust;
	private static int age;

	/** Debug: gusts received and the last gust's blocks. */
	static int received;
	static float lastBlocks;

	@Nullable
	private static WindSound sound;

	private WindClient() {
	}

	public static void init() {
		NeoForge.EVENT_BUS.addListener(WindClient::onPlayerTick);
		NeoForge.EVENT_BUS.addListener(WindClient::onInput);
		NeoForge.EVENT_BUS.addListener(WindClient::onClientTick);
		NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> reset());
	}

	/** A new gust carries over the distance the previous one had not yet pushed. */
	public static void handle(WindGustPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			double len = Math.hypot(payload.dirX(), payload.dirZ());
			// The negated comparison also rejects NaN distances.
			if (len < 1.0E-6 || !(payload.blocks() > 0F)) {
				return;
			}
			// The duration is taken from the carried-over sum, not from the payload alone.
			double blocks = payload.blocks() + left();
			gust = new Gust(payload.dirX() / len, payload.dirZ() / len, blocks, ticks(blocks));
			age = 0;
			received++;
			// Records only the payload's own distance, without the carried-over part.
			lastBlocks = payload.blocks();
		});
	}

	private static void reset() {
		gust = null;
		age = 0;
		StormState.gust = 0F;
		if (sound != null) {
			sound.end();
			sound = null;
		}
	}

	/** Distance of the current gust that has not yet been pushed. */
	private static double left() {
		Gust g = gust;
		if (g == null) {
			return 0D;
		}
		double done = 0D;
		for (int i = 0; i < Math.min(age, g.ticks); i++) {
			done += share(i, g.ticks);
		}
		return Math.max(0D, g.blocks * (1D - done));
	}

	/** Duration of a gust in ticks, longer for larger distances up to 10 blocks. */
	static int ticks(double blocks) {
		// For example, 3 blocks last 16 ticks; 10 or more blocks last 30 ticks, and near-zero
		// distances last 10.
		return (int) Math.round(10D + 2D * Math.min(blocks, 10D));
	}

	/** Share of the gust's distance pushed at tick {@code i} of {@code n}. */
	static double share(int i, int n) {
		// Because sin² averages one half over n ticks, the shares add up to 1 and the gust moves
		// its full distance.
		return (2D / n) * envelope(i, n);
	}

	/** sin² envelope over {@code n} ticks; it averages one half. */
	private static double envelope(int i, int n) {
		// Sampling mid-tick keeps the first and last ticks non-zero.
		double s = Math.sin(Math.PI * (i + 0.5D) / n);
		return s * s;
	}

	@Nullable
	private static Entity mover(LocalPlayer player) {
		// a player on foot is pushed unless flying or spectating
		Entity vehicle = player.getVehicle();
		if (vehicle == null) {
			return (player.getAbilities().flying || player.isSpectator()) ? null : player;
		}
		// a vehicle is pushed only when this player drives it locally
		return (vehicle.isControlledByLocalInstance()
				&& vehicle.getControllingPassenger() == player) ? vehicle : null;
	}

	private static void onPlayerTick(PlayerTickEvent.Pre event) {
		if (!(event.getEntity() instanceof LocalPlayer player) || gust == null) {
			return;
		}
		Gust g = gust;
		if (age >= g.ticks || !player.isAlive()) {
			gust = null;
			StormState.gust = 0F;
			return;
		}

		double step = g.blocks * share(age, g.ticks);
		// Set before the mover check, so the gust is heard even when nothing is pushed.
		StormState.gust = (float) envelope(age, g.ticks);
		// The step counts as done even with no mover, so left() does not carry it into the next
		// gust.
		age++;

		Entity mover = mover(player);
		if (mover == null) {
			return;
		}
		// Only a player on foot gets the boost, so an airborne push covers 1.3 times the gust
		// distance.
		if (mover == player && !player.onGround() && !player.isInWater()) {
			// airborne players get a stronger push
			step *= AIR;
		}
		// motion against the wind is cancelled before the push
		Vec3 v = mover.getDeltaMovement();
		// A negative dot product is motion against the gust. Subtracting it removes that part and
		// keeps sideways and vertical motion.
		double against = v.x * g.dx + v.z * g.dz;
		if (against < 0D) {
			mover.setDeltaMovement(v.x - against * g.dx, v.y, v.z - against * g.dz);
		}
		mover.move(MoverType.SELF, new Vec3(g.dx * step, 0D, g.dz * step));
	}

	/** Removes the part of the movement input that points against the gust. */
	private static void onInput(MovementInputUpdateEvent event) {
		Gust g = gust;
		if (g == null || !(event.getEntity() instanceof LocalPlayer player) || mover(player) != player) {
			return;
		}
		Input in = event.getInput();
		// the input is relative to the body: it is turned into world axes and back
		float yaw = player.getYRot() * Mth.DEG_TO_RAD;
		double sin = Mth.sin(yaw);
		double cos = Mth.cos(yaw);
		double wx = in.leftImpulse * cos - in.forwardImpulse * sin;
		double wz = in.forwardImpulse * cos + in.leftImpulse * sin;

		double against = wx * g.dx + wz * g.dz;
		if (against >= 0D) {
			return;
		}
		// the correction follows the envelope, weaker at the gust's edges
		double k = Math.min(1D, 2D * envelope(Math.min(age, g.ticks - 1), g.ticks));
		wx -= against * g.dx * k;
		wz -= against * g.dz * k;
		in.leftImpulse = (float) (wx * cos + wz * sin);
		in.forwardImpulse = (float) (-wx * sin + wz * cos);
	}

	private static void onClientTick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || mc.player == null) {
			if (sound != null) {
				reset();
			}
			return;
		}
		// start the wind sound once the wind becomes audible
		float target = volume();
		// Uses the same 0.02 threshold that WindSound uses to count silence.
		if (target > 0.02F && (sound == null || sound.isStopped())) {
			sound = new WindSound();
			mc.getSoundManager().play(sound);
		}
	}

	private static float volume() {
		// with ParticleRain active only the gusts are voiced here
		float steady = StormState.particleRain ? 0F : 0.50F * StormState.clientWind * StormState.exposure;
		return Math.min(1F, steady + 0.55F * StormState.gust);
	}

	private static final class WindSound extends AbstractTickableSoundInstance {

		private int quiet;

		WindSound() {
			// looping, non-positional wind sound borrowed from elytra flight
			super(SoundEvents.ELYTRA_FLYING, SoundSource.WEATHER, SoundInstance.createUnseededRandom());
			looping = true;
			delay = 0;
			// Relative with no attenuation, so the sound plays at the listener rather than from a
			// position.
			relative = true;
			attenuation = Attenuation.NONE;
			volume = 0.01F;
			pitch = 0.7F;
		}

		@Override
		public void tick() {
			float target = volume();
			// the volume rises faster than it falls
			volume += Mth.clamp(target - volume, -0.03F, 0.05F);
			volume = Math.max(0.001F, volume);
			// more wind, higher pitch
			pitch = 0.65F + 0.25F * StormState.clientWind + 0.15F * StormState.gust;
			// Counts consecutive quiet ticks; any audible tick resets the count, so the sound
			// stops on the 61st quiet tick in a row.
			quiet = target < 0.02F ? quiet + 1 : 0;
			if (quiet > 60) {
				// silent for over 60 ticks: stop; a new sound starts when the wind returns
				stop();
			}
		}

		/** Stops the sound. */
		void end() {
			stop();
		}

		// the sound starts at near-zero volume
		@Override
		public boolean canStartSilent() {
			return true;
		}
	}
}
