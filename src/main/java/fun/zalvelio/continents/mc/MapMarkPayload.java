/*
 * Carries a client's request to add or remove a map mark at one block column. The codec writes the
 * flag, x and z in that order and reads them back in the same order, with the coordinates as fixed
 * four-byte ints.
 */
package fun.zalvelio.continents.mc;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client -> server: put a map mark at the block column (add) or remove the one there. */
public record MapMarkPayload(boolean add, int x, int z) implements CustomPacketPayload {
    public static final Type<MapMarkPayload> TYPE = new Type<>(ModRegistries.id("map_mark"));

    public static final StreamCodec<FriendlyByteBuf, MapMarkPayload> STREAM_CODEC = StreamCodec.of(
            (b, p) -> {
                b.writeBoolean(p.add);
                b.writeInt(p.x);
                b.writeInt(p.z);
            },
            b -> new MapMarkPayload(b.readBoolean(), b.readInt(), b.readInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
