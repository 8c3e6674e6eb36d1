// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.block;

public enum RenderShape { INVISIBLE, ENTITYBLOCK_ANIMATED, MODEL }
