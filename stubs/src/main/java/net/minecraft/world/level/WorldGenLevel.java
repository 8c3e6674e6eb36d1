// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level;

/** A level that world generation writes into. */
public interface WorldGenLevel extends LevelAccessor {}
