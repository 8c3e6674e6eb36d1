/*
 * Tracks sculk cores on the client: server echo packets update per-core Listener records, and
 * query methods derive darkness, pulse fade, aim angles, activation progress and lists of cores
 * from them. Every entry point except acousticVisibility runs sync first, which clears state on a
 * level change, prunes listeners at most once per tick, and lets EchoTerrain expire its waves.
 * accept also forwards events to EchoTerrain and EchoPulseFx. The render handler hands the
 * combined camera matrix to EchoTerrain each frame and draws pulse glow in an FX pass.
 */
package fun.zalvelio.cores.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fun.zalvelio.cores.ActivationStyle;
import fun.zalvelio.cores.CoreColor;
import fun.zalvelio.cores.CoreSize;
import fun.zalvelio.cores.SculkWaveSequence;
import fun.zalvelio.cores.block.CoreBlockEntity;
import fun.zalvelio.cores.network.EchoPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "trcores", value = Dist.CLIENT)
public final class EchoVision {
    private static ClientLevel world;
    /** Updated by server packets. */
    private static final Map<BlockPos, Listener> CORES = new HashMap<>();
    private static Matrix4f projection = new Matrix4f();
    private static Vec3 camera = Vec3.ZERO;

    /**
     * Per-core timestamps in game ticks: acoustic and pulse mark the last sound, activeUntil ends
     * the activation, updated marks the last packet, and turn starts a heading change from
     * fromYaw/fromPitch toward yaw/pitch; -1000 makes fades read as long expired.
     */
    private static final class Listener {
        long acoustic = -1000;
        long pulse = -1000;
        long activeUntil;
        long updated;
        long turn;
        float yaw;
        float pitch;
        float fromYaw;
        float fromPitch;
        Vec3 target = Vec3.ZERO;
    }

    private static void sync() {
        ClientLevel current = Minecraft.getInstance().level;
        if (current != world) {
            world = current;
            CORES.clear();
            EchoPulseFx.clear();
            swept = Long.MIN_VALUE;
        }
        // Stale listeners are cleaned up at most once per game tick.
        if (world != null && world.getGameTime() != swept) {
            // A listener is dropped after more than 100 ticks without a packet, when its chunk is
            // unloaded, or when its block is no longer a sculk core.
            long now = swept = world.getGameTime();
            EchoTerrain.sync(current);
            CORES.entrySet().removeIf(entry -> now - entry.getValue().updated > 100
                    || !world.hasChunkAt(entry.getKey())
                    || !(world.getBlockEntity(entry.getKey()) instanceof CoreBlockEntity core)
                    || core.color() != CoreColor.SCULK);
        } else {
            // EchoTerrain.sync runs on both branches so its expiry happens on every call, not only
            // once per tick.
            EchoTerrain.sync(current);
        }
    }

    /**
     * Last tick pruned; MIN_VALUE forces a prune on the first call and after a level change.
     */
    private static long swept = Long.MIN_VALUE;

