// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.block;

public class BedBlock extends Block {
    public BedBlock(Properties properties) { super(properties); }
}
