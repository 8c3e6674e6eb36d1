// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.storage;

public record LevelResource(String id) {
    public static final LevelResource ROOT = new LevelResource(".");
}
