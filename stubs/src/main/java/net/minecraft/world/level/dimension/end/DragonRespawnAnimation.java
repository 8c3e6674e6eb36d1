// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.dimension.end;

public enum DragonRespawnAnimation { START, PREPARING_TO_SUMMON_PILLARS, SUMMONING_PILLARS, SUMMONING_DRAGON, END }
