// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
