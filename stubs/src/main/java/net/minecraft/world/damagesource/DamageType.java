// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.damagesource;

/** A kind of damage, loaded from data. */
public record DamageType(String msgId, float exhaustion) {}
