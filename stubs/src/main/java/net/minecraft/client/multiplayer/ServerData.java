// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client.multiplayer;

/** A server entry: its address. */
public class ServerData {
    public String ip = "";
}
