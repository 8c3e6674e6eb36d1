/*
 * Holds one check done before sending custom payloads: it asks the player's connection whether
 * that channel was registered, so a client never receives a packet it cannot read.
 */
package fun.zalvelio.continents.mc;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/** Shared checks before sending a payload. */
final class Payloads {
    private Payloads() {
    }

    /** Whether the player's client registered the payload's channel (clients without the mod did not). */
    static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return player.connection.hasChannel(type);
    }
}
