// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.network.protocol.game;

import java.util.Collection;
import java.util.EnumSet;
import net.minecraft.server.level.ServerPlayer;

/** Adds or updates entries of the client's player list. */
public class ClientboundPlayerInfoUpdatePacket implements net.minecraft.network.protocol.Packet<Object> {
    public enum Action { ADD_PLAYER, UPDATE_LISTED, UPDATE_DISPLAY_NAME, UPDATE_GAME_MODE, UPDATE_LATENCY }

    /**
     * Ignores its arguments; Minecraft's stores actions and player entries.
     */
    public ClientboundPlayerInfoUpdatePacket(EnumSet<Action> actions, Collection<ServerPlayer> players) {}
}
