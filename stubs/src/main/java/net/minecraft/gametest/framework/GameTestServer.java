// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.gametest.framework;

import net.minecraft.server.MinecraftServer;

public class GameTestServer extends MinecraftServer {
}
