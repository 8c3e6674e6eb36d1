// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.block;

public class TntBlock extends Block {
    public TntBlock(Properties properties) { super(properties); }
}
