// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;

/** An explosion and the blocks it will blow up. */
public class Explosion {
    private final List<BlockPos> toBlow = new ArrayList<>();

    public List<BlockPos> getToBlow() { return toBlow; }
}
