// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.gameevent;

/** Where a vibration goes. */
public interface PositionSource {}
