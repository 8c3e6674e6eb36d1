package fun.zalvelio.cores.client;

import fun.zalvelio.cores.ActivationClock;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * A client-side ground heave: a camera shake plus dust around the
 * player while any quake near them is running. Never rewrites input
 * and never steers movement - the offsets only twist the view, are
 * shaped by an envelope over the activation, and are scaled (and
 * switchable off) through the game's screen-effect setting.
 *
 * <p>The motion is a weighted blend of incommensurate sines per
 * axis, so it reads as jolting without using any randomness.
 */
@EventBusSubscriber(modid = "trcores", value = Dist.CLIENT)
public final class CameraQuake {
    private CameraQuake() {}

    /** Reference distance for the shake's falloff. */
    private static final double RADIUS = 20.0;

    /** Maximum offsets in degrees at strength 1. */
    private static final float MAX_YAW = 1.4f;

    private static final float MAX_PITCH = 1.1f;

    private static final float MAX_ROLL = 1.6f;

    private record Quake(Vec3 centre, long start, int ticks, float strength) {}

    private static final List<Quake> QUAKES = new ArrayList<>();

    private static ClientLevel quakeLevel;

    /**
     * One flag serves all quakes. Any new start re-arms the burst, and it fires only once even
     * when several quakes cross 0.55.
     */
    private static boolean burstDone;

    /** A quake began at the given block. */
    public static void start(BlockPos pos, int ticks, float strength) {
        var level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        // A world switch leaves the old dimension's quakes meaningless.
        if (level != quakeLevel) {
            QUAKES.clear();
            quakeLevel = level;
        }
        QUAKES.add(new Quake(Vec3.atCenterOf(pos), level.getGameTime(), ticks, strength));
        burstDone = false;
    }

    /** Drops the quake centred on the given block. */
    static void stop(BlockPos pos) {
        // Centres are block centres, so a squared distance under 0.01 matches only the same block,
        // and every quake on it is removed.
        QUAKES.removeIf(q -> q.centre().distanceToSqr(Vec3.atCenterOf(pos)) < 0.01);
    }

    /**
     * Heave envelope over activation progress: a slow build, a sharp
     * rise into the burst, a short hold, then a smooth decay.
     */
    private static float envelope(float p) {
        if (p < 0.05f || p > 0.9f) {
            return 0f;
        }
        if (p < 0.5f) {
            // Ease in rather than snapping on.
            float k = (p - 0.05f) / 0.45000002f;
            // At p = 0.5 this reaches 0.52, the exact start of the rise below, so the build and
            // the rise join without a step.
            return 0.12f + 0.4f * k * k;
        }
        if (p < 0.55f) {
            return Mth.lerp((p - 0.5f) / 0.05f, 0.52f, 1.0f);
        }
        if (p < 0.62f) {
            return 1.0f;
        }
        // The decay runs from p = 0.62 to 0.90. k goes from 0 to 1 and smoothstep takes the
        // envelope from 1 to 0, so p = 0.76 gives 0.5 and the end meets the zero returned past
        // 0.9.
        float k = (p - 0.55f - 0.07f) / 0.27999997f;
        return 1.0f - k * k * (3f - 2f * k);
    }

