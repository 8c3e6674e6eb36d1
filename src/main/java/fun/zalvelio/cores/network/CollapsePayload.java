/*
 * Forwards a core's collapse state to the client's collapse vision using a hand-written codec. The
 * handler checks the side and passes the record to CollapseVision.accept on the main thread.
 */
package fun.zalvelio.cores.network;

import fun.zalvelio.cores.ZalveLioCores;
import fun.zalvelio.cores.client.CollapseVision;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Passes a core's collapse state to the client's collapse vision. */
public record CollapsePayload(BlockPos core, ResourceLocation dimension, int remaining) implements CustomPacketPayload {
    public static final Type<CollapsePayload> TYPE = new Type<>(ZalveLioCores.id("collapse_stop_v1"));
    /**
     * encode and decode must stay mirror images: position, then dimension, then remaining as a
     * fixed four-byte int. Any new field has to be added to both methods at the same position.
     */
    public static final StreamCodec<ByteBuf, CollapsePayload> STREAM_CODEC = new StreamCodec<>() {
        @Override public CollapsePayload decode(ByteBuf b) {
            // Java evaluates constructor arguments left to right, which is what makes reading
            // straight into the constructor follow the written order.
            return new CollapsePayload(BlockPos.STREAM_CODEC.decode(b), ResourceLocation.STREAM_CODEC.decode(b), b.readInt());
        }
        @Override public void encode(ByteBuf b, CollapsePayload p) {
            BlockPos.STREAM_CODEC.encode(b, p.core); ResourceLocation.STREAM_CODEC.encode(b, p.dimension); b.writeInt(p.remaining);
        }
    };
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    static void handle(CollapsePayload p, IPayloadContext c) {
        if (!FMLEnvironment.dist.isClient()) return;
        c.enqueueWork(() -> CollapseVision.accept(p));
    }
}
