// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.server.packs.resources;

/** Where resources are read from; shaders ask it for their files. */
public interface ResourceProvider {}
