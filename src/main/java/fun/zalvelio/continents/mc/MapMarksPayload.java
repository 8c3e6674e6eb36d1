/*
 * Sends the map marks to the client as one long array. Each long is an x and z column combined by
 * pack and split again by x and z.
 */
package fun.zalvelio.continents.mc;

import java.util.Arrays;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server -> client: the player's (or team's) map marks, each a block column packed by {@link #pack}. */
public record MapMarksPayload(long[] marks) implements CustomPacketPayload {
    public static final Type<MapMarksPayload> TYPE = new Type<>(ModRegistries.id("map_marks"));

    public static final StreamCodec<FriendlyByteBuf, MapMarksPayload> STREAM_CODEC = StreamCodec.of(
            (b, p) -> b.writeLongArray(p.marks),
            b -> new MapMarksPayload(b.readLongArray()));

    /** x in the high 32 bits, z in the low 32; both keep their sign. */
    public static long pack(int x, int z) {
        // Masking z to its low 32 bits keeps its sign from spilling into x's half. pack(3, -2) is
        // 0x00000003FFFFFFFE: x shifts back arithmetically to 3, and z keeps the low half, which
        // is -2.
        return (long) x << 32 | (z & 0xFFFFFFFFL);
    }

    public static int x(long mark) {
        return (int) (mark >> 32);
    }

    public static int z(long mark) {
        return (int) mark;
    }

    @Override
    public boolean equals(Object o) {
        // Compares the array by content, where a record's own equals would compare the array
        // reference. hashCode matches it.
        return o instanceof MapMarksPayload p && Arrays.equals(marks, p.marks);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(marks);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
