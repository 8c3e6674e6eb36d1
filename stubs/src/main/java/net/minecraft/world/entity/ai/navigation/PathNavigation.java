// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.entity.ai.navigation;

/** A mob's path following. */
public class PathNavigation {
    /**
     * Does nothing here.
     */
    public void stop() {}
}
