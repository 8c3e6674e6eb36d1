// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.levelgen.RandomState;

/** What structure placement knows of a generator. */
public class ChunkGeneratorStructureState {
    /**
     * Null here, unlike Minecraft, which returns the generator's random state.
     */
    public RandomState randomState() { return null; }
}
