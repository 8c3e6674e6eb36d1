/*
 * Holds only a block position and asks the server to skip the heart there for the sending player,
 * through HeartManager.skip. The codec is a one-field composite, so the packet body is just the
 * encoded position.
 */
package fun.zalvelio.cores.network;

import fun.zalvelio.cores.ZalveLioCores;
import fun.zalvelio.cores.heart.HeartManager;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record HeartSkipPayload(BlockPos pos) implements CustomPacketPayload {
    public static final Type<HeartSkipPayload> TYPE = new Type<>(ZalveLioCores.id("heart_skip_v3"));
    public static final StreamCodec<ByteBuf, HeartSkipPayload> STREAM_CODEC =
            StreamCodec.composite(BlockPos.STREAM_CODEC, HeartSkipPayload::pos, HeartSkipPayload::new);

    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    static void handle(HeartSkipPayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // If the context's player is not a ServerPlayer, nothing happens.
            if (ctx.player() instanceof ServerPlayer sp) HeartManager.skip(sp, p.pos());
        });
    }
}
