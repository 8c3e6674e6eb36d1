// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.inventory;

/** The player's own inventory menu. */
public class InventoryMenu extends AbstractContainerMenu {}
