// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.entity;

/** Which parts of a teleport are relative. */
public enum RelativeMovement {}
