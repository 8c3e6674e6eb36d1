// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.server.level;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }

    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {}
}
