// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.server.packs.repository;

/** Where a pack comes from. */
public interface PackSource {
    PackSource BUILT_IN = new PackSource() {
        @Override public String toString() { return "built-in"; }
    };
}
