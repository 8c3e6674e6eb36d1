/*
 * Brackets NaturalSpawner.spawnForChunk with IslandMoons.enter at HEAD and IslandMoons.leave at
 * RETURN. Code that IslandMoons consults during spawning therefore sees the chunk's middle column
 * at height 64 as the current place. The two calls are meant to stay paired around each spawn
 * pass.
 */
package fun.zalvelio.continents.mc.mixin;

import fun.zalvelio.continents.mc.IslandMoons;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Sets the moon place to the chunk's middle while natural spawning runs for that chunk. */
@Mixin(NaturalSpawner.class)
public abstract class MoonSpawnPlaceMixin {
    @Inject(method = "spawnForChunk", at = @At("HEAD"))
    private static void zalvelio$enter(ServerLevel level, LevelChunk chunk, NaturalSpawner.SpawnState spawnState,
                                 boolean spawnFriendlies, boolean spawnMonsters, boolean forcedDespawn, CallbackInfo ci) {
        // getMiddleBlockPosition(64) takes block offset 7 on x and z inside the chunk and fixes y
        // at 64. For chunk (2, -1) that is block (39, 64, -9).
        IslandMoons.enter(chunk.getPos().getMiddleBlockPosition(64));
    }

    @Inject(method = "spawnForChunk", at = @At("RETURN"))
    private static void zalvelio$leave(ServerLevel level, LevelChunk chunk, NaturalSpawner.SpawnState spawnState,
                                 boolean spawnFriendlies, boolean spawnMonsters, boolean forcedDespawn, CallbackInfo ci) {
        // A RETURN injection is placed at each return in the method, so leave runs on every normal
        // exit from spawnForChunk.
        IslandMoons.leave();
    }
}
