package fun.zalvelio.cores.client;

import fun.zalvelio.cores.network.CollapsePayload;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.Input;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;

/** Client side of the collapse field: which entities are inside a zone right
 * now, and how they stand still.
 *
 * Zones come from the server's collapse payloads. While inside, the local
 * player's movement input is cleared and frozen entities have their velocity
 * zeroed and their pose pinned. Once an entity is outside every zone, its
 * stored velocity is restored. */
@EventBusSubscriber(modid = "trcores", value = Dist.CLIENT)
public final class CollapseVision {

    /** A zone that has not been refreshed for this many ticks is dropped. */
    private static final long STALE = 30L;

    private static ClientLevel world;
    private static final Map<BlockPos, Zone> ZONES = new HashMap<>();
    private static final Map<UUID, Still> STILL = new HashMap<>();

    private record Zone(long until, long updated) {}

    private record Still(Entity entity, Vec3 velocity, float yaw, float pitch) {}

    private CollapseVision() {}

    /**
     * When the level changes, all zone and freeze state is dropped, since it belongs to the old
     * level. Zones past their end, or not refreshed within STALE ticks, are pruned.
     */
    private static void sync() {
        ClientLevel level = Minecraft.getInstance().level;
        if (world != level) {
            world = level;
            ZONES.clear();
            STILL.clear();
        }
        if (world != null) {
            long now = world.getGameTime();
            ZONES.values().removeIf(z -> z.until <= now || now - z.updated > STALE);
        }
    }

    public static void accept(CollapsePayload p) {
        sync();
        // Payloads for another dimension, or with a remaining time outside 0–640, are ignored. A
        // remaining time of 0 removes the zone.
        if (world == null || !world.dimension().location().equals(p.dimension())
                || p.remaining() < 0 || p.remaining() > 640) return;
        if (p.remaining() == 0) {
            ZONES.remove(p.core());
        } else {
            ZONES.put(p.core(), new Zone(world.getGameTime() + p.remaining(), world.getGameTime()));
        }
    }

    private static boolean inside(Entity entity) {
        if (entity.level() != world || entity.isRemoved()) return false;
        Vec3 at = entity.position();
        for (BlockPos core : ZONES.keySet()) {
            // 2500 is 50², so each zone reaches 50 blocks from the core's centre.
            if (at.distanceToSqr(Vec3.atCenterOf(core)) <= 2500.0) return true;
        }
        return false;
    }

    /** Whether the entity is inside an active zone. */
    public static boolean isFrozen(Entity entity) {
        sync();
        return world != null && inside(entity);
    }

    /** Pins the entity in place if it is inside a zone; returns whether it
     * was frozen. */
    public static boolean freeze(Entity entity) {
        if (!isFrozen(entity)) return false;
        // computeIfAbsent keeps the first snapshot. Later calls never overwrite it, so the
        // velocity restored later is the one from before the freeze.
        Still old = STILL.computeIfAbsent(entity.getUUID(),
                id -> new Still(entity, entity.getDeltaMovement(), entity.getYRot(), entity.getXRot()));
        entity.setDeltaMovement(Vec3.ZERO);
        entity.setYRot(old.yaw);
        entity.setXRot(old.pitch);
        // Setting the old position and rotation to the current ones leaves render interpolation no
        // motion to show.
        entity.setOldPosAndRot();
        return true;
    }

    /** Entities that have left every zone get their stored momentum back. */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Pre event) {
        sync();
        // Entries are removed through the iterator while looping over the map.
        for (Iterator<Still> it = STILL.values().iterator(); it.hasNext(); ) {
            Still old = it.next();
            if (!inside(old.entity)) {
                // Velocity is restored only to an entity still present in this level, but the
                // entry is dropped either way.
                if (!old.entity.isRemoved() && old.entity.level() == world) {
                    old.entity.setDeltaMovement(old.velocity);
                }
                it.remove();
            }
        }
    }

    /** Clears movement, jump and sneak input while inside a zone; looking
     * around stays free. */
    @SubscribeEvent
    public static void input(MovementInputUpdateEvent event) {
        sync();
        if (!inside(event.getEntity())) return;
        Input in = event.getInput();
        in.leftImpulse = 0.0f;
        in.forwardImpulse = 0.0f;
        in.up = false;
        in.down = false;
        in.left = false;
        in.right = false;
        in.jumping = false;
        in.shiftKeyDown = false;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Logging out discards all zones and frozen entries, and forgets the level.
        ZONES.clear();
        STILL.clear();
        world = null;
    }
}
