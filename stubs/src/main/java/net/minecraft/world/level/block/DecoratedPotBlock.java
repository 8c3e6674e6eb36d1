// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.block;

public class DecoratedPotBlock extends Block {
    public DecoratedPotBlock(Properties properties) { super(properties); }
}
