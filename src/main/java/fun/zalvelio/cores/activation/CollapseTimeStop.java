/*
 * Runs a time-stop around activated cores of the SILENCE style, freezing every entity within
 * RADIUS of the core until the zone's end tick. Zones are started and stopped by the core
 * activation code and checked once per server tick. Each check pins the entities in range back to
 * the snapshot taken when they were first caught. Event handlers cancel damage, attacks,
 * interactions and block breaking by any frozen entity. Once an entity is in no live zone, its
 * captured velocity is restored and its snapshot dropped.
 */
package fun.zalvelio.cores.activation;

import fun.zalvelio.cores.ActivationStyle;
import fun.zalvelio.cores.block.CoreBlock;
import fun.zalvelio.cores.network.CollapsePayload;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "trcores")
public final class CollapseTimeStop {
    /**
     * Compared squared against the distance from the core block's center, so a zone is a sphere of
     * 50 blocks; the tick query uses a cube of the same half-width, and inside() trims its
     * corners.
     */
    public static final double RADIUS = 50;
    private record Key(ServerLevel level, BlockPos core) {}
    /**
     * Maps each zone to the game tick at which it ends; inside() ignores a zone whose end is at or
     * before now, and tick() removes it.
     */
    private static final Map<Key, Long> ZONES = new HashMap<>();
    // State captured when an entity first enters a zone; restored each tick while frozen.
    private record Frozen(Entity entity, ServerLevel level, Vec3 position, Vec3 velocity, float yaw, float pitch) {}
    /**
     * Keyed by UUID, so an entity covered by several overlapping zones still has only one
     * snapshot.
     */
    private static final Map<UUID, Frozen> FROZEN = new HashMap<>();
    private CollapseTimeStop() {}
    /**
     * Only SILENCE-style cores get a zone. Merging with max means a repeat start never shortens a
     * zone: with now at 1000 and a duration of 200, an existing end of 1300 stays, and clients are
     * told 300 ticks remain.
     */
    public static void start(ServerLevel level, BlockPos core, CoreBlock block) { if (block.color().style(block.size()) != ActivationStyle.SILENCE) return; var key = new Key(level, core.immutable()); long ends = level.getGameTime() + ActivationStyle.SILENCE.ticks(block.size()); ZONES.merge(key, ends, Math::max); notify(key, (int) (ZONES.get(key) - level.getGameTime())); }
    public static void stop(ServerLevel level, BlockPos core) { var key = new Key(level, core.immutable()); if (ZONES.remove(key) != null) notify(key, 0); }
    private static boolean inside(Entity entity) { if (!(entity.level() instanceof ServerLevel level) || entity.isRemoved()) return false; long now = level.getGameTime(); for (var zone : ZONES.entrySet()) if (zone.getKey().level == level && zone.getValue() > now && entity.position().distanceToSqr(Vec3.atCenterOf(zone.getKey().core)) <= RADIUS * RADIUS) return true; return false; }
    /**
     * computeIfAbsent keeps the first snapshot, so later calls, including those from the event
     * handlers, never replace the pinned position with one the entity has drifted to.
     */
    public static boolean frozen(Entity entity) { if (!inside(entity)) return false; FROZEN.computeIfAbsent(entity.getUUID(), id -> new Frozen(entity, (ServerLevel) entity.level(), entity.position(), entity.getDeltaMovement(), entity.getYRot(), entity.getXRot())); return true; }
    public static void pin(Entity entity, boolean correctPlayer) {
        Frozen old = FROZEN.get(entity.getUUID()); if (old == null || entity.level() != old.level) return;
        // A squared distance of 1.0E-6 is 0.001 blocks; smaller drift does not count as movement.
        boolean moved = entity.position().distanceToSqr(old.position) > 1.0E-6;
        // setOldPosAndRot copies the restored position into the previous-tick fields, so
        // interpolation between ticks shows no motion.
        entity.setPos(old.position.x, old.position.y, old.position.z); entity.setYRot(old.yaw); entity.setXRot(old.pitch); entity.setDeltaMovement(Vec3.ZERO); entity.setOldPosAndRot();
        // Players move on their own client, so setPos alone does not hold them; a teleport is sent
        // only on drift or when asked, not every tick.
        if (entity instanceof ServerPlayer player && (moved || correctPlayer)) player.connection.teleport(old.position.x, old.position.y, old.position.z, old.yaw, old.pitch);
    }
    /**
     * Gives back the motion the entity had when caught; skipped when it was removed or changed
     * level, where the snapshot no longer applies.
     */
    private static void release(Frozen frozen) { if (!frozen.entity.isRemoved() && frozen.entity.level() == frozen.level) frozen.entity.setDeltaMovement(frozen.velocity); }
    /**
     * 25600 is 160 squared, so players within 160 blocks of the core center are told. A remaining
     * value of 0 tells clients the zone has ended, and stop() and tick() send it that way.
     */
    private static void notify(Key key, int remaining) { for (ServerPlayer player : key.level.players()) if (player.position().distanceToSqr(Vec3.atCenterOf(key.core)) < 25600 && player.connection.hasChannel(CollapsePayload.TYPE)) PacketDistributor.sendToPlayer(player, new CollapsePayload(key.core, key.level.dimension().location(), Math.max(0, remaining))); }
    /**
     * A zone ends when its time runs out, its chunk is not loaded, or its block is no longer a
     * SILENCE core; clients get 0 before it is removed, and otherwise get an update every 10
     * ticks. Zones are pruned before the second loop runs, so entities of a zone that ended are
     * released in the same tick.
     */
    @SubscribeEvent public static void tick(ServerTickEvent.Pre event) { for (var it = ZONES.entrySet().iterator(); it.hasNext(); ) { var zone = it.next(); var key = zone.getKey(); long left = zone.getValue() - key.level.getGameTime(); boolean ok = key.level.hasChunkAt(key.core) && key.level.getBlockState(key.core).getBlock() instanceof CoreBlock block && block.color().style(block.size()) == ActivationStyle.SILENCE; if (left <= 0 || !ok) { notify(key, 0); it.remove(); continue; } if (key.level.getGameTime() % 10 == 0) notify(key, (int) left); AABB box = new AABB(Vec3.atCenterOf(key.core), Vec3.atCenterOf(key.core)).inflate(RADIUS); for (Entity entity : key.level.getEntities((Entity) null, box, e -> !e.isRemoved())) if (frozen(entity)) pin(entity, false); } for (var it = FROZEN.entrySet().iterator(); it.hasNext(); ) { var frozen = it.next().getValue(); if (!inside(frozen.entity)) { release(frozen); it.remove(); } } }
    /**
     * Like each handler below, this calls frozen(), which also takes the snapshot when none
     * exists, so tick() pins the entity from that point on.
     */
    @SubscribeEvent public static void damage(LivingIncomingDamageEvent event) { if (frozen(event.getEntity())) event.setCanceled(true); }
    @SubscribeEvent public static void attack(AttackEntityEvent event) { if (frozen(event.getEntity())) event.setCanceled(true); }
    @SubscribeEvent public static void rightBlock(PlayerInteractEvent.RightClickBlock event) { if (frozen(event.getEntity())) event.setCanceled(true); }
    @SubscribeEvent public static void rightItem(PlayerInteractEvent.RightClickItem event) { if (frozen(event.getEntity())) event.setCanceled(true); }
    @SubscribeEvent public static void leftBlock(PlayerInteractEvent.LeftClickBlock event) { if (frozen(event.getEntity())) event.setCanceled(true); }
    @SubscribeEvent public static void interact(PlayerInteractEvent.EntityInteract event) { if (frozen(event.getEntity())) event.setCanceled(true); }
    @SubscribeEvent public static void specific(PlayerInteractEvent.EntityInteractSpecific event) { if (frozen(event.getEntity())) event.setCanceled(true); }
    @SubscribeEvent public static void breaking(BlockEvent.BreakEvent event) { if (frozen(event.getPlayer())) event.setCanceled(true); }
    /**
     * Drops the unloading level's zones and releases its frozen entities, so neither map keeps
     * references into that level.
     */
    @SubscribeEvent public static void unload(LevelEvent.Unload event) { ZONES.keySet().removeIf(k -> k.level == event.getLevel()); FROZEN.values().removeIf(f -> { if (f.level != event.getLevel()) return false; release(f); return true; }); }
    @SubscribeEvent public static void stop(ServerStoppingEvent event) { FROZEN.values().forEach(CollapseTimeStop::release); FROZEN.clear(); ZONES.clear(); }
}
