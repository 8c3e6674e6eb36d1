package fun.zalvelio.continents.mc.client;

import fun.zalvelio.continents.mc.StormPayload;
import fun.zalvelio.continents.mc.StormState;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LightLayer;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The storm weather on the client: follows the targets sent by the server, eases
 * rain, snow, sand, wind and fog toward them, and publishes the result in
 * {@link StormState}. Fog and sand fade under a roof by the camera's open-sky share.
 */
public final class StormClient {

	/** Fog density at or below which the fog is off. */
	private static final float FOG_NONE = 1F / 2048F;

	/** Fraction of the fog end distance where the storm fog starts. */
	private static final float FOG_START_SHARE = 0.05F;

	/** Fog colour of a full blizzard. */
	private static final float[] BLIZZARD_WHITE = {0.84F, 0.87F, 0.91F};

	/** Fog colour of a full sandstorm. */
	private static final float[] SAND = {0.80F, 0.62F, 0.38F};

	// Debug switch: when true, the storm fog is turned off.
	static boolean devClearFog;

	/**
	 * Targets are written only from network payloads; the current values below ease toward them
	 * once per client tick.
	 */
	private static float targetRain, targetFog, targetSnow, targetSand, targetSandFog,
			targetWind, targetAngle;

	private static float rain, fog, snow, sand, sandFog, wind, angle, white;

	private static boolean angleSet;
	private static float exposure = 1F;
	private static float sandShare;

	private StormClient() {
	}