    public static void accept(EchoPayload payload) {
        sync();
        // Packets are dropped for another dimension, kind outside 0..6, non-finite sizes or
        // source, or a source over 64 blocks from the core centre; summing the coordinates lets
        // one finite check catch NaN or infinity in any axis.
        if (world == null || !world.dimension().location().equals(payload.dimension())
                || payload.kind() < 0 || payload.kind() > 6 || !Float.isFinite(payload.width())
                || !Float.isFinite(payload.height()) || !Double.isFinite(payload.source().x
                + payload.source().y + payload.source().z)
                || payload.source().distanceToSqr(Vec3.atCenterOf(payload.core())) > 64.0 * 64.0) {
            return;
        }
        long now = world.getGameTime();
        // The first packet for a position creates its listener; every accepted packet refreshes
        // updated.
        Listener listener = CORES.computeIfAbsent(payload.core(), pos -> new Listener());
        listener.updated = now;
        if (payload.kind() == 1) {
            // Kind 1 starts an activation; duration is clamped to 0..680, so 1000 gives now + 680
            // and -5 gives now.
            listener.activeUntil = now + Math.min(680, Math.max(0, payload.duration()));
            boolean large = world.getBlockEntity(payload.core()) instanceof CoreBlockEntity preparing
                    && preparing.size() == CoreSize.LARGE;
            // The terrain cache is warmed with the range from SculkWaveSequence.range for large or
            // other cores.
            EchoTerrain.prepare(world, payload.core(), (int) Math.ceil(SculkWaveSequence.range(large)));
            return;
        }
        // Kind 6 turns the listener without counting as a sound.
        if (payload.kind() != 6) {
            listener.pulse = now;
            listener.acoustic = now;
        }
        if (payload.kind() == 5) {
            EchoPulseFx.accept(payload.core(), now);
        }
        if (payload.kind() == 4) {
            EchoPulseFx.beat(payload.core(), now);
        }
        // Terrain echo is only revealed while the screen is darkened.
        if (payload.kind() == 5 && darkness(0f) > 0.01f) {
            // Darkness is checked at partial 0, and the packet duration is passed as the ring
            // count.
            EchoTerrain.pulse(world, payload.core(), payload.source(), payload.duration());
        }
        // Kinds 0, 3 and 4 trigger a local terrain scan at the sound source, again only while the
        // screen is darkened.
        if ((payload.kind() == 0 || payload.kind() == 3
                || payload.kind() == 4) && darkness(0f) > 0.01f) {
            EchoTerrain.hear(world, payload.source());
        }
        if (payload.kind() == 0
                || payload.kind() == 2
                || payload.kind() == 6) {
            // The current blended angles become the new start, so a turn that begins mid-turn
            // continues without a jump.
            float[] old = angles(listener, now);
            listener.fromYaw = old[0];
            listener.fromPitch = old[1];
            Vec3 delta = payload.source().subtract(Vec3.atCenterOf(payload.core()));
            // Yaw is atan2(dx, dz) and pitch is minus the elevation; a source straight above (0,
            // 5, 0) gives yaw 0 and pitch -π/2.
            listener.yaw = (float) Math.atan2(delta.x, delta.z);
            listener.pitch = -(float) Math.atan2(delta.y,
                    Math.sqrt(delta.x * delta.x + delta.z * delta.z));
            listener.turn = now;
            listener.target = payload.source();
        }
    }

    private static float[] angles(Listener listener, float now) {
        float k = Fx.in(now - listener.turn, 0, 10);
        // The yaw difference is wrapped into -π..π so the turn takes the short way: from 3.0 to
        // -3.0 the raw -6.0 becomes about 0.283; pitch is blended without wrapping.
        float delta = (float) Math.atan2(Math.sin(listener.yaw - listener.fromYaw),
                Math.cos(listener.yaw - listener.fromYaw));
        return new float[]{listener.fromYaw + delta * k,
                listener.fromPitch + (listener.pitch - listener.fromPitch) * k};
    }

    /** Cores with a running activation and a recent tracker packet. */
    static List<CoreBlockEntity> awake() {
        // A core counts only while activeUntil is in the future and its last packet is at most 12
        // ticks old.
        sync();
        if (world == null || CORES.isEmpty()) {
            return List.of();
        }
        long now = world.getGameTime();
        List<CoreBlockEntity> result = new ArrayList<>();
        for (Map.Entry<BlockPos, Listener> entry : CORES.entrySet()) {
            Listener listener = entry.getValue();
            // Only a stale tracker packet ends the active state.
            if (listener.activeUntil > now && now - listener.updated <= 12
                    && world.getBlockEntity(entry.getKey()) instanceof CoreBlockEntity core) {
                result.add(core);
            }
        }
        return result;
    }

    /** Cores that received an acoustic packet within the last 48 ticks. */
    static List<CoreBlockEntity> sounding(float partial) {
        // A core is listed while under 48 ticks (partial included) have passed since its last
        // sound.
        sync();
        List<CoreBlockEntity> result = new ArrayList<>();
        if (world == null) {
            return result;
        }
        for (Map.Entry<BlockPos, Listener> entry : CORES.entrySet()) {
            if ((world.getGameTime() - entry.getValue().acoustic) + partial < 48
                    && world.getBlockEntity(entry.getKey()) instanceof CoreBlockEntity core) {
                result.add(core);
            }
        }
        return result;
    }

