// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.levelgen.blending;

/** Blends new chunks into old ones. */
public class Blender {}
