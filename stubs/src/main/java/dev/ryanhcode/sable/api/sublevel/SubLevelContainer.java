// Stand-in for Sable: only what this project calls; no game logic.
package dev.ryanhcode.sable.api.sublevel;

import net.minecraft.world.level.Level;

/** The sub-levels (ships) of a level. */
public class SubLevelContainer {
    /** The level's container; null without Sable running. */
    public static <T extends SubLevelContainer> T getContainer(Level level) { return null; }
}
