/*
 * Keeps per-level dome regions keyed by block position. update stores a region's floor, a snapshot
 * of the player UUIDs counted as inside, and an expiry 100 game ticks ahead, so a region lapses
 * unless update is called again. inDome tests a point against unexpired regions, and limit trims a
 * player's horizontal movement so insiders stay within the radius and outsiders do not cross in.
 * The outer map has weak Level keys, so an unloaded Level does not keep its regions alive.
 */
package fun.zalvelio.cores.heart;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Границы куполов Сердца радиусом 26 блоков: игроки внутри не выходят наружу,
 * остальные не проходят внутрь. Запись действует 100 тиков после последнего обновления.
 */
public final class HeartBoundary {

    /**
     * pos is the centre column, floor is the base height, players is the inside snapshot, and
     * expires is the last game tick at which the region counts.
     */
    private record Region(BlockPos pos, double floor, Set<UUID> players, long expires) {
    }

    private static final Map<Level, Map<BlockPos, Region>> REGIONS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private HeartBoundary() {
    }

    public static void update(Level level, BlockPos pos, double floor, Collection<UUID> players) {
        // Both the key and the record take immutable copies of pos, and Set.copyOf snapshots the
        // players. Later changes to the caller's objects therefore cannot alter a stored region.
        REGIONS.computeIfAbsent(level, key -> new ConcurrentHashMap<>())
                .put(pos.immutable(), new Region(pos.immutable(), floor, Set.copyOf(players),
                        level.getGameTime() + 100L));
    }

    public static void remove(Level level, BlockPos pos) {
        Map<BlockPos, Region> map = REGIONS.get(level);
        // BlockPos compares by coordinates, so any pos with the same coordinates removes the
        // entry.
        if (map != null) map.remove(pos);
    }

    public static boolean inDome(Level level, double x, double y, double z) {
        Map<BlockPos, Region> map = REGIONS.get(level);
        if (map == null) return false;

        for (Region r : map.values()) {
            // A region still counts on its expiry tick itself. inDome only skips expired regions;
            // removing them is left to limit.
            if (r.expires >= level.getGameTime()
                    && shell(x - r.pos.getX() - 0.5, y - r.floor, z - r.pos.getZ() - 0.5)) {
                return true;
            }
        }
        return false;
    }

    /** Купол радиуса 26 над полом, ниже пола — цилиндр того же радиуса глубиной 12 блоков. */
    public static boolean shell(double dx, double dy, double dz) {
        double up = Math.max(0.0, dy);
        return dy > -12.0 && dx * dx + dz * dz + up * up < 676.0;
    }

    public static Vec3 limit(Entity entity, Vec3 move) {
        // Non-players, creative players and spectators move unrestricted.
        if (!(entity instanceof Player player) || player.isCreative() || player.isSpectator()) {
            return move;
        }

        Map<BlockPos, Region> map = REGIONS.get(entity.level());
        if (map == null) return move;
        // Expired regions are pruned here.
        map.values().removeIf(r -> r.expires < entity.level().getGameTime());

        for (Region r : map.values()) {
            boolean inside = r.players.contains(entity.getUUID());
            double x = entity.getX() - r.pos.getX() - 0.5;
            double z = entity.getZ() - r.pos.getZ() - 0.5;
            // Regions whose floor is more than 30 blocks above or below the player are ignored.
            // Within that band only the horizontal radius is enforced.
            if (Math.abs(entity.getY() - r.floor) > 30.0) continue;

            // Insiders are held to 25.65 and outsiders to 26.35, so each side stays slightly clear
            // of the 26-block surface.
            double radius = 26.0 + (inside ? -0.35 : 0.35);
            double endX = x + move.x;
            double endZ = z + move.z;
            double d = Math.hypot(endX, endZ);
            double current = Math.hypot(x, z);

            // Clamps only an insider who is near the edge, whose endpoint lies beyond the radius,
            // and who is moving outward; an insider far outside is not pulled back. The endpoint
            // is scaled back along its own direction. Example: x 25, move.x 2 gives endX 27, k =
            // 25.65 / 27 = 0.95, a new endX of 25.65 and a move.x of 0.65.
            if (inside && current < radius + 1.0 && d > radius && d > current) {
                double k = radius / d;
                move = new Vec3(endX * k - x, move.y, endZ * k - z);
            } else if (!inside && current >= radius - 0.1 && d < radius) {
                // The 0.001 floor avoids dividing by zero when the endpoint lands on the exact
                // centre.
                double k = radius / Math.max(0.001, d);
                move = new Vec3(endX * k - x, move.y, endZ * k - z);
            }
        }
        // Regions are applied in turn, and each one sees the move already trimmed by the previous
        // ones.
        return move;
    }
}
