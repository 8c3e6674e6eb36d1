// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.block;

public class ButtonBlock extends Block {
    public ButtonBlock(Properties properties) { super(properties); }
}
