// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class VineBlock extends Block {
    public VineBlock(Properties properties) { super(properties); }
    /**
     * Builds a new property on every call, unlike Minecraft, which returns the one shared property
     * for that face.
     */
    public static BooleanProperty getPropertyForFace(Direction face) { return BooleanProperty.create(face.getName()); }
}
