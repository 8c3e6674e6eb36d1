package fun.zalvelio.continents.mc;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.chunk.storage.RegionFileVersion;

/** A read-only reader for single chunks of vanilla region files in one folder. */
final class MapRegion {
    private static final int SECTOR = 4096;
    private static final int EXTERNAL = 0x80;
    private final Path folder;

    MapRegion(Path folder) {
        this.folder = folder;
    }

    Path folder() {
        return folder;
    }

    /**
     * Reads one chunk, or returns null when its region file or chunk entry is missing or too short.
     *
     * @param chunkX absolute chunk X
     * @param chunkZ absolute chunk Z
     * @return chunk data, or null
     * @throws IOException if the chunk data overruns its sectors, uses an unknown compression,
     *         or its external chunk file cannot be read or unpacked
     */
    @Nullable
    CompoundTag read(int chunkX, int chunkZ) throws IOException {
        // A region holds 32x32 chunks. The shift floors negative numbers, so chunk -1 lies in
        // region -1, not region 0.
        Path file = folder.resolve("r." + (chunkX >> 5) + "." + (chunkZ >> 5) + ".mca");
        if (!Files.isRegularFile(file))
            return null;
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ)) {
            ByteBuffer head = ByteBuffer.allocate(Integer.BYTES);
            // Each chunk has a 4-byte header slot. Chunk (33, -1) gets index 1 + 31*32 = 993,
            // which is byte offset 3972.
            int index = (chunkX & 31) + ((chunkZ & 31) << 5);
            if (channel.read(head, 4L * index) < Integer.BYTES)
                return null;
            head.flip();
            int entry = head.getInt();
            // The top 24 bits give the start sector and the low 8 bits the sector count. Sectors 0
            // and 1 are the header, so a smaller start means the chunk is absent.
            int sector = entry >>> 8;
            int sectors = entry & 255;
            if (sector < 2 || sectors == 0)
                return null;
            ByteBuffer body = ByteBuffer.allocate(sectors * SECTOR);
            // In a truncated file this reads fewer bytes than allocated; the size checks below
            // catch that.
            channel.read(body, sector * (long) SECTOR);
            body.flip();
            if (body.remaining() < 5)
                return null;
            int length = body.getInt();
            int version = body.get() & 255;
            // With the high bit set, the data lives in a separate c.X.Z.mcc file and the length
            // read here is not used.
            if ((version & EXTERNAL) != 0) {
                Path big = folder.resolve("c." + chunkX + "." + chunkZ + ".mcc");
                try (InputStream in = Files.newInputStream(big, StandardOpenOption.READ)) {
                    return nbt(version & ~EXTERNAL, in);
                }
            }
            // The length includes the version byte, so the payload is one byte shorter.
            if (length - 1 > body.remaining() || length < 1)
                throw new IOException("chunk " + chunkX + " " + chunkZ + " runs past its sectors in " + file);
            byte[] data = new byte[length - 1];
            body.get(data);
            return nbt(version, new ByteArrayInputStream(data));
        }
    }

    private static CompoundTag nbt(int version, InputStream in) throws IOException {
        if (!RegionFileVersion.isValidVersion(version))
            throw new IOException("unknown chunk compression " + version);
        try (DataInputStream data = new DataInputStream(RegionFileVersion.fromId(version).wrap(in))) {
            return NbtIo.read(data, NbtAccounter.unlimitedHeap());
        }
    }
}
