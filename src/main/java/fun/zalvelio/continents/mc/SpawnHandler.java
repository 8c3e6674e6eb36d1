/*
 * Picks the overworld spawn, and optionally sets the world border, when a world using the
 * continents generator is created. onCreateSpawn sizes the border from the generator's parameters.
 * Unless the mode is VANILLA, it then asks islandSpawn or continentSpawn for a position, and both
 * of these delegate to search. search scans the generator's zone map on an 8-block grid, then
 * probes real terrain nearest-first. A found position is written into the settings and the event
 * is cancelled; a null result leaves the event untouched, so the vanilla behaviour stays.
 */
package fun.zalvelio.continents.mc;

import com.mojang.logging.LogUtils;

import fun.zalvelio.continents.core.ContinentGenerator;
import fun.zalvelio.continents.core.ContinentParams;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.slf4j.Logger;

/**
 * Spawn relocation and the world border, at CreateSpawnPosition.
 */
final class SpawnHandler {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** Surface columns probed before giving up on a zone. */
    private static final int MAX_SURFACE_CHECKS = 48;

    private SpawnHandler() {
    }

    static void onCreateSpawn(LevelEvent.CreateSpawnPosition event) {
        if (!(event.getLevel() instanceof ServerLevel level) || level.dimension() != Level.OVERWORLD) {
            return;
        }
        ContinentsAccess.Found found = ContinentsAccess.find(level);
        // A world that is neither hooked nor recognised as continental is a plain world and is
        // skipped silently; a continental world without the hook falls through to the error below.
        if (found == null && !ContinentsAccess.continentalWorld(level)) {
            return; // not a continents world
        }
        if (found == null) {
            LOGGER.error("Taken Realm Continents: generator is not hooked into tectonic:noise/raw_continents,"
                    + " spawn and world border left to vanilla");
            return;
        }
        ContinentGenerator gen = found.generator();

        if (Config.WORLD_BORDER.get()) {
            WorldBorder border = level.getWorldBorder();
            border.setCenter(gen.params().get(ContinentParams.P.WORLD_CENTER_X),
                    gen.params().get(ContinentParams.P.WORLD_CENTER_Z));
            border.setSize(gen.params().get(ContinentParams.P.WORLD_SIZE));
            // Copies the configured border into the event's level settings as well as into the
            // live border object.
            event.getSettings().setWorldBorder(border.createSettings());
            LOGGER.info("Taken Realm Continents: world border {} x {}",
                    gen.params().get(ContinentParams.P.WORLD_SIZE), gen.params().get(ContinentParams.P.WORLD_SIZE));
        }

        Config.SpawnMode mode = Config.SPAWN_MODE.get();
        if (mode == Config.SpawnMode.VANILLA) {
            return;
        }
        BlockPos pos = mode == Config.SpawnMode.ISLAND ? islandSpawn(level, gen) : continentSpawn(level, gen);
        if (pos == null) {
            LOGGER.warn("Taken Realm Continents: no dry {} spawn found, falling back to vanilla",
                    mode.name().toLowerCase());
            return;
        }
        event.getSettings().setSpawn(pos, 0.0f);
        // The configured spawn radius replaces the game rule's value.
        level.getGameRules().getRule(GameRules.RULE_SPAWN_RADIUS)
                .set(Config.SPAWN_RADIUS.get(), level.getServer());
        LOGGER.info("Taken Realm Continents: spawn at {} ({}), spawnRadius {}",
                pos.toShortString(), mode.name().toLowerCase(), Config.SPAWN_RADIUS.get());
        // Cancelling stops vanilla from choosing its own spawn, so the position set above is kept.
        event.setCanceled(true);
    }

    @Nullable
    private static BlockPos islandSpawn(ServerLevel level, ContinentGenerator gen) {
        ContinentGenerator.Island island = gen.spawnIsland();
        // With no designated spawn island, falls back to the island nearest the world centre.
        if (island == null) {
            island = gen.nearestIsland(gen.params().get(ContinentParams.P.WORLD_CENTER_X),
                    gen.params().get(ContinentParams.P.WORLD_CENTER_Z), 30000, false);
        }
        if (island == null) {
            return null;
        }
        return search(level, gen, island.x(), island.z(), island.radius(), ContinentGenerator.Zone::isIslandLand);
    }

    @Nullable
    private static BlockPos continentSpawn(ServerLevel level, ContinentGenerator gen) {
        double cx = gen.params().get(ContinentParams.P.WORLD_CENTER_X);
        double cz = gen.params().get(ContinentParams.P.WORLD_CENTER_Z);
        // The continent nearest to the world centre.
        ContinentGenerator.Continent nearest = gen.continents().stream()
                .min(Comparator.comparingDouble(c -> Math.hypot(c.x() - cx, c.z() - cz))).orElse(null);
        // An empty continent list leaves min with no value, so no search is made.
        if (nearest == null) {
            return null;
        }
        return search(level, gen, nearest.x(), nearest.z(), nearest.coreRadius(),
                z -> z == ContinentGenerator.Zone.LOWLAND || z == ContinentGenerator.Zone.MIDLAND);
    }

    @Nullable
    private static BlockPos search(ServerLevel level, ContinentGenerator gen, double x, double z, double radius,
                                   Predicate<ContinentGenerator.Zone> wanted) {
        List<int[]> candidates = new ArrayList<>();
        // Uses an 8-block grid within a disc of radius r. For example, r = 20 gives offsets -20,
        // -12, -4, 4, 12, 20 on each axis, and (-20, -4) is dropped because 400 + 16 > 400; the
        // exact centre is sampled only when r is a multiple of 8.
        int step = 8;
        int r = (int) Math.ceil(radius);
        for (int dx = -r; dx <= r; dx += step) {
            for (int dz = -r; dz <= r; dz += step) {
                if (dx * dx + dz * dz <= r * r && wanted.test(gen.sample(x + dx, z + dz).zone())) {
                    candidates.add(new int[]{(int) Math.floor(x) + dx, (int) Math.floor(z) + dz});
                }
            }
        }
        // Sorting by distance to the exact centre means the closest dry land is tried first.
        candidates.sort(Comparator.comparingDouble(c -> Math.hypot(c[0] - x, c[1] - z)));
        int checks = 0;
        for (int[] c : candidates) {
            // The post-increment compares before counting, so at most 48 candidates reach the
            // terrain probe.
            if (checks++ >= MAX_SURFACE_CHECKS) {
                break;
            }
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, c[0], c[1]);
            // The heightmap gives the first free block above the surface, so y - 1 is the topmost
            // blocking block; for example, y = 64 tests block 63.
            BlockPos ground = new BlockPos(c[0], y - 1, c[1]);
            BlockState state = level.getBlockState(ground);
            // Rejects empty columns at the bottom of the world, tops holding fluid, and blocks
            // that do not block motion; the spawn goes one block above the accepted ground.
            if (y > level.getMinBuildHeight() && state.getFluidState().isEmpty() && state.blocksMotion()) {
                return ground.above();
            }
        }
        return null;
    }
}
