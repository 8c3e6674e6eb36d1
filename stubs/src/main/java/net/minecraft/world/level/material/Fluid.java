// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.material;

/** A kind of fluid. */
public abstract class Fluid {}
