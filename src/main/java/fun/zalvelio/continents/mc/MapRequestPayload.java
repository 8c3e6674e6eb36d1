package fun.zalvelio.continents.mc;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client request to open the world map. */
public record MapRequestPayload(long cachedMapId, boolean whole) implements CustomPacketPayload {
    /** Cached map id of a warm-up request, which stays silent when the map is unavailable. */
    public static final long WARM = -1L;
    public static final CustomPacketPayload.Type<MapRequestPayload> TYPE =
        new CustomPacketPayload.Type<>(ModRegistries.id("map_request"));
    /**
     * On the wire the long comes first, then the boolean; the writer and the reader must keep this
     * order.
     */
    public static final StreamCodec<FriendlyByteBuf, MapRequestPayload> STREAM_CODEC = StreamCodec.of(
        (buf, p) -> {
            buf.writeLong(p.cachedMapId);
            buf.writeBoolean(p.whole);
        },
        buf -> new MapRequestPayload(buf.readLong(), buf.readBoolean()));

    /**
     * With whole set to false this asks for the discovery-limited map.
     */
    public MapRequestPayload(long cachedMapId) {
        this(cachedMapId, false);
    }

    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
