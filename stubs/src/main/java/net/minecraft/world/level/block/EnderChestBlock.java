// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.block;

public class EnderChestBlock extends Block {
    public EnderChestBlock(Properties properties) { super(properties); }
}
