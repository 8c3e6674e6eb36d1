// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/** A player's connection on the server. */
public class ServerGamePacketListenerImpl {
    public ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) { this.player = player; }

    /**
     * Drops every packet here.
     */
    public void send(Packet<?> packet) {}

    /** Whether the client listens on the payload's channel (NeoForge). */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return false; }

    /**
     * Moves the player at once, ignoring both rotations and sending nothing, unlike Minecraft.
     */
    public void teleport(double x, double y, double z, float yRot, float xRot) { player.teleportTo(x, y, z); }
}
