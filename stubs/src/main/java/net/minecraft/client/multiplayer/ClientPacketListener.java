// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client.multiplayer;

import java.util.UUID;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The connection to the server; none is open here. */
public class ClientPacketListener {
    public PlayerInfo getPlayerInfo(UUID id) { return null; }
    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return false; }
    /**
     * sendChat and sendCommand send nothing here.
     */
    public void sendChat(String message) {}
    public void sendCommand(String command) {}
    public java.util.Collection<PlayerInfo> getListedOnlinePlayers() { return java.util.List.of(); }
}
