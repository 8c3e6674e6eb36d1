// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.entity;

/** What moves an entity. */
public enum MoverType { SELF }
