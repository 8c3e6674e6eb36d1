// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class SculkShriekerBlock extends Block {
    public static final BooleanProperty SHRIEKING = BooleanProperty.create("shrieking");

    public SculkShriekerBlock(Properties properties) { super(properties); }
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty CAN_SUMMON = net.minecraft.world.level.block.state.properties.BooleanProperty.create("can_summon");
}
