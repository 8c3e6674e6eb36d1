/*
 * Tells a client to show a taunt for the heart at a position, given by an index and a name,
 * through HeartTrialClient.taunt. The codec writes the position, a VarInt index and a UTF-8 name
 * whose length the codec limits to 64. That limit applies to both encoding and decoding.
 */
package fun.zalvelio.cores.network;

import fun.zalvelio.cores.ZalveLioCores;
import fun.zalvelio.cores.client.HeartTrialClient;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record HeartTauntPayload(BlockPos pos, int index, String name) implements CustomPacketPayload {
    public static final Type<HeartTauntPayload> TYPE = new Type<>(ZalveLioCores.id("heart_taunt_v1"));
    public static final StreamCodec<ByteBuf, HeartTauntPayload> STREAM_CODEC = StreamCodec.composite(BlockPos.STREAM_CODEC, HeartTauntPayload::pos, ByteBufCodecs.VAR_INT, HeartTauntPayload::index, ByteBufCodecs.stringUtf8(64), HeartTauntPayload::name, HeartTauntPayload::new);

    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    static void handle(HeartTauntPayload payload, IPayloadContext context) {
        // Skipped outside a client distribution; otherwise the call is queued onto the main
        // thread.
        if (FMLEnvironment.dist.isClient()) context.enqueueWork(() -> HeartTrialClient.taunt(payload));
    }
}
