/*
 * Carries an area title from server to client as a custom payload. STREAM_CODEC writes the title,
 * the subtitle and the hide flag in that order and reads them back in the same order. type() ties
 * every instance to the registered id.
 */
package fun.zalvelio.continents.mc;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Server -> client area title on entering an island group, a continent, a sea or the imported island:
 * the name and the line under it, and whether the client should hide other mods' biome titles here.
 */
public record AreaTitlePayload(String title, String subtitle, boolean hideBiomes) implements CustomPacketPayload {
    public static final Type<AreaTitlePayload> TYPE = new Type<>(ModRegistries.id("area_title"));

    public static final StreamCodec<FriendlyByteBuf, AreaTitlePayload> STREAM_CODEC = StreamCodec.of(
            (b, p) -> {
                // Both strings are limited to 256 characters. The reader uses the same limits, so
                // any change must be made on both sides.
                b.writeUtf(p.title, 256);
                b.writeUtf(p.subtitle, 256);
                b.writeBoolean(p.hideBiomes);
            },
            b -> new AreaTitlePayload(b.readUtf(256), b.readUtf(256), b.readBoolean()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
