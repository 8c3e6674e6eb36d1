/*
 * Encodes each network payload with its StreamCodec into a fresh Netty-backed buffer and decodes
 * it back. It requires that no bytes are left over, so encode and decode must handle the same
 * fields in the same order. Most payloads are compared through equals, and two are checked field
 * by field. A second test checks that map mark coordinates pack into one long and unpack exactly,
 * negatives included.
 */
package fun.zalvelio.continents.mc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import org.junit.jupiter.api.Test;

class PayloadsTest {

    /**
     * A decoder that reads fewer bytes than were written fails here even when the fields it did
     * read match.
     */
    private static <T> T trip(StreamCodec<? super FriendlyByteBuf, T> codec, T payload) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, payload);
        T back = codec.decode(buf);
        assertEquals(0, buf.readableBytes(), "bytes left after " + payload);
        return back;
    }

    private static <T> void same(StreamCodec<? super FriendlyByteBuf, T> codec, T payload) {
        // Relies on each payload's equals to compare the decoded copy with the original.
        assertEquals(payload, trip(codec, payload));
    }

    @Test
    void everyPayloadSurvivesItsCodec() {
        MapPayload.Base base = new MapPayload.Base(-24000, -24000, 3, new byte[]{1, 2, 3}, new byte[]{4, -5},
                new byte[]{6}, 1, new byte[]{7});
        // Cyrillic names and type words check that non-ASCII text survives the string encoding.
        List<MapPayload.Place> places = List.of(new MapPayload.Place(2, "Море Тишины", "море", 3, -1500.5f, 800f, 420f));
        long[] marks = {MapMarksPayload.pack(-9000, 7000)};
        // The first map payload fills every field. The second passes null for the base and for the
        // fifth argument, with empty arrays and lists, so the codec's absent and empty branches
        // round-trip too.
        same(MapPayload.STREAM_CODEC, new MapPayload(7L, base, new byte[]{9}, places, new byte[]{1, 0}, new int[]{0, -1, 2, 3, 0, -1},
                true, true, false, true, new int[]{-15000, -15000, 15000, 15000}, marks, 100));
        same(MapPayload.STREAM_CODEC, new MapPayload(7L, null, new byte[0], List.of(), null, new int[0],
                false, false, true, false, new int[]{-1, -2, 3, 4}, new long[0], 0));
        same(MapMarksPayload.STREAM_CODEC, new MapMarksPayload(marks));
        // A negative coordinate checks that signed values are encoded as such.
        same(MapMarkPayload.STREAM_CODEC, new MapMarkPayload(false, -12, 345));
        same(StormPayload.STREAM_CODEC, new StormPayload(0.75f, 0.05f, 0.5f, true, 0.3f, 0.02f, 0.8f, -2.5f));
        same(ColdPayload.STREAM_CODEC, new ColdPayload(0.4f, 3));
        same(HeatPayload.STREAM_CODEC, new HeatPayload(0.6f, 4));
        same(WindGustPayload.STREAM_CODEC, new WindGustPayload(0.6f, -0.8f, 2.5f));
        same(AreaTitlePayload.STREAM_CODEC, new AreaTitlePayload("Остров Первого Причала", "остров", true));
        same(QuakePayload.STREAM_CODEC, new QuakePayload(0.2f, 1f, 1.5f));
        // the first commit's payloads
        same(AcidRainPayload.STREAM_CODEC, new AcidRainPayload(0.5f, 0x9CFF57));
        same(MapRequestPayload.STREAM_CODEC, new MapRequestPayload(MapRequestPayload.WARM, true));
        same(MapMarkerEditPayload.STREAM_CODEC, new MapMarkerEditPayload(marks[0], 3, 0x123456, "Дом"));
        same(MoonPayload.STREAM_CODEC, new MoonPayload("blood_moon", 0xAA0000, 0.7f));
        // The singleton must decode to a value equal to INSTANCE.
        same(TeamRequestPayload.STREAM_CODEC, TeamRequestPayload.INSTANCE);
        same(TeamPayload.STREAM_CODEC, new TeamPayload(true, "Северяне", 0xFF0000,
                List.of(new TeamPayload.Mate(UUID.randomUUID(), "tr_mate", TeamPayload.NETHER, -5, 6, 90f))));
        // This payload and the gas payload below are compared by field rather than through equals.
        MapMarkerStylesPayload styles = trip(MapMarkerStylesPayload.STREAM_CODEC,
                new MapMarkerStylesPayload(marks, new int[]{5}, new int[]{0xABCDEF}, List.of("Склад")));
        assertArrayEquals(marks, styles.marks());
        assertArrayEquals(new int[]{0xABCDEF}, styles.colors());
        assertEquals(List.of("Склад"), styles.names());
        long[] bits = new long[64];
        // -1L sets all 64 bits of the last word, so the top, sign bit has to survive as well.
        bits[63] = -1L;
        // The section key is negative to cover signed longs.
        GasPayload gas = trip(GasPayload.STREAM_CODEC, new GasPayload(List.of(new GasPayload.Section(-42L, bits))));
        assertEquals(-42L, gas.sections().getFirst().key());
        assertArrayEquals(bits, gas.sections().getFirst().bits());
    }

    @Test
    void marksPackNegativeCoordinates() {
        // The pairs cover mixed signs, a -1 next to a zero, and both signs at 30,000,000, and each
        // must unpack to exactly the same x and z.
        for (int[] c : new int[][]{{-12345, -678}, {-1, 0}, {30_000_000, -30_000_000}}) {
            long p = MapMarksPayload.pack(c[0], c[1]);
            assertEquals(c[0], MapMarksPayload.x(p));
            assertEquals(c[1], MapMarksPayload.z(p));
        }
        // Swapping -1 and 0 between x and z must give different packed values, so the sign of one
        // half does not spill into the other.
        assertNotEquals(MapMarksPayload.pack(-1, 0), MapMarksPayload.pack(0, -1));
    }
}
