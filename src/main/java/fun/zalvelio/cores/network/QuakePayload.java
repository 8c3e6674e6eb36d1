/*
 * Carries a camera quake from server to client. TYPE names the payload on the network, and
 * STREAM_CODEC writes and reads it. On arrival, handle hands the position, the length in ticks and
 * the strength to CameraQuake on the client's main thread.
 */
package fun.zalvelio.cores.network;

import fun.zalvelio.cores.ZalveLioCores;
import fun.zalvelio.cores.client.CameraQuake;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Starts a camera quake of the given length and strength around an activated core. */
public record QuakePayload(BlockPos pos, int ticks, float intensity) implements CustomPacketPayload {
    public static final Type<QuakePayload> TYPE = new Type<>(ZalveLioCores.id("quake"));
    /**
     * Fields go on the wire in this order: pos, then ticks as a variable-length int, then
     * intensity as a float. The record constructor receives them in the same order.
     */
    public static final StreamCodec<ByteBuf, QuakePayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, QuakePayload::pos,
            ByteBufCodecs.VAR_INT, QuakePayload::ticks,
            ByteBufCodecs.FLOAT, QuakePayload::intensity,
            QuakePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    static void handle(QuakePayload payload, IPayloadContext context) {
        // The dedicated server must never load the client class below.
        if (!FMLEnvironment.dist.isClient()) return;
        // enqueueWork defers the start to the main thread, so CameraQuake is not touched from the
        // thread the handler was called on.
        context.enqueueWork(() -> CameraQuake.start(payload.pos(), payload.ticks(), payload.intensity()));
    }
}
