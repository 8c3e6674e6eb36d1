// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.block;

public class AirBlock extends Block {
    public AirBlock(Properties properties) { super(properties); }

    @Override public boolean isAir() { return true; }
}
