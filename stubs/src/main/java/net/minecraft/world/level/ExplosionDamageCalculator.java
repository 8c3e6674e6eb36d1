// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level;

/** How an explosion hurts blocks and entities. */
public class ExplosionDamageCalculator {}
