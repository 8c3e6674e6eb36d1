/*
 * Saves and loads a world's map layers as one deflated binary file. write() emits the magic and
 * version, then the header fields, then zones, coast, relief and glyphs, each prefixed by its
 * length. read() checks the magic and version and reads the same fields in the same order to
 * rebuild the record. The two methods must change together, and any change of layout needs a new
 * VERSION.
 */
package fun.zalvelio.continents.core.preview;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * The decoded map grid layers of a world (zones, coast and relief n², glyphs gc²) saved to a file,
 * so {@link AtlasPreview} can paint without a game. File: "ZMAP", version 1, then the header
 * values and the length-prefixed arrays, all deflated.
 */
public record BaseDump(long mapId, int minX, int minZ, int cells, byte[] zones, byte[] coast, byte[] relief,
                       int glyphCells, byte[] glyphs) {

    private static final int MAGIC = 0x5A4D4150, VERSION = 1;

    public void write(Path file) throws IOException {
        // Closing the DataOutputStream closes the deflater, which writes its final block. The file
        // is complete only once the try block ends.
        try (DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(Files.newOutputStream(file)))) {
            out.writeInt(MAGIC);
            out.writeInt(VERSION);
            out.writeLong(mapId);
            out.writeInt(minX);
            out.writeInt(minZ);
            out.writeInt(cells);
            out.writeInt(glyphCells);
            // The lengths are written out rather than derived from cells or glyphCells, so read()
            // needs neither value to size the arrays.
            for (byte[] a : new byte[][] {zones, coast, relief, glyphs}) {
                out.writeInt(a.length);
                out.write(a);
            }
        }
    }

    public static BaseDump read(Path file) throws IOException {
        try (DataInputStream in = new DataInputStream(new InflaterInputStream(Files.newInputStream(file)))) {
            // The || short-circuits, so a wrong magic fails before the version is read. Either
            // mismatch raises an IOException.
            if (in.readInt() != MAGIC || in.readInt() != VERSION) throw new IOException("not a map dump: " + file);
            long id = in.readLong();
            // Java evaluates these initialisers left to right, which matches the write order:
            // minX, minZ, cells, glyphCells.
            int minX = in.readInt(), minZ = in.readInt(), cells = in.readInt(), gc = in.readInt();
            byte[][] a = new byte[4][];
            for (int k = 0; k < 4; k++) {
                a[k] = new byte[in.readInt()];
                // readFully throws EOFException on a truncated file instead of leaving the array
                // partly filled.
                in.readFully(a[k]);
            }
            // The glyph array is read last but goes after glyphCells in the record.
            return new BaseDump(id, minX, minZ, cells, a[0], a[1], a[2], gc, a[3]);
        }
    }
}
