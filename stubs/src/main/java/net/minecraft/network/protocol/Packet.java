// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.network.protocol;

/** A packet the server sends. */
public interface Packet<T> {}
