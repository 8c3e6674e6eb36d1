// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.block;

public class DoorBlock extends Block {
    public DoorBlock(Properties properties) { super(properties); }
}
