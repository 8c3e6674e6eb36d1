// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class MultifaceBlock extends Block {
    public MultifaceBlock(Properties properties) { super(properties); }
    public static BooleanProperty getFaceProperty(Direction face) { return VineBlock.getPropertyForFace(face); }
}
