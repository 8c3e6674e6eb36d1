/*
 * Feeds ColdClient a payload through a context that runs queued work at once. It then ticks and
 * reads the static frost value, checking that frost moves toward the received target by 0.02 per
 * tick and is capped at 1.
 */
package fun.zalvelio.continents.mc.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fun.zalvelio.continents.mc.ColdPayload;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.junit.jupiter.api.Test;

class ColdClientTest {
    /** Runs the handler's work at once, as the client thread would. */
    private static final IPayloadContext NOW = new IPayloadContext() {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            task.run();
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public Player player() {
            // No player is returned; the handler path used here does not need one.
            return null;
        }
    };

    @Test
    void frostEasesTowardTheReceivedValue() {
        ColdClient.handle(new ColdPayload(2.0F, 4), NOW);
        ColdClient.tick();
        // One tick from zero gives 0.02, which assumes frost starts at zero when this test runs.
        assertEquals(0.02F, ColdClient.frost, 1e-6F);
        // The target 2.0 is capped at 1, and 1 / 0.02 = 50 ticks reach it, so 60 ticks are enough
        // to arrive.
        for (int i = 0; i < 60; i++) {
            ColdClient.tick();
        }
        // Clamped to 1 and reached after 50 ticks.
        assertEquals(1.0F, ColdClient.frost, 1e-6F);
        ColdClient.handle(new ColdPayload(0.5F, 1), NOW);
        ColdClient.tick();
        // After the target drops to 0.5, one tick moves frost down by the same 0.02 step, from 1
        // to 0.98.
        assertEquals(0.98F, ColdClient.frost, 1e-6F);
    }
}
