/*
 * Carries a player's answer for the heart at a position to the server: whether they accepted, plus
 * a hard flag. HeartManager.onConfirm receives it together with the sending player. On the wire
 * come the position, then the two booleans as one byte each, in declaration order.
 */
package fun.zalvelio.cores.network;

import fun.zalvelio.cores.ZalveLioCores;
import fun.zalvelio.cores.heart.HeartManager;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record HeartConfirmPayload(BlockPos pos, boolean accept, boolean hard) implements CustomPacketPayload {
    public static final Type<HeartConfirmPayload> TYPE = new Type<>(ZalveLioCores.id("heart_confirm_v3"));
    public static final StreamCodec<ByteBuf, HeartConfirmPayload> STREAM_CODEC = StreamCodec.composite(BlockPos.STREAM_CODEC, HeartConfirmPayload::pos,
            ByteBufCodecs.BOOL, HeartConfirmPayload::accept, ByteBufCodecs.BOOL, HeartConfirmPayload::hard, HeartConfirmPayload::new);

    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    static void handle(HeartConfirmPayload payload, IPayloadContext context) {
        // This runs on the server main thread. A context whose player is not a ServerPlayer is
        // ignored, so the manager is only ever called with a server-side player.
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer sp) {
                HeartManager.onConfirm(sp, payload.pos(), payload.accept(), payload.hard());
            }
        });
    }
}
