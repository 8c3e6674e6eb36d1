// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.core.particles;

import com.mojang.serialization.MapCodec;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.level.block.state.BlockState;

/** A particle drawn from a block's texture. */
public class BlockParticleOption implements ParticleOptions {
    private final ParticleType<BlockParticleOption> type;
    private final BlockState state;

    public BlockParticleOption(ParticleType<BlockParticleOption> type, BlockState state) {
        this.type = type;
        this.state = state;
    }

    @Override public ParticleType<BlockParticleOption> getType() { return type; }

    /** A particle type whose options are a block state. */
    static ParticleType<BlockParticleOption> type() {
        return new ParticleType<>(false) {
            // Both codecs are null here, so BLOCK and FALLING_DUST cannot be encoded; Minecraft's
            // encode the block state.
            @Override public MapCodec<BlockParticleOption> codec() { return null; }
            @Override public StreamCodec<? super RegistryFriendlyByteBuf, BlockParticleOption> streamCodec() { return null; }
        };
    }
}
