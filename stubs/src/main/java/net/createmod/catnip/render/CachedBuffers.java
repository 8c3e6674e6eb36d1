// Stand-in for Create (catnip): only what this project calls; no game logic.
package net.createmod.catnip.render;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * partialFacing returns an empty, uncached buffer, unlike Create.
 */
public final class CachedBuffers {
    private CachedBuffers() {}

    /** The partial model turned to the state's facing. */
    public static SuperByteBuffer partialFacing(PartialModel partial, BlockState state) { return new SuperByteBuffer(); }
}
