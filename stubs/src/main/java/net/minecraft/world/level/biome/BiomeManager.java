// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.biome;

public class BiomeManager {}
