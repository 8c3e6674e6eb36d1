/*
 * Sent to the server when a player chooses a position and tier, and handed to EnderSummon.onChoose
 * with that player. The composite codec writes the block position, then the tier as a VarInt.
 */
package fun.zalvelio.cores.network;

import fun.zalvelio.cores.ZalveLioCores;
import fun.zalvelio.cores.activation.EnderSummon;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record EnderSummonPayload(BlockPos pos, int tier) implements CustomPacketPayload {
    public static final Type<EnderSummonPayload> TYPE = new Type<>(ZalveLioCores.id("ender_summon_v1"));
    public static final StreamCodec<ByteBuf, EnderSummonPayload> STREAM_CODEC =
            StreamCodec.composite(BlockPos.STREAM_CODEC, EnderSummonPayload::pos, ByteBufCodecs.VAR_INT, EnderSummonPayload::tier, EnderSummonPayload::new);

    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    static void handle(EnderSummonPayload p, IPayloadContext context) {
        // The work runs on the main thread. The instanceof check drops the packet when the
        // context's player is not a ServerPlayer.
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer sp) {
                EnderSummon.onChoose(sp, p.pos(), p.tier());
            }
        });
    }
}
