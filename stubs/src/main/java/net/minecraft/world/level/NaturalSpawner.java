// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

/** Spawns mobs in loaded chunks. */
public final class NaturalSpawner {
    private NaturalSpawner() {}

    public static class SpawnState {}

    public static void spawnForChunk(ServerLevel level, LevelChunk chunk, SpawnState state, boolean spawnFriendlies,
            boolean spawnMonsters, boolean forcedDespawn) {}
}
