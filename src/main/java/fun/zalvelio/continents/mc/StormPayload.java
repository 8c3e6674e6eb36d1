/*
 * Carries the player's surroundings from server to client in one record: storm rain, fog, blizzard
 * snow, sand, wind, and whether the mod's weather replaces the world's. STREAM_CODEC writes the
 * fields in declaration order and reads them back in that order. CLEAR is what StormService sends
 * when there is no generator. Fog is a density, so a visibility of 50 blocks travels as 0.02.
 */
package fun.zalvelio.continents.mc;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Server -> client weather at the player: storm rain 0..1, fog as 1 / visibility in blocks (0 = none),
 * blizzard snow 0..1, whether the mod's own weather replaces the world's, sandstorm strength and its fog,
 * wind 0..1 and the wind direction in radians.
 */
public record StormPayload(float rain, float fogDensity, float snow, boolean ownWeather,
                           float sand, float sandFog, float wind, float windAngle) implements CustomPacketPayload {
    public static final Type<StormPayload> TYPE = new Type<>(ModRegistries.id("storm"));

    /** No storm, no snow, no sand: what a player far from all of them gets. */
    public static final StormPayload CLEAR = new StormPayload(0f, 0f, 0f, false, 0f, 0f, 0f, 0f);

    /**
     * The read order must match the write order, including the single boolean between snow and
     * sand.
     */
    public static final StreamCodec<FriendlyByteBuf, StormPayload> STREAM_CODEC = StreamCodec.of(
            (b, p) -> {
                b.writeFloat(p.rain);
                b.writeFloat(p.fogDensity);
                b.writeFloat(p.snow);
                b.writeBoolean(p.ownWeather);
                b.writeFloat(p.sand);
                b.writeFloat(p.sandFog);
                b.writeFloat(p.wind);
                b.writeFloat(p.windAngle);
            },
            b -> new StormPayload(b.readFloat(), b.readFloat(), b.readFloat(), b.readBoolean(),
                    b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
