// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.block;

public class MagmaBlock extends Block {
    public MagmaBlock(Properties properties) { super(properties); }
}
