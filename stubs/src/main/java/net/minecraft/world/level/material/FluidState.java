// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public class FluidState {
    public boolean is(TagKey<Fluid> tag) { return false; }
    public boolean isEmpty() { return true; }
}
