// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.block;

public class TntBlock extends Block {
    public TntBlock(Properties properties) { super(properties); }
    /**
     * Does nothing here, unlike Minecraft, where an exploded TNT block spawns primed TNT.
     */
    public void wasExploded(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, net.minecraft.world.level.Explosion explosion) {}
}
