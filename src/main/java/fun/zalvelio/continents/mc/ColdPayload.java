/*
 * Carries the cold from server to client. STREAM_CODEC writes frost as a float and stage as a
 * VarInt, then reads them back in that order. type() returns the registered id.
 */
package fun.zalvelio.continents.mc;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server -> client frost: the cold as a 0..1 share of the deadly stage, and the stage 0..4. */
public record ColdPayload(float frost, int stage) implements CustomPacketPayload {
    public static final Type<ColdPayload> TYPE = new Type<>(ModRegistries.id("cold"));

    public static final StreamCodec<FriendlyByteBuf, ColdPayload> STREAM_CODEC = StreamCodec.of(
            (b, p) -> {
                b.writeFloat(p.frost);
                // A VarInt stores values 0 to 127 in one byte, so each stage takes a single byte.
                b.writeVarInt(p.stage);
            },
            b -> new ColdPayload(b.readFloat(), b.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
