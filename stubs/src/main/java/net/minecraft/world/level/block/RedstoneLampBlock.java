// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.block;

public class RedstoneLampBlock extends Block {
    public RedstoneLampBlock(Properties properties) { super(properties); }
}
