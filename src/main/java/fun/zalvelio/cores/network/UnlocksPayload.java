/*
 * Sends the full list of unlocked core names to the client. CoreUnlocks receives that list on the
 * main thread.
 */
package fun.zalvelio.cores.network;

import fun.zalvelio.cores.ZalveLioCores;
import fun.zalvelio.cores.unlock.CoreUnlocks;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** The player's unlocked cores, sent to the client. */
public record UnlocksPayload(List<String> cores) implements CustomPacketPayload {

    public static final Type<UnlocksPayload> TYPE = new Type<>(ZalveLioCores.id("unlocks_v1"));

    /**
     * A list of more than 64 names is rejected when it is encoded or decoded.
     */
    public static final StreamCodec<ByteBuf, UnlocksPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list(64)), UnlocksPayload::cores,
            UnlocksPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    static void handle(UnlocksPayload payload, IPayloadContext context) {
        // Unlike the other payloads, this one has no client-side check, so CoreUnlocks.accept runs
        // on whichever side handles it.
        context.enqueueWork(() -> CoreUnlocks.accept(payload.cores()));
    }
}
