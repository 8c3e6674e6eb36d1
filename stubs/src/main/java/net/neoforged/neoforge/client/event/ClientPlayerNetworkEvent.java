// Stand-in for NeoForge: only what this project calls; no game logic.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/**
 * Unlike NeoForge, LoggingOut carries no player, game mode or connection.
 */
public abstract class ClientPlayerNetworkEvent extends Event {
    /** The local player leaves the world or server. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {}
}
