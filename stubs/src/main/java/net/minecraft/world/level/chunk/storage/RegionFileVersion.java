// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.chunk.storage;

public class RegionFileVersion {
    public static RegionFileVersion fromId(int id) { return null; }
    /**
     * Every id is invalid here and fromId gives null, unlike Minecraft, where known ids map to
     * compression formats.
     */
    public static boolean isValidVersion(int id) { return false; }
    public java.io.InputStream wrap(java.io.InputStream in) { return in; }
}