    private static float intensity(LocalPlayer player, ClientLevel level, float partialTick) {
        float total = 0f;
        for (Quake q : QUAKES) {
            float p = ActivationClock.progress(level.getGameTime() - q.start + partialTick, q.ticks);
            double d = player.getEyePosition(partialTick).distanceTo(q.centre);
            if (d > RADIUS + 4.0) {
                continue;
            }
            // Falloff runs from 1.0 with the eye on the centre, to 0.7 at 10 blocks and 0.4 at 20,
            // then holds at 0.4 until the 24-block cutoff above.
            float falloff = (float) Mth.clamp(1.0 - 0.6 * d / RADIUS, 0.4, 1.0);
            total += envelope(p) * q.strength * falloff;
        }
        // Overlapping quakes add up; the cap keeps several nearby ones to at most 1.2 times a
        // single full quake.
        return Math.min(total, 1.2f);
    }

    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        if (QUAKES.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Quakes belong to quakeLevel; in any other level the view is left untouched.
        if (mc.player == null || mc.level == null || mc.level != quakeLevel) {
            return;
        }
        float partialTick = (float) event.getPartialTick();
        float amount = intensity(mc.player, mc.level, partialTick)
                * mc.options.screenEffectScale().get().floatValue();
        if (amount <= 0f) {
            return;
        }
        float t = mc.level.getGameTime() + partialTick;
        // The noise weights sum to 1, so each axis stays within its maximum times amount. At full
        // screen-effect scale and the 1.2 cap, yaw tops out near 1.7 degrees.
        event.setYaw(event.getYaw() + amount * MAX_YAW * noise(t, 2.3f, 5.1f, 9.7f));
        event.setPitch(event.getPitch() + amount * MAX_PITCH * noise(t, 2.9f, 6.3f, 11.3f));
        event.setRoll(event.getRoll() + amount * MAX_ROLL * noise(t, 1.7f, 4.4f, 8.9f));
    }

    /** Three incommensurate sines: a non-repeating jolt, never random. */
    private static float noise(float t, float a, float b, float c) {
        return 0.5f * Mth.sin(t * a) + 0.3f * Mth.sin(t * b + 1.7f) + 0.2f * Mth.sin(t * c + 0.4f);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (QUAKES.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // A world change or a missing player makes every queued quake stale.
        if (level == null || level != quakeLevel || mc.player == null) {
            QUAKES.clear();
            return;
        }
        // A quake survives through the tick where elapsed equals ticks and is dropped on the tick
        // after.
        QUAKES.removeIf(q -> level.getGameTime() - q.start > q.ticks);
        if (QUAKES.isEmpty() || mc.isPaused()) {
            return;
        }
        // Dust uses the raw intensity; the screen-effect setting scales only the camera offsets.
        float amount = intensity(mc.player, level, 0f);
        RandomSource random = level.random;
        BlockPos feet = mc.player.blockPosition();
        BlockState ground = level.getBlockState(feet.below());

        // Dust falling around the player while the heave runs.
        if (amount > 0.2f && random.nextFloat() < amount) {
            // One to four particles: amount 0.5 gives 2, and amount 1.0 or the 1.2 cap gives 4.
            for (int i = 0; i < 1 + (int) (amount * 3); i++) {
                double x = mc.player.getX() + (random.nextDouble() - 0.5) * 10.0;
                double z = mc.player.getZ() + (random.nextDouble() - 0.5) * 10.0;
                double y = mc.player.getY() + 2.5 + random.nextDouble() * 3.0;
                BlockState above = level.getBlockState(BlockPos.containing(x, y + 1, z));
                // Dust takes the texture of the block just above the sample point and falls back
                // to the block under the feet. Nothing spawns when both are air.
                BlockState dust = above.isAir() ? ground : above;
                if (!dust.isAir()) {
                    level.addParticle(
                            new BlockParticleOption(ParticleTypes.FALLING_DUST, dust), x, y, z, 0.0, 0.0, 0.0);
                }
            }
        }

        // Once per burst: a ring of ground chips thrown up around the player.
        boolean atBurst = QUAKES.stream()
                .anyMatch(q -> ActivationClock.progress(level.getGameTime() - q.start, q.ticks) >= 0.55f);
        if (atBurst && !burstDone) {
            burstDone = true;
            if (!ground.isAir()) {
                for (int i = 0; i < 40; i++) {
                    double angle = random.nextDouble() * (float) (Math.PI * 2.0);
                    double radius = 0.5 + random.nextDouble() * 2.5;
                    // Chips start 0.5 to 3 blocks from the player and fly straight up at 0.15 to
                    // 0.40 blocks per tick.
                    level.addParticle(
                            new BlockParticleOption(ParticleTypes.BLOCK, ground),
                            mc.player.getX() + Math.cos(angle) * radius,
                            mc.player.getY() + 0.05,
                            mc.player.getZ() + Math.sin(angle) * radius,
                            0.0,
                            0.15 + random.nextDouble() * 0.25,
                            0.0);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        QUAKES.clear();
        quakeLevel = null;
    }
}
