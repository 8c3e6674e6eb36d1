// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.gametest.framework;

public class GameTestHelper {
    /**
     * No-op here; Minecraft's ends the test as passed.
     */
    public void succeed() {}
}
