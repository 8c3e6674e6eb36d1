// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
