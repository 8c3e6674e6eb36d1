// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world;

/** Something that opens a container screen. */
public interface MenuProvider {}
