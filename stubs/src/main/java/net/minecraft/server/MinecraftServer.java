// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.server;

import net.minecraft.server.players.PlayerList;

/** The game server: here its player list and a task queue that runs at once. */
public abstract class MinecraftServer {
    private final PlayerList playerList = new PlayerList();

    public PlayerList getPlayerList() { return playerList; }

    public void execute(Runnable task) { task.run(); }
}
