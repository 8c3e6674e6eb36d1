// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.entity.player;

/** A player's inventory. */
public class Inventory {
    public int selected;
    /**
     * Clears nothing here, unlike Minecraft.
     */
    public void clearContent() {}
}
