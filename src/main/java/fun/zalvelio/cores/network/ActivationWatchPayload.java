/*
 * Tells a client to follow the activation at a position. The codec carries only the BlockPos, and
 * the handler, after its side check, queues ActivationEffects.watch on the client's main thread.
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

/** Tells the client to watch the activation at the given position. */
public record ActivationWatchPayload(BlockPos pos) implements CustomPacketPayload {

    public static final Type<ActivationWatchPayload> TYPE =
            new Type<>(ZalveLioCores.id("activate_watch_v1"));

    /**
     * Same single-field layout as the start and end activation packets, so the three differ on the
     * wire only by their type id.
     */
    public static final StreamCodec<ByteBuf, ActivationWatchPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, ActivationWatchPayload::pos, ActivationWatchPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    static void handle(ActivationWatchPayload payload, IPayloadContext context) {
        if (!FMLEnvironment.dist.isClient()) return; // dist guard: client-only classes must not load on a dedicated server
        context.enqueueWork(() -> ActivationEffects.watch(payload.pos()));
    }
}
