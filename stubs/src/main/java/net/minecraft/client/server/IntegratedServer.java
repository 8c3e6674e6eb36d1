// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client.server;

import net.minecraft.server.MinecraftServer;

/**
 * Empty; Minecraft's integrated server runs single-player worlds.
 */
public class IntegratedServer extends MinecraftServer {}
