// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.block;

public class TorchBlock extends Block {
    public TorchBlock(Properties properties) { super(properties); }
}
