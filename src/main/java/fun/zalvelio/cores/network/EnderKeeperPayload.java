/*
 * Carries a phase number, a start value, a station position, rift coordinates, a dragon number, a
 * list of spike numbers and a tier to a client, where EnderKeeperClient.accept receives it on the
 * main thread. The codec works on a plain Netty ByteBuf with fixed-width ints, so each int field
 * costs four bytes whatever its value.
 */
package fun.zalvelio.cores.network;

import fun.zalvelio.cores.ZalveLioCores;
import fun.zalvelio.cores.client.EnderKeeperClient;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record EnderKeeperPayload(int phase, long start, BlockPos station, float riftX, float riftY, float riftZ, int dragon, int[] spikes, int tier) implements CustomPacketPayload {
    public static final Type<EnderKeeperPayload> TYPE = new Type<>(ZalveLioCores.id("ender_keeper_v2"));
    public static final StreamCodec<ByteBuf, EnderKeeperPayload> STREAM_CODEC = new StreamCodec<>() {
        public EnderKeeperPayload decode(ByteBuf b) {
            int phase = b.readInt();
            long start = b.readLong();
            BlockPos station = BlockPos.STREAM_CODEC.decode(b);
            float x = b.readFloat(), y = b.readFloat(), z = b.readFloat();
            int dragon = b.readInt();
            // Decoding allocates at most 90 spike entries; the count is a plain four-byte int
            // written from the array length.
            int n = Math.min(b.readInt(), 90);
            int[] spikes = new int[n];
            for (int i = 0; i < n; i++) spikes[i] = b.readInt();
            return new EnderKeeperPayload(phase, start, station, x, y, z, dragon, spikes, b.readByte());
        }

        public void encode(ByteBuf b, EnderKeeperPayload p) {
            b.writeInt(p.phase);
            b.writeLong(p.start);
            BlockPos.STREAM_CODEC.encode(b, p.station);
            // Netty's write methods return the buffer, which lets these calls chain. The order
            // must match decode exactly.
            b.writeFloat(p.riftX).writeFloat(p.riftY).writeFloat(p.riftZ);
            b.writeInt(p.dragon).writeInt(p.spikes.length);
            for (int v : p.spikes) b.writeInt(v);
            // Tier is a single byte, written last and read last as the final constructor argument.
            b.writeByte(p.tier);
        }
    };

    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    static void handle(EnderKeeperPayload p, IPayloadContext context) {
        if (FMLEnvironment.dist.isClient()) context.enqueueWork(() -> EnderKeeperClient.accept(p));
    }
}
