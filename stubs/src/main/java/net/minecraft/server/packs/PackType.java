// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.server.packs;

/** Which side a pack serves. */
public enum PackType { CLIENT_RESOURCES, SERVER_DATA }
