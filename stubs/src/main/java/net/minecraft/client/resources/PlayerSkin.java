// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client.resources;

/** A player's skin textures. */
public class PlayerSkin {}
