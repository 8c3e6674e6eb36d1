// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world;

public enum InteractionHand { MAIN_HAND, OFF_HAND }
