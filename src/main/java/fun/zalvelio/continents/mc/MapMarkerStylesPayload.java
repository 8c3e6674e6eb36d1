/*
 * Carries the styles of many map markers as parallel arrays, where index i in each array and in
 * the name list describes the same marker. The decoder rejects more than 4096 entries and any
 * difference in length, so a decoded payload always has arrays and names of one size.
 */
package fun.zalvelio.continents.mc;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The icon, color and name of each map marker, by index.
 */
public record MapMarkerStylesPayload(
        long[] marks, int[] icons, int[] colors, List<String> names) implements CustomPacketPayload {
    public static final Type<MapMarkerStylesPayload> TYPE =
            new Type<>(ModRegistries.id("map_marker_styles"));
    public static final StreamCodec<FriendlyByteBuf, MapMarkerStylesPayload> STREAM_CODEC =
            StreamCodec.of(
                    (b, p) -> {
                        // writeLongArray writes a varint length followed by the longs, which the
                        // reader takes apart by hand so it can bound the length.
                        b.writeLongArray(p.marks);
                        b.writeVarIntArray(p.icons);
                        b.writeVarIntArray(p.colors);
                        b.writeVarInt(p.names.size());
                        for (String name : p.names) {
                            b.writeUtf(name, 64);
                        }
                    },
                    b -> {
                        int n = b.readVarInt();
                        // The bound is checked before allocating, so a huge length sent by the
                        // other side cannot reserve a huge array.
                        if (n < 0 || n > 4096) {
                            throw new IllegalArgumentException("Too many marker styles");
                        }
                        long[] marks = new long[n];
                        for (int i = 0; i < n; i++) {
                            marks[i] = b.readLong();
                        }
                        // readVarIntArray with a limit rejects any array longer than 4096.
                        int[] icons = b.readVarIntArray(4096);
                        int[] colors = b.readVarIntArray(4096);
                        // All three arrays must match in length, or index i would not point to the
                        // same marker in each.
                        if (marks.length != icons.length || marks.length != colors.length) {
                            throw new IllegalArgumentException("Marker arrays differ");
                        }
                        int count = b.readVarInt();
                        // The names must also be one per marker.
                        if (count != marks.length) {
                            throw new IllegalArgumentException("Marker names differ");
                        }
                        List<String> names = new ArrayList<>(count);
                        for (int i = 0; i < count; i++) {
                            names.add(b.readUtf(64));
                        }
                        // List.copyOf gives an unmodifiable list, so the decoded names cannot be
                        // changed afterwards.
                        return new MapMarkerStylesPayload(marks, icons, colors, List.copyOf(names));
                    });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
