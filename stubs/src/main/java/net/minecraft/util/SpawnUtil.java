// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.util;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;

public final class SpawnUtil {
    private SpawnUtil() {}

    /** Tries to place a new mob near the position (no world here: nothing spawns). */
    public static <T extends Mob> Optional<T> trySpawnMob(EntityType<T> type, MobSpawnType reason, ServerLevel level, BlockPos pos,
            int attempts, int range, int yOffset, Strategy strategy) {
        // Every argument is ignored and the result is always empty, so code that handles a spawned
        // mob never runs here.
        return Optional.empty();
    }

    public interface Strategy {
        Strategy ON_TOP_OF_COLLIDER = new Strategy() {};
    }
}
