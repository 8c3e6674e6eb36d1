/*
 * Sends one echo to the client for EchoVision: the core's position and dimension, a long time
 * value, a kind, a source point, a size and a duration. The hand-written codec writes and reads
 * these fields in the same order. After the side check, the handler passes the record to
 * EchoVision.accept on the main thread.
 */
package fun.zalvelio.cores.network;

import fun.zalvelio.cores.ZalveLioCores;
import fun.zalvelio.cores.client.EchoVision;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** An echo sent to the client for display by {@link EchoVision}. */
public record EchoPayload(BlockPos core, ResourceLocation dimension, long time,
                          int kind, Vec3 source, float width, float height, int duration)
        implements CustomPacketPayload {
    public static final Type<EchoPayload> TYPE = new Type<>(ZalveLioCores.id("sculk_echo_v1"));
    public static final StreamCodec<ByteBuf, EchoPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override public EchoPayload decode(ByteBuf b) {
            BlockPos p = BlockPos.STREAM_CODEC.decode(b);
            ResourceLocation d = ResourceLocation.STREAM_CODEC.decode(b);
            // kind is read unsigned, so 0 to 255 round-trip. encode keeps only the low 8 bits, so
            // a kind of 300 arrives as 44.
            return new EchoPayload(p, d, b.readLong(), b.readUnsignedByte(),
                    new Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
                    b.readFloat(), b.readFloat(), b.readInt());
        }
        @Override public void encode(ByteBuf b, EchoPayload p) {
            BlockPos.STREAM_CODEC.encode(b, p.core); ResourceLocation.STREAM_CODEC.encode(b, p.dimension);
            b.writeLong(p.time).writeByte(p.kind);
            // The source point is sent as three full doubles, while width and height are narrowed
            // to floats.
            b.writeDouble(p.source.x).writeDouble(p.source.y).writeDouble(p.source.z);
            b.writeFloat(p.width).writeFloat(p.height).writeInt(p.duration);
        }
    };
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    static void handle(EchoPayload p, IPayloadContext c) {
        if (!FMLEnvironment.dist.isClient()) return;
        c.enqueueWork(() -> EchoVision.accept(p));
    }
}
