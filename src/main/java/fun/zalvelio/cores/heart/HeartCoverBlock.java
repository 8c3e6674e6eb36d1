/*
 * Transparent block whose only addition to TransparentBlock is a codec built from block properties
 * alone. HeartData recognises placed covers by this class when clearing them.
 */
package fun.zalvelio.cores.heart;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** Прозрачный блок покрытия Сердца. */
public class HeartCoverBlock extends TransparentBlock {

    public static final MapCodec<HeartCoverBlock> CODEC = simpleCodec(HeartCoverBlock::new);

    public HeartCoverBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends TransparentBlock> codec() {
        return CODEC;
    }
}
