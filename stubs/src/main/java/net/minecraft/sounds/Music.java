// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.sounds;

/** A background music track. */
public class Music {}
