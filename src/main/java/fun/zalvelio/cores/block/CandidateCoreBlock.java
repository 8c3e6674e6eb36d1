/*
 * Adds nothing to CoreBlock: the constructor forwards size, colour and properties unchanged, so
 * these blocks differ from other cores only by their class.
 */
package fun.zalvelio.cores.block;

import fun.zalvelio.cores.CoreColor;
import fun.zalvelio.cores.CoreSize;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * A core of a solo size other than the heart (today the emerald core). It keeps all CoreBlock
 * behaviour; the client gives its size its own shimmer.
 */
public class CandidateCoreBlock extends CoreBlock {

    public CandidateCoreBlock(CoreSize size, CoreColor color, BlockBehaviour.Properties properties) {
        super(size, color, properties);
    }
}
