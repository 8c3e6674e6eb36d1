// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;

/** An explosion and the blocks it will blow up. */
public class Explosion {
    private final List<BlockPos> toBlow = new ArrayList<>();
    private final Level level = null;

    /** What an explosion does to blocks. */
    public enum BlockInteraction { DESTROY }

    /**
     * Always empty here, since explode finds nothing.
     */
    public List<BlockPos> getToBlow() { return toBlow; }

    /** Works out what the blast hits. */
    public void explode() {}

    /** Removes the blocks and shows the blast. */
    public void finalizeExplosion(boolean spawnParticles) {}
}
