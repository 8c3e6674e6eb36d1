// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.item.alchemy;

public class Potion {
}
