/*
 * Carries a list of 16^3 gas sections to clients, each encoded as its packed key followed by 64
 * longs of bits. The encoder writes at most MAX_SECTIONS of them, and the decoder rejects any
 * count outside 0..MAX_SECTIONS. It reads exactly 64 longs per section and returns an unmodifiable
 * list.
 */
package fun.zalvelio.continents.mc;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record GasPayload(List<Section> sections) implements CustomPacketPayload {
    /**
     * Each section is 8 + 64 * 8 = 520 bytes, so 256 sections cap the body at 133,120 bytes plus
     * the count varint.
     */
    public static final int MAX_SECTIONS = 256;

    public static final Type<GasPayload> TYPE =
            new Type<>(ModRegistries.id("gas"));
    public static final StreamCodec<FriendlyByteBuf, GasPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, payload) -> {
                        // Sections past the cap are silently dropped, and the written count
                        // matches what actually follows.
                        int n = Math.min(payload.sections.size(), MAX_SECTIONS);
                        buf.writeVarInt(n);
                        for (int i = 0; i < n; i++) {
                            Section s = payload.sections.get(i);
                            buf.writeLong(s.key);
                            // Every element is written, so bits must hold exactly 64 longs, or the
                            // decoder's fixed reads fall out of step.
                            for (long v : s.bits) {
                                buf.writeLong(v);
                            }
                        }
                    },
                    buf -> {
                        int n = buf.readVarInt();
                        // Checked before allocating, so a negative or huge count cannot size the
                        // list.
                        if (n < 0 || n > MAX_SECTIONS) {
                            throw new IllegalArgumentException("Invalid gas section count " + n);
                        }
                        List<Section> out = new java.util.ArrayList<>(n);
                        for (int i = 0; i < n; i++) {
                            long key = buf.readLong();
                            // 64 longs of 64 bits each give the 4096 block flags.
                            long[] bits = new long[64];
                            for (int j = 0; j < 64; j++) {
                                bits[j] = buf.readLong();
                            }
                            out.add(new Section(key, bits));
                        }
                        return new GasPayload(List.copyOf(out));
                    });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /** One 16^3 section: key packs its section coordinates, bits are 4096 block flags. */
    public record Section(long key, long[] bits) {}
}
