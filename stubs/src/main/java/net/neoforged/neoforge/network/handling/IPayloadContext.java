// Stand-in for NeoForge: only what this project calls; no game logic.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.player.Player;

/** Where a payload arrived: the player whose connection carried it, and the main thread's queue. */
public interface IPayloadContext {
    CompletableFuture<Void> enqueueWork(Runnable task);

    Player player();
}
