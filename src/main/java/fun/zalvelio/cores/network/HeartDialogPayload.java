/*
 * Asks a client to open the heart dialog screen for a block position and tier. The position is
 * followed by the tier as a VarInt. The handler queues HeartDialogScreen.open onto the main
 * thread, and only on a client distribution.
 */
package fun.zalvelio.cores.network;

import fun.zalvelio.cores.ZalveLioCores;
import fun.zalvelio.cores.client.HeartDialogScreen;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record HeartDialogPayload(BlockPos pos, int tier) implements CustomPacketPayload {
    public static final Type<HeartDialogPayload> TYPE = new Type<>(ZalveLioCores.id("heart_dialog_v4"));
    public static final StreamCodec<ByteBuf, HeartDialogPayload> STREAM_CODEC = StreamCodec.composite(BlockPos.STREAM_CODEC, HeartDialogPayload::pos, ByteBufCodecs.VAR_INT, HeartDialogPayload::tier, HeartDialogPayload::new);

    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    static void handle(HeartDialogPayload payload, IPayloadContext context) {
        // Only the position and tier are handed to the screen, not the payload itself.
        if (FMLEnvironment.dist.isClient()) context.enqueueWork(() -> HeartDialogScreen.open(payload.pos(), payload.tier()));
    }
}
