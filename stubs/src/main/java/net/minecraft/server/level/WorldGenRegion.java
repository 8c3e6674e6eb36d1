// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.server.level;

/**
 * Not a WorldGenLevel here, unlike Minecraft.
 */
public class WorldGenRegion {}
