/*
 * Carries one earthquake update from server to client as three floats. STREAM_CODEC writes and
 * reads them in one fixed order: intensity, shake, stagger. QuakeService sends it whenever the
 * felt intensity changes, and TYPE ties the codec to its channel id.
 */
package fun.zalvelio.continents.mc;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Server -> client earthquake at the player: the intensity 0..1 (a weak rumble below 0.3 during the
 * warning, up to 1 while it shakes), and the configured camera shake and walking stagger factors.
 */
public record QuakePayload(float intensity, float shake, float stagger) implements CustomPacketPayload {
    public static final Type<QuakePayload> TYPE = new Type<>(ModRegistries.id("quake"));

    /**
     * The reader must take the floats in the order the writer puts them, so a new field has to be
     * added to both lambdas at the same place.
     */
    public static final StreamCodec<FriendlyByteBuf, QuakePayload> STREAM_CODEC = StreamCodec.of(
            (b, p) -> {
                b.writeFloat(p.intensity);
                b.writeFloat(p.shake);
                b.writeFloat(p.stagger);
            },
            b -> new QuakePayload(b.readFloat(), b.readFloat(), b.readFloat()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
