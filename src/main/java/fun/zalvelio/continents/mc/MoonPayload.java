package fun.zalvelio.continents.mc;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** A moon event sent to the client: the event name, a sky value and its strength. */
public record MoonPayload(String event, int sky, float strength) implements CustomPacketPayload {
    /**
     * Channel id is zalvelio_continents:island_moon.
     */
    public static final Type<MoonPayload> TYPE = new Type<>(ModRegistries.id("island_moon"));

    /**
     * Field order here is the wire order; client and server must use the same codec.
     */
    public static final StreamCodec<ByteBuf, MoonPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, MoonPayload::event,
            ByteBufCodecs.INT, MoonPayload::sky,
            ByteBufCodecs.FLOAT, MoonPayload::strength,
            MoonPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
