/*
 * Writes a debug image of the terrain around a block position. Its left half is the overworld's
 * surface colour shaded by height, and its right half is the continent zone at each column. The
 * zones come from the world's own generator when the seed is 0 or matches it. Otherwise a new
 * generator is built with the world's parameters, or the defaults when none is found. Every
 * sampled column loads its chunk, so a large size generates many chunks on the server thread. The
 * PNG goes to continents_maps in the server directory.
 */
package fun.zalvelio.continents.mc;

import com.mojang.logging.LogUtils;

import fun.zalvelio.continents.core.ContinentGenerator;
import fun.zalvelio.continents.core.ContinentParams;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;

import org.slf4j.Logger;

/**
 * A dev dump of the generated terrain for {@code -Dzalvelio_continents.terrain=x,z[,size]}: the overworld's
 * surface around (x, z) shaded by height, and beside it the continents' zones there for a continents
 * seed (0 = the world's own), written to {@code continents_maps/terrain_<tag>.png}.
 */
final class TerrainDump {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Zone colours by ordinal: ocean, deep ocean, beach, lowland, midland, mushroom, island, island beach, shallows. */
    private static final int[] ZONES = {0x3A6EA5, 0x24476E, 0xE8D8A0, 0x7BAA4F, 0x5E8A3A, 0x9A6FA8, 0x6FA34A, 0xE0CF95,
            0x5E94C8};

    private TerrainDump() {
    }

    static void run(MinecraftServer server, String terrain, long seed, String tag) {
        // Expects "x,z" or "x,z,size". A missing number or a non-numeric part throws and the dump
        // is not written.
        String[] p = terrain.split(",");
        int cx = Integer.parseInt(p[0].trim());
        int cz = Integer.parseInt(p[1].trim());
        // Without a size, the area is 256 blocks square.
        int size = p.length > 2 ? Integer.parseInt(p[2].trim()) : 256;
        ServerLevel level = server.overworld();
        ContinentsAccess.Found found = ContinentsAccess.find(level);
        ContinentGenerator gen = found != null && (seed == 0 || seed == found.seed()) ? found.generator()
                : new ContinentGenerator(seed, found == null ? ContinentParams.DEFAULTS : found.generator().params());
        BufferedImage img = new BufferedImage(2 * size, size, BufferedImage.TYPE_INT_RGB);
        int x0 = cx - size / 2;
        int z0 = cz - size / 2;
        for (int j = 0; j < size; j++) {
            for (int i = 0; i < size; i++) {
                int x = x0 + i, z = z0 + j;
                // Loads, or generates, the chunk so the heightmap and block reads below see real
                // terrain.
                level.getChunk(x >> 4, z >> 4);
                // The heightmap gives the first free Y, so subtracting 1 lands on the top block.
                int y = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
                BlockPos pos = new BlockPos(x, y, z);
                int colour = level.getBlockState(pos).getMapColor(level, pos).col;
                // brighter higher up, darker below the sea
                img.setRGB(i, j, shade(colour, Math.max(0.4, Math.min(1.4, 0.7 + (y - 63) / 120.0))));
                // Drawn at column size + i, in the right half of the image.
                img.setRGB(size + i, j, ZONES[gen.sample(x, z).zone().ordinal() % ZONES.length]);
            }
        }
        try {
            Path dir = server.getServerDirectory().resolve("continents_maps");
            Files.createDirectories(dir);
            Path file = dir.resolve("terrain_" + tag + ".png");
            ImageIO.write(img, "png", file.toFile());
            LOGGER.info("TERRAIN {} at {} {} ({} blocks, continents seed {}) -> {}", tag, cx, cz, size, gen.seed(), file);
        } catch (IOException e) {
            // Wrapped so the failure reaches the caller as an unchecked exception.
            throw new UncheckedIOException(e);
        }
    }

    private static int shade(int rgb, double k) {
        // Each channel is scaled by k and capped at 255, so factors above 1 saturate rather than
        // overflow into the next channel.
        int r = (int) Math.min(255, ((rgb >> 16) & 0xFF) * k);
        int g = (int) Math.min(255, ((rgb >> 8) & 0xFF) * k);
        int b = (int) Math.min(255, (rgb & 0xFF) * k);
        return r << 16 | g << 8 | b;
    }
}
