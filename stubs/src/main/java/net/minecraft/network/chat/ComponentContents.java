// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.network.chat;

/** What a text holds before its style and siblings. */
public interface ComponentContents {}
