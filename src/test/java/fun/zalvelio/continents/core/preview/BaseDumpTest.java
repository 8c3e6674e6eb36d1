/*
 * Round-trips one BaseDump through write and read in a temp directory and requires the header
 * numbers and all four byte arrays to come back unchanged.
 */
package fun.zalvelio.continents.core.preview;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BaseDumpTest {

    @Test
    void writtenDumpReadsBackTheSame(@TempDir Path dir) throws Exception {
        // With cells 3, the zones, coast and relief arrays each hold 3 * 3 = 9 bytes, and
        // glyphCells 1 gives a single glyph byte. Coast mixes negative values with 127 so signed
        // bytes are exercised.
        BaseDump d = new BaseDump(-77, -512, 256, 3, new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9},
                new byte[] {-1, 0, 1, 2, 3, 4, 5, 6, 127}, new byte[9], 1, new byte[] {8});
        d.write(dir.resolve("base.bin"));
        BaseDump back = BaseDump.read(dir.resolve("base.bin"));
        // The five header values are joined into one string, so a single failure message shows
        // every mismatch at once.
        assertEquals(d.mapId() + " " + d.minX() + " " + d.minZ() + " " + d.cells() + " " + d.glyphCells(),
                back.mapId() + " " + back.minX() + " " + back.minZ() + " " + back.cells() + " " + back.glyphCells());
        assertArrayEquals(d.zones(), back.zones());
        assertArrayEquals(d.coast(), back.coast());
        assertArrayEquals(d.relief(), back.relief());
        assertArrayEquals(d.glyphs(), back.glyphs());
    }
}
