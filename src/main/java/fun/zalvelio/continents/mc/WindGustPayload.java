/*
 * Carries one wind gust from server to client as three floats: the x and z of the push direction
 * and the distance in blocks. The codec writes them in a fixed order and reads them back in the
 * same order, so the record's components and the codec must change together.
 */
package fun.zalvelio.continents.mc;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server -> client gust: the unit direction of the push and how many blocks it carries the player. */
public record WindGustPayload(float dirX, float dirZ, float blocks) implements CustomPacketPayload {
    public static final Type<WindGustPayload> TYPE = new Type<>(ModRegistries.id("wind_gust"));

    public static final StreamCodec<FriendlyByteBuf, WindGustPayload> STREAM_CODEC = StreamCodec.of(
            (b, p) -> {
                b.writeFloat(p.dirX);
                b.writeFloat(p.dirZ);
                b.writeFloat(p.blocks);
            },
            b -> new WindGustPayload(b.readFloat(), b.readFloat(), b.readFloat()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
