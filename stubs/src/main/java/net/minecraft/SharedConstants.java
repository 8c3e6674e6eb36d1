// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft;

public final class SharedConstants {
    /**
     * A fixed version here, not the running game's.
     */
    public static WorldVersion getCurrentVersion() { return () -> new net.minecraft.world.level.storage.DataVersion(3955); }
}
