// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.effect;

/** A status effect. */
public class MobEffect {}
