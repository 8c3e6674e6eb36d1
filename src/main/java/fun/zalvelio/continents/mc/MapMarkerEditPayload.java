/*
 * A client-to-server edit of one map marker, sent as the marker's long key, a varint icon, a
 * 4-byte colour and a name of at most 64 characters.
 */
package fun.zalvelio.continents.mc;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Changes a map marker's icon, color and name. */
public record MapMarkerEditPayload(long mark, int icon, int color, String name) implements CustomPacketPayload {
    public static final int ICONS = 12;
    public static final Type<MapMarkerEditPayload> TYPE =
            new Type<>(ModRegistries.id("map_marker_edit"));
    public static final StreamCodec<FriendlyByteBuf, MapMarkerEditPayload> STREAM_CODEC =
            StreamCodec.of(
                    (b, p) -> {
                        // The writer's field order must match the reader's order on the last line
                        // of the codec, or every field after a mismatch is misread.
                        b.writeLong(p.mark);
                        b.writeVarInt(p.icon);
                        b.writeInt(p.color);
                        // The 64-character limit applies on both sides, so a longer name fails
                        // when written instead of being cut.
                        b.writeUtf(p.name, 64);
                    },
                    b -> new MapMarkerEditPayload(b.readLong(), b.readVarInt(), b.readInt(), b.readUtf(64)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
