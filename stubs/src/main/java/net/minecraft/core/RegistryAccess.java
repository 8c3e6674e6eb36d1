// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.core;

/** Access to the game's registries while reading and writing packets. */
public interface RegistryAccess {
    RegistryAccess EMPTY = new RegistryAccess() {};
}
