/*
 * Carries the overheating state from server to client as a float share of the deadly threshold and
 * a stage number. The codec writes them in that order and reads them back in the same order, so
 * the two lambdas must stay in step.
 */
package fun.zalvelio.continents.mc;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server -> client overheating: the heat as a 0..1 share of the deadly stage, and the stage 0..4. */
public record HeatPayload(float heat, int stage) implements CustomPacketPayload {
    public static final Type<HeatPayload> TYPE = new Type<>(ModRegistries.id("heat"));

    public static final StreamCodec<FriendlyByteBuf, HeatPayload> STREAM_CODEC = StreamCodec.of(
            (b, p) -> {
                b.writeFloat(p.heat);
                b.writeVarInt(p.stage);
            },
            b -> new HeatPayload(b.readFloat(), b.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
