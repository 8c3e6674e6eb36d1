/*
 * Carries the acid rain strength and the rain tint at the player's position from the server to one
 * client, encoded as a float followed by an int.
 */
package fun.zalvelio.continents.mc;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Server -> client acid rain state: the 0..1 strength and the rain colour at the player's position.
 */
public record AcidRainPayload(float strength, int colour) implements CustomPacketPayload {
    /**
     * AcidRain checks Payloads.canSend against this type before each send.
     */
    public static final CustomPacketPayload.Type<AcidRainPayload> TYPE =
        new CustomPacketPayload.Type<>(ModRegistries.id("acid_rain"));

    public static final StreamCodec<FriendlyByteBuf, AcidRainPayload> STREAM_CODEC =
        StreamCodec.of(
            (b, p) -> {
                // The reader below takes the float first and then the int, so these two writes
                // must keep this order.
                b.writeFloat(p.strength);
                b.writeInt(p.colour);
            },
            b -> new AcidRainPayload(b.readFloat(), b.readInt())
        );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
