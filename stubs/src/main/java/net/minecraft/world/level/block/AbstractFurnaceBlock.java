// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.block;

public abstract class AbstractFurnaceBlock extends Block {
    protected AbstractFurnaceBlock(Properties properties) { super(properties); }
}
