// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level;

/** The structures of a level. */
public class StructureManager {}