	public static void init() {
		NeoForge.EVENT_BUS.addListener(StormClient::onClientTick);
		NeoForge.EVENT_BUS.addListener(StormClient::onFogColor);
		NeoForge.EVENT_BUS.addListener(StormClient::onFog);
		NeoForge.EVENT_BUS.addListener(WeatherRenderer::onRenderStage);
		NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> reset());
	}

	public static void handle(StormPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			targetRain = Mth.clamp(payload.rain(), 0F, 1F);
			// Densities are only floored at zero; the shares are clamped to 0..1.
			targetFog = Math.max(0F, payload.fogDensity());
			targetSnow = Mth.clamp(payload.snow(), 0F, 1F);
			targetSand = Mth.clamp(payload.sand(), 0F, 1F);
			targetSandFog = Math.max(0F, payload.sandFog());
			targetWind = Mth.clamp(payload.wind(), 0F, 1F);
			targetAngle = payload.windAngle();
			// The first payload after a reset snaps the angle, so the wind does not swing in from
			// a stale direction.
			if (!angleSet) {
				angle = targetAngle;
				angleSet = true;
			}
			StormState.ownWeather = payload.ownWeather();
		});
	}

	private static void reset() {
		targetRain = 0F;
		targetFog = 0F;
		targetSnow = 0F;
		targetSand = 0F;
		targetSandFog = 0F;
		targetWind = 0F;
		rain = 0F;
		fog = 0F;
		snow = 0F;
		sand = 0F;
		sandFog = 0F;
		wind = 0F;
		white = 0F;
		// Clearing this makes the next payload snap the angle again.
		angleSet = false;
		exposure = 1F;
		StormState.clientRain = 0F;
		StormState.levelRain = 0F;
		StormState.levelThunder = 0F;
		StormState.particleRain = false;
		StormState.clientSnow = 0F;
		StormState.clientSand = 0F;
		StormState.clientWind = 0F;
		StormState.exposure = 1F;
		StormState.ownWeather = false;
		StormState.fogActive = false;
		WeatherRenderer.clear();
	}

	private static void onClientTick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) {
			// Resets only while something is still non-zero, so it does not run on every tick
			// without a level.
			if (rain != 0F || fog != 0F || snow != 0F || sand != 0F || sandFog != 0F) {
				reset();
			}
			return;
		}

		// Linear steps of 0.012 per tick take a value from 0 to 1 in about 84 ticks.
		rain = ease(rain, targetRain, 0.012F);
		snow = ease(snow, targetSnow, 0.012F);
		sand = ease(sand, targetSand, 0.012F);
		wind = ease(wind, targetWind, 0.010F);
		// the direction eases the short way around the circle
		angle += Mth.wrapDegrees((targetAngle - angle) * Mth.RAD_TO_DEG) * Mth.DEG_TO_RAD * 0.05F;
		// Whiteness reaches full or none in 50 ticks.
		white = ease(white, targetSnow > 0F ? 1F : 0F, 0.020F);

		// fog eases exponentially toward its target
		fog = easeFog(fog, targetFog);
		sandFog = easeFog(sandFog, targetSandFog);

		// entering or leaving shelter fades the effects rather than jumping
		exposure = ease(exposure, openSky(mc), 0.05F);

		StormState.clientRain = rain;
		boolean particleRain = ParticleRainCompat.enabled();

		// with ParticleRain, snow and sand also drive the level's rain value, so
		// its particles show for them too
		float ours = particleRain ? Math.max(snow, sand) : 0F;
		// Acid rain also raises the level's rain value.
		StormState.levelRain = Math.max(Math.max(rain, ours), AcidRainClient.strength());

		// thunder follows the rain, or the wind scaled by snow or sand
		StormState.levelThunder = Math.max(rain, wind * ours);
		StormState.particleRain = particleRain && (ours > 0.01F || rain > 0.01F);
		// 0 means none, 1 means snow and 2 means sand; a tie between snow and sand counts as snow.
		StormState.particleRainKind = ours <= 0.01F ? 0 : snow >= sand ? 1 : 2;
		// sand fades under a roof
		StormState.clientSnow = snow;
		StormState.clientSand = sand * exposure;
		StormState.clientWind = wind;
		StormState.windAngle = angle;
		StormState.exposure = exposure;

		WeatherRenderer.tick(mc);

		// sand fog fades under a roof, and so does the blizzard's share of the fog
		float sandEffective = sandFog * exposure;
		// Only the white share fades. With fog 0.02, white 1 and exposure 0.5, this gives 0.01;
		// with white 0, shelter has no effect.
		float fogHere = fog * (1F - white * (1F - exposure));
		float total = Math.max(fogHere, sandEffective);

		// negligible fog, or fog that would end beyond the render distance, is off
		float view = mc.options.getEffectiveRenderDistance() * 16;
		// The FOG_NONE check also guards the division. With 12 chunks, view is 192 blocks, so fog
		// shows only when total exceeds about 0.0052.
		if (total <= FOG_NONE || (devClearFog) || 1F / total >= view) {
			StormState.fogActive = false;
			return;
		}

		// the fog ends at the inverse density and starts at a small share of that
		StormState.fogEnd = 1F / total;
		StormState.fogStart = StormState.fogEnd * FOG_START_SHARE;
		// full colour weight at different densities for the two kinds of fog
		StormState.fogColourShare = Math.min(1F, Math.max(fogHere * 20F, sandEffective * 70F));
		// The small term keeps the divisor above zero.
		sandShare = sandEffective / (sandEffective + fogHere + 1.0E-6F);
		StormState.fogActive = true;
	}

	private static float easeFog(float value, float target) {
		// Closes 7% of the remaining gap per tick.
		value += (target - value) * 0.07F;
		// an exponential fade never arrives on its own, so snap once close enough
		return Math.abs(target - value) < 1.0E-5F ? target : value;
	}

	/** The open-sky share at the camera, from the level's sky light. */
	private static float openSky(Minecraft mc) {
		Camera camera = mc.gameRenderer.getMainCamera();
		if (!camera.isInitialized() || mc.level == null) {
			return 1F;
		}
		return StormState.openSky(mc.level.getBrightness(LightLayer.SKY,
				BlockPos.containing(camera.getPosition())));
	}

	private static float ease(float value, float target, float step) {
		// Moves at most one step per call and never overshoots the target.
		return value < target ? Math.min(target, value + step) : Math.max(target, value - step);
	}

	/** Blends the fog colour toward the storm's colour. */
	private static void onFogColor(ViewportEvent.ComputeFogColor event) {
		if (!StormState.fogActive) {
			return;
		}
		Minecraft mc = Minecraft.getInstance();
		// daylight factor from the time of day
		float day = mc.level == null ? 1F
				: Mth.clamp(Mth.cos(mc.level.getTimeOfDay((float) event.getPartialTick()) * Mth.TWO_PI)
						* 2F + 0.5F, 0F, 1F);
		// fog dims at night and in sand, but never fades to black
		float light = (0.10F + 0.90F * day) * (1F - 0.30F * sandShare * StormState.clientSand);

		float t = StormState.fogColourShare;
		// Weight 0 keeps the vanilla colour; weight 1 replaces it.
		event.setRed(event.getRed() + (colour(0) * light - event.getRed()) * t);
		event.setGreen(event.getGreen() + (colour(1) * light - event.getGreen()) * t);
		event.setBlue(event.getBlue() + (colour(2) * light - event.getBlue()) * t);
	}

	/** Pulls the terrain fog in to the storm's distances. */
	private static void onFog(ViewportEvent.RenderFog event) {
		if (!StormState.fogActive || event.getMode() != FogRenderer.FogMode.FOG_TERRAIN) {
			return;
		}
		// Never farther than the player's own fog.
		event.setFarPlaneDistance(Math.min(event.getFarPlaneDistance(), StormState.fogEnd));
		event.setNearPlaneDistance(Math.min(event.getNearPlaneDistance(), StormState.fogStart));
		// The event must be cancelled for the new distances to apply.
		event.setCanceled(true);
	}

	// fog colour of a rain storm
	private static final float[] STORM_GREY = {0.60F, 0.64F, 0.68F};

	private static float colour(int i) {
		// Grey blends toward white by whiteness, then the result blends toward sand by the sand
		// share.
		float other = STORM_GREY[i] + (BLIZZARD_WHITE[i] - STORM_GREY[i]) * white;
		return other + (SAND[i] - other) * sandShare;
	}
}
