// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

public abstract class TransparentBlock extends Block {
    protected TransparentBlock(Properties properties) { super(properties); }

    protected abstract MapCodec<? extends TransparentBlock> codec();
}
