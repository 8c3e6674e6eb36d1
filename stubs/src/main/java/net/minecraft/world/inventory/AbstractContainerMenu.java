// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.inventory;

/** An open container screen's server side. */
public abstract class AbstractContainerMenu {
    /**
     * Sends nothing here.
     */
    public void sendAllDataToRemote() {}
}
