// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.block;

public class BellBlock extends Block {
    public BellBlock(Properties properties) { super(properties); }
}
