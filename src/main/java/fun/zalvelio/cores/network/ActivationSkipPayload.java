/*
 * Carries a player's request, sent from client to server, to skip the activation at a position.
 * The handler runs on the server's main thread and passes the sender and the position to
 * CoreActivation.skip.
 */
package fun.zalvelio.cores.network;

import fun.zalvelio.cores.ZalveLioCores;
import fun.zalvelio.cores.activation.CoreActivation;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** A player's request to skip the activation at the given position. */
public record ActivationSkipPayload(BlockPos pos) implements CustomPacketPayload {

    public static final Type<ActivationSkipPayload> TYPE =
            new Type<>(ZalveLioCores.id("activate_skip_v1"));

    public static final StreamCodec<ByteBuf, ActivationSkipPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, ActivationSkipPayload::pos, ActivationSkipPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    static void handle(ActivationSkipPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player sender = context.player();
            // Only a ServerPlayer sender is acted on; any other or absent player makes the request
            // a no-op. This way skip always receives the server-side player object.
            if (sender instanceof ServerPlayer player) {
                CoreActivation.skip(player, payload.pos());
            }
        });
    }
}
