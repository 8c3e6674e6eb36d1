/*
 * Builds the map layers of a small generated world and writes them as a base dump. It then runs
 * the atlas preview entry point on that dump and checks that every painter style wrote a PNG with
 * varied colours. The relief byte is filled only where the coast layer is positive. It is taken
 * from the higher of the raw continent and island noise at the cell centre, so the painter gets
 * height data along coasts and zeros elsewhere.
 */
package fun.zalvelio.continents.core.preview;

import static org.junit.jupiter.api.Assertions.assertTrue;

import fun.zalvelio.continents.core.ContinentGenerator;
import fun.zalvelio.continents.core.map.AtlasPainter;
import fun.zalvelio.continents.core.map.MapGrid;
import fun.zalvelio.continents.core.map.ParchmentMapTest;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AtlasPreviewTest {

    @Test
    void paintsOnePngPerStyleFromADump(@TempDir Path dir) throws Exception {
        ContinentGenerator gen = ParchmentMapTest.smallWorld();
        MapGrid.Geometry g = MapGrid.geometry(gen);
        // gc is n / 4 rounded up, for example n = 10 gives gc = 3, and the glyph array passed to
        // the dump has gc * gc zero bytes.
        int n = g.cells(), gc = (n + 3) / 4;
        MapGrid.Layers l = MapGrid.layers(gen, g.minX(), g.minZ(), n);
        byte[] relief = new byte[n * n];
        for (int k = 0; k < relief.length; k++) {
            // Cell k sits at column k % n and row k / n of 16-block cells, and the added 8 moves
            // to the cell centre, so k = n + 2 samples x = minX + 40, z = minZ + 24.
            double x = g.minX() + k % n * 16 + 8, z = g.minZ() + k / n * 16 + 8;
            // Cells whose coast value is zero or negative keep relief 0.
            if (l.coast()[k] > 0) relief[k] = MapGrid.reliefByte(64 + 150 * Math.max(gen.rawContinents(x, z), gen.rawIslands(x, z)));
        }
        // Left at a fixed path for the README's atlas preview command.
        Path dump = Path.of("target", "atlas-preview", "base.bin");
        // The fixed dump path is outside the temp directory, so its parent folders are created
        // here rather than by JUnit.
        Files.createDirectories(dump.getParent());
        new BaseDump(5, g.minX(), g.minZ(), n, l.zones(), l.coast(), relief, gc, new byte[gc * gc]).write(dump);
        // The second path names a file that is never created in the temp directory, and the output
        // images go into dir/out.
        AtlasPreview.main(new String[] {dump.toString(), dir.resolve("none").toString(),
                dir.resolve("out").toString(), "centre", "0", "8", "160", "160"});
        for (AtlasPainter.Style s : AtlasPainter.Style.values()) {
            // Each style's file name is its enum name in lower case under Locale.ROOT, so the
            // lookup does not depend on the machine's locale.
            BufferedImage img = ImageIO.read(dir.resolve("out/" + s.name().toLowerCase(Locale.ROOT) + ".png").toFile());
            Set<Integer> colours = new HashSet<>();
            // Every other pixel in both directions gives 80 by 80 samples, and more than 20
            // distinct colours are required, so a blank or flat image fails.
            for (int y = 0; y < 160; y += 2) for (int x = 0; x < 160; x += 2) colours.add(img.getRGB(x, y));
            assertTrue(colours.size() > 20, s + " has " + colours.size() + " colours");
        }
    }
}
