// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.block;

public abstract class AbstractCandleBlock extends Block {
    protected AbstractCandleBlock(Properties properties) { super(properties); }
}
