/*
 * Feeds AtmospherePayloads to StormWeather.accept and reads strength at one block's centre to
 * cover a back-dated start, a repeat send, cancellation and payloads that must be dropped. The
 * client level is swapped for one pinned at game time 5000 and is cleared afterwards.
 */
package fun.zalvelio.cores.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fun.zalvelio.cores.network.AtmospherePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class StormWeatherTest {
    private static final BlockPos POS = new BlockPos(10, 64, 10);
    private static final ResourceLocation OVERWORLD = Level.OVERWORLD.location();

    private static float at(BlockPos pos) {
        return StormWeather.strength(Vec3.atCenterOf(pos), 0);
    }

    @Test
    void stormsAreScheduledBackDatedAndCancelled() {
        Minecraft mc = Minecraft.getInstance();
        mc.level = new ClientLevel() {
            @Override public long getGameTime() { return 5000; }
        };
        try {
            // 200 of 400 ticks elapsed: back-dated, the storm stands at full strength (progress 0.58).
            StormWeather.accept(new AtmospherePayload(POS, OVERWORLD, 1, 400, 200, 0));
            assertEquals(1, at(POS), 1e-4);
            // The same storm sent again does not restart it.
            StormWeather.accept(new AtmospherePayload(POS, OVERWORLD, 1, 400, 0, 0));
            assertEquals(1, at(POS), 1e-4);
            // A non-positive duration cancels it.
            StormWeather.accept(new AtmospherePayload(POS, OVERWORLD, 1, 0, 0, 0));
            assertEquals(0, at(POS), 1e-4);
            // Unknown palettes, durations over 1200 ticks, elapsed past the end and other dimensions are ignored.
            StormWeather.accept(new AtmospherePayload(POS, OVERWORLD, 2, 400, 200, 13));
            StormWeather.accept(new AtmospherePayload(POS, OVERWORLD, 3, 1300, 200, 0));
            StormWeather.accept(new AtmospherePayload(POS, OVERWORLD, 4, 400, 400, 0));
            StormWeather.accept(new AtmospherePayload(POS, Level.END.location(), 5, 400, 200, 0));
            assertEquals(0, at(POS), 1e-4);
        } finally {
            // Minecraft.getInstance() is shared, so the fake level is cleared even when an
            // assertion fails.
            mc.level = null;
        }
    }
}
