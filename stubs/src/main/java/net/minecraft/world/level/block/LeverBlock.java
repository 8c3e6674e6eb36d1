// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.block;

public class LeverBlock extends Block {
    public LeverBlock(Properties properties) { super(properties); }
}
