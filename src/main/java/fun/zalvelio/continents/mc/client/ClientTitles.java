/*
 * Queues area titles sent by the server and shows them one at a time from the client tick. handle
 * runs on the main thread through enqueueWork, appends the payload to a bounded queue and records
 * the hide-biomes flag. onClientTick counts down the title on screen and only then takes the next
 * one. It draws that title through Traveler's Titles' biome renderer when that mod is loaded, or
 * as the game's title otherwise. Leaving the world clears the queue, the countdown and the flag.
 */
package fun.zalvelio.continents.mc.client;

import fun.zalvelio.continents.mc.AreaTitlePayload;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import com.yungnickyoung.minecraft.travelerstitles.TravelersTitlesCommon;

/**
 * Area titles on entering an island, a continent or a sea: shown as the game's own title, or with
 * Traveler's Titles as its biome names are, one after another when several arrive together (leaving
 * a continent straight into a sea).
 */
public final class ClientTitles {
    /** Fade in, stay and fade out, in ticks. */
    private static final int IN = 15;
    private static final int STAY = 60;
    private static final int OUT = 25;
    /** At most this many titles wait; older ones are dropped, the place is already behind. */
    private static final int QUEUE = 3;

    private static final Deque<AreaTitlePayload> WAITING = new ArrayDeque<>();
    /** Ticks until the title on screen has gone. */
    private static int showing;
    /** The server asks to hide Traveler's Titles' biome names (its last area title said so). */
    private static boolean hideBiomes;

    private ClientTitles() {
    }

    public static void handle(AreaTitlePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Dropping the oldest before adding keeps at most QUEUE waiting: with three queued, a
            // fourth pushes out the first.
            if (WAITING.size() >= QUEUE) {
                WAITING.pollFirst();
            }
            WAITING.addLast(payload);
            // The flag follows the newest payload received, not the title on screen.
            hideBiomes = payload.hideBiomes();
        });
    }

    /** Traveler's Titles shows no biome names here. */
    public static boolean hidesBiomes() {
        return hideBiomes;
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            // Out of a world nothing waits for the next one.
            WAITING.clear();
            showing = 0;
            hideBiomes = false;
            return;
        }
        // The next title starts only on the tick after this reaches zero, so with IN + STAY = 75
        // titles start 76 ticks apart; the fade out is not waited for.
        if (showing > 0) {
            showing--;
            return;
        }
        AreaTitlePayload next = WAITING.pollFirst();
        if (next == null) {
            return;
        }
        if (ModList.get().isLoaded("travelerstitles")) {
            // In its biome title's place and default colour, without the line under it (its biome
            // titles have none); its next biome title waits until this one has gone.
            var biomes = TravelersTitlesCommon.titleManager.biomeTitleRenderer;
            biomes.setColor(biomes.titleDefaultTextColor);
            // Only the title is shown on this path; the payload's subtitle is not passed.
            biomes.displayTitle(Component.literal(next.title()), null);
            biomes.cooldownTimer = biomes.titleTimer;
        } else {
            mc.gui.setTimes(IN, STAY, OUT);
            mc.gui.setSubtitle(Component.literal(next.subtitle()));
            mc.gui.setTitle(Component.literal(next.title()));
        }
        // The same countdown spaces titles on both paths.
        showing = IN + STAY;
    }
}
