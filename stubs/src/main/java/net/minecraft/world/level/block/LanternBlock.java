// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.block;

public class LanternBlock extends Block {
    public LanternBlock(Properties properties) { super(properties); }
}
