// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.block;

public abstract class BaseFireBlock extends Block {
    protected BaseFireBlock(Properties properties) { super(properties); }
}
