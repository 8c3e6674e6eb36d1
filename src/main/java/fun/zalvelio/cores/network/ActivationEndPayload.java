/*
 * Carries one block position from server to client to close the activation effect there. The
 * handler checks the physical side, then hands the position to ActivationEffects.end on the
 * client's main thread.
 */
package fun.zalvelio.cores.network;

import fun.zalvelio.cores.ZalveLioCores;
import fun.zalvelio.cores.client.ActivationEffects;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Tells the client the activation at the given position has finished. */
public record ActivationEndPayload(BlockPos pos) implements CustomPacketPayload {

    public static final Type<ActivationEndPayload> TYPE =
            new Type<>(ZalveLioCores.id("activate_end_v1"));

    /**
     * Composite codec: it encodes pos with BlockPos.STREAM_CODEC, and on decode it passes the
     * position it read to the record constructor.
     */
    public static final StreamCodec<ByteBuf, ActivationEndPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, ActivationEndPayload::pos, ActivationEndPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    static void handle(ActivationEndPayload payload, IPayloadContext context) {
        if (!FMLEnvironment.dist.isClient()) return;
        context.enqueueWork(() -> ActivationEffects.end(payload.pos()));
    }
}