    static float acousticVisibility(CoreBlockEntity core, float partial) {
        Listener listener = CORES.get(core.getBlockPos());
        // Reads the map without calling sync, so it reflects whatever the last synced call left.
        return listener == null || world == null ? 0
                : Fx.out((world.getGameTime() - listener.acoustic) + partial, 8, 40);
    }

    /** Smoothed yaw and pitch towards the last heard source. */
    public static float[] aim(BlockPos pos, float partial) {
        sync();
        Listener listener = CORES.get(pos);
        return listener == null || world == null ? new float[]{0, 0}
                : angles(listener, world.getGameTime() + partial);
    }

    public static float pulse(BlockPos pos, float partial) {
        sync();
        Listener listener = CORES.get(pos);
        // Linear fade over 14 ticks: 7 ticks after a sound gives 0.5, and from 14 ticks on it is
        // 0.
        return listener == null || world == null ? 0
                : Math.max(0, 1f - ((world.getGameTime() - listener.pulse) + partial) / 14f);
    }

    public static float progress(CoreBlockEntity core, float partial) {
        sync();
        Listener listener = CORES.get(core.getBlockPos());
        if (listener == null || world == null || world.getGameTime() - listener.updated > 12
                || listener.activeUntil <= world.getGameTime()) {
            return -1f;
        }
        // Fraction of the activation elapsed, measured against ActivationStyle.ECHO.ticks for the
        // core size; with 200 total ticks and 50 left it returns 0.75, and -1 means inactive or
        // stale.
        return 1f - (listener.activeUntil - world.getGameTime() - partial) / ActivationStyle.ECHO.ticks(core.size());
    }

    public static float darkness(float partial) {
        sync();
        Minecraft minecraft = Minecraft.getInstance();
        // Spectators and missing players get no darkening.
        if (world == null || minecraft.player == null || minecraft.player.isSpectator()) {
            return 0f;
        }
        // Starts from the heart echo darkness and takes the maximum over every active, fresh core.
        float strength = HeartEcho.darkness(partial);
        long now = world.getGameTime();
        for (Map.Entry<BlockPos, Listener> entry : CORES.entrySet()) {
            Listener listener = entry.getValue();
            if (listener.activeUntil <= now || now - listener.updated > 12
                    || !(world.getBlockEntity(entry.getKey()) instanceof CoreBlockEntity core)) {
                continue;
            }
            // Large cores darken within 32 blocks and others within 24; the distance falloff uses
            // Fx.out with range minus 2 and width 2.
            double range = core.size() == CoreSize.LARGE ? 32.0 : 24.0;
            float distance = (float) minecraft.player.position().distanceTo(Vec3.atCenterOf(entry.getKey()));
            // The last 12 ticks of an activation fade the effect out: 6 ticks left gives a factor
            // of 0.5.
            strength = Math.max(strength, Fx.out(distance, (float) range - 2, 2)
                    * Fx.clamp01((listener.activeUntil - now - partial) / 12f));
        }
        return strength;
    }

    public static void uniforms(ShaderInstance shader, float partial) {
        float dark = darkness(partial);
        shader.safeGetUniform("EchoDark").set(dark);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Only the AFTER_WEATHER stage is handled.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            return;
        }
        sync();
        if (world == null || (CORES.isEmpty() && !HeartEcho.active())) {
            return;
        }
        EchoTerrain.advance();
        // The combined projection times model-view matrix is stamped with the current tick so
        // EchoTerrain.render accepts it.
        projection = new Matrix4f(event.getProjectionMatrix()).mul(event.getModelViewMatrix());
        camera = event.getCamera().getPosition();
        EchoTerrain.view(projection, camera, world.getGameTime());
        Minecraft minecraft = Minecraft.getInstance();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        PoseStack poseStack = event.getPoseStack();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Pending batches are flushed first so the FX pass flag applies only to the glow drawn
        // below; the finally block flushes the glow and clears the flag even if drawing throws.
        buffers.endBatch();
        ShaderUniformBridge.setFxPass(true);
        try {
            VertexConsumer glow = buffers.getBuffer(FxRenderTypes.GLOW);
            EchoPulseFx.world(world, partial, camera, poseStack, glow);
        } finally {
            buffers.endBatch();
            ShaderUniformBridge.setFxPass(false);
        }
    }
}
