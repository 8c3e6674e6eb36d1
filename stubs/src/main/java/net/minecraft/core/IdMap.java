// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.core;

/** Values by numeric id. */
public interface IdMap<T> {}
