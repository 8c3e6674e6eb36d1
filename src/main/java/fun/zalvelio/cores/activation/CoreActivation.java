/*
 * Handles a player using a core: a per-player cooldown, a first-activation check, and then the
 * start of the activation's effects and client packets. play() records which players own a running
 * scene at a core, and skip() lets an owner end it. Only the last owner to skip stops the shared
 * effects and tells nearby watchers. Scenes and cooldowns are kept in static maps keyed by
 * dimension and position or by player UUID.
 */
package fun.zalvelio.cores.activation;

import fun.zalvelio.cores.ActivationStyle;
import fun.zalvelio.cores.CoreRegistry;
import fun.zalvelio.cores.CoreSize;
import fun.zalvelio.cores.api.CoreActivatedEvent;
import fun.zalvelio.cores.block.CoreBlock;
import fun.zalvelio.cores.network.ActivationEndPayload;
import fun.zalvelio.cores.network.ActivationPayload;
import fun.zalvelio.cores.network.ActivationWatchPayload;
import fun.zalvelio.cores.network.QuakePayload;
import fun.zalvelio.cores.unlock.CoreUnlocks;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CoreActivation {
    public static final double QUAKE_RADIUS = 20;
    public static final double WATCH_RADIUS = 64;
    /**
     * owners holds the players who started the scene and have not skipped; until is the game tick
     * it ends.
     */
    private static final class Scene { final Set<UUID> owners = new HashSet<>(); long until; }
    private static final Map<GlobalPos, Scene> SCENES = new HashMap<>();
    /**
     * Game tick before which a player's further uses are ignored.
     */
    private static final Map<UUID, Long> BUSY_UNTIL = new HashMap<>();
    private CoreActivation() {}
    /**
     * Runs nothing while a cooldown is active. A core the player has already activated gives only
     * a message, a sound and a 20-tick cooldown. A new activation sets the cooldown to the style's
     * duration, then starts the scene, watcher packets, quake, sculk listening and aura, and posts
     * an event for other listeners.
     */
    public static void onUse(ServerPlayer player, BlockPos pos, CoreBlock block) { long now = player.serverLevel().getGameTime(); Long until = BUSY_UNTIL.get(player.getUUID()); if (until != null && now < until) return; CoreUnlocks.unlock(player, CoreRegistry.blockId(block.size(), block.color()).getPath()); var key = GlobalPos.of(player.level().dimension(), pos.immutable()); var data = player.getData(CoreRegistry.ACTIVATED_CORES); if (!data.add(key)) { BUSY_UNTIL.put(player.getUUID(), now + 20); player.displayClientMessage(Component.translatable("message.trcores.already"), true); player.playNotifySound(CoreRegistry.SOUND_ALREADY.get(), SoundSource.BLOCKS, 1, 1); return; } BUSY_UNTIL.put(player.getUUID(), now + block.color().style(block.size()).ticks(block.size())); play(player, pos); watch(player, pos); quake(player.serverLevel(), pos, block); SculkListening.activator(player.serverLevel(), pos, player); CoreAura.start(player.serverLevel(), pos, block); NeoForge.EVENT_BUS.post(new CoreActivatedEvent(player, pos.immutable(), block)); }
    /**
     * HEART cores get the packet but no scene, so skip() never finds one for them. Expired scenes
     * are pruned here, and until is extended by max, so a second owner never shortens the scene.
     */
    public static void play(ServerPlayer player, BlockPos pos) { PacketDistributor.sendToPlayer(player, new ActivationPayload(pos.immutable())); if (player.level().getBlockState(pos).getBlock() instanceof CoreBlock block && block.size() != CoreSize.HEART) { long now = player.serverLevel().getGameTime(); var key = GlobalPos.of(player.level().dimension(), pos.immutable()); SCENES.entrySet().removeIf(e -> e.getValue().until <= now); var scene = SCENES.computeIfAbsent(key, k -> new Scene()); scene.owners.add(player.getUUID()); scene.until = Math.max(scene.until, now + block.color().style(block.size()).ticks(block.size())); } }
    /**
     * Other players within 64 blocks get a watch packet, and only when their client has that
     * channel.
     */
    public static void watch(ServerPlayer owner, BlockPos pos) { Vec3 center = Vec3.atCenterOf(pos); double distance = WATCH_RADIUS * WATCH_RADIUS; for (ServerPlayer player : owner.serverLevel().players()) if (player != owner && player.distanceToSqr(center) <= distance && player.connection.hasChannel(ActivationWatchPayload.TYPE)) PacketDistributor.sendToPlayer(player, new ActivationWatchPayload(pos.immutable())); }
    /**
     * Only a current owner of a live scene can skip, and that owner gets a 20-tick cooldown in
     * place of the rest of the scene. If other owners remain, only this player's view ends. The
     * last owner stops every effect and sends the end packet to players within max(64, 40) = 64
     * blocks.
     */
    public static void skip(ServerPlayer player, BlockPos pos) { ServerLevel level = player.serverLevel(); var key = GlobalPos.of(level.dimension(), pos.immutable()); Scene scene = SCENES.get(key); long now = level.getGameTime(); if (scene == null || scene.until <= now || !scene.owners.remove(player.getUUID())) return; BUSY_UNTIL.put(player.getUUID(), now + 20); if (!scene.owners.isEmpty()) { if (player.connection.hasChannel(ActivationEndPayload.TYPE)) PacketDistributor.sendToPlayer(player, new ActivationEndPayload(pos.immutable())); return; } SCENES.remove(key); StormAtmosphere.stop(level, pos); CollapseTimeStop.stop(level, pos); CoreAura.stop(level, pos); SculkListening.skip(level, pos); Vec3 center = Vec3.atCenterOf(pos); double radius = Math.max(WATCH_RADIUS, QUAKE_RADIUS * 2); for (ServerPlayer watcher : level.players()) if (watcher.distanceToSqr(center) <= radius * radius && watcher.connection.hasChannel(ActivationEndPayload.TYPE)) PacketDistributor.sendToPlayer(watcher, new ActivationEndPayload(pos.immutable())); }
    /**
     * Intensity is 1.0 for LARGE cores and 0.7 otherwise, times the style's quake factor; a factor
     * of 0.5 on a small core gives 0.35. The quake packet reaches players within 20 blocks.
     */
    public static void quake(ServerLevel level, BlockPos pos, CoreBlock block) { CollapseTimeStop.start(level, pos, block); SculkListening.activate(level, pos, block); StormAtmosphere.start(level, pos, block); CoreSize size = block.size(); ActivationStyle style = block.color().style(block.size()); float intensity = (size == CoreSize.LARGE ? 1.0f : 0.7f) * style.quake; PacketDistributor.sendToPlayersNear(level, null, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, QUAKE_RADIUS, new QuakePayload(pos.immutable(), style.ticks(size), intensity)); }
    /**
     * Clears the player's cooldown and removes them from every scene's owners, so no scene waits
     * for a player who has left.
     */
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) { BUSY_UNTIL.remove(event.getEntity().getUUID()); SCENES.values().forEach(scene -> scene.owners.remove(event.getEntity().getUUID())); }
}
