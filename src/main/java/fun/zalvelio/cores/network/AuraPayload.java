/*
 * Starts a core's aura on the client. The server sends the position, a frost flag and a tick
 * count, and after the side check the handler calls AuraEffects.start with those three values on
 * the main thread.
 */
package fun.zalvelio.cores.network;

import fun.zalvelio.cores.ZalveLioCores;
import fun.zalvelio.cores.client.AuraEffects;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Starts a core's aura effect on the client. */
public record AuraPayload(BlockPos pos, boolean frost, int ticks) implements CustomPacketPayload {

    public static final Type<AuraPayload> TYPE =
            new Type<>(ZalveLioCores.id("aura"));

    /**
     * BOOL writes one byte and VAR_INT a variable-length int, so a 200-tick aura costs three bytes
     * after the position: one for the flag and two for the ticks.
     */
    public static final StreamCodec<ByteBuf, AuraPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, AuraPayload::pos,
            ByteBufCodecs.BOOL, AuraPayload::frost,
            ByteBufCodecs.VAR_INT, AuraPayload::ticks,
            AuraPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    static void handle(AuraPayload payload, IPayloadContext context) {
        if (!FMLEnvironment.dist.isClient()) return;
        context.enqueueWork(() ->
                AuraEffects.start(payload.pos(), payload.frost(), payload.ticks()));
    }
}
