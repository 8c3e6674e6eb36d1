// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.inventory.tooltip;

/** Extra tooltip content of an item. */
public interface TooltipComponent {}
