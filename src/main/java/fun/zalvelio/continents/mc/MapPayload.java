/*
 * Carries the world map from server to client: the map id, optional base layers, oil, named
 * places, optional explored bits, progress, flags, bounds and marks. Writer and reader must walk
 * the fields in exactly the same order. A boolean before base and before explored tells the reader
 * whether that field follows. equals and hashCode are spelled out because records compare arrays
 * by reference; Base does the same for its byte layers.
 */
package fun.zalvelio.continents.mc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Server -> client world map. The base layers come only when the client does not hold map {@code mapId}
 * yet; {@code explored} (deflated chunk bits) only for a discovery-limited map.
 */
public record MapPayload(long mapId, @Nullable Base base, byte[] oil, List<Place> places, @Nullable byte[] explored,
                         int[] progress, boolean showNames, boolean hasOil, boolean canTeleport, boolean discovery,
                         int[] bounds, long[] marks, int maxMarks) implements CustomPacketPayload {
    public static final Type<MapPayload> TYPE = new Type<>(ModRegistries.id("map"));

    /** The map's deflated layers: zones, coast and relief per 16-block cell, and the biome glyphs. */
    public record Base(int minX, int minZ, int cells, byte[] zones, byte[] coast, byte[] relief,
                       int glyphCells, byte[] glyphs) {
        @Override
        public boolean equals(Object o) {
            // Compares every component, with the byte layers compared by content.
            return o instanceof Base b && minX == b.minX && minZ == b.minZ && cells == b.cells
                    && glyphCells == b.glyphCells && Arrays.equals(zones, b.zones) && Arrays.equals(coast, b.coast)
                    && Arrays.equals(relief, b.relief) && Arrays.equals(glyphs, b.glyphs);
        }

        @Override
        public int hashCode() {
            // Hashes only cells, zones and glyphs, a subset of what equals compares, so equal
            // bases always hash equal.
            return 31 * (31 * cells + Arrays.hashCode(zones)) + Arrays.hashCode(glyphs);
        }
    }

    /** A named place on the map: its label kind (MapLabels.Kind ordinal), texts, icon, centre and radius. */
    public record Place(int kind, String name, String subtitle, int icon, float x, float z, float radius) {}

    public static final StreamCodec<FriendlyByteBuf, MapPayload> STREAM_CODEC = StreamCodec.of(
            (b, p) -> {
                b.writeLong(p.mapId);
                b.writeBoolean(p.base != null);
                if (p.base != null) {
                    Base m = p.base;
                    b.writeInt(m.minX);
                    b.writeInt(m.minZ);
                    b.writeVarInt(m.cells);
                    b.writeByteArray(m.zones);
                    b.writeByteArray(m.coast);
                    b.writeByteArray(m.relief);
                    b.writeVarInt(m.glyphCells);
                    b.writeByteArray(m.glyphs);
                }
                b.writeByteArray(p.oil);
                // Places go out as a count followed by seven fields each, with the texts as UTF
                // strings.
                b.writeVarInt(p.places.size());
                for (Place pl : p.places) {
                    b.writeVarInt(pl.kind);
                    b.writeUtf(pl.name);
                    b.writeUtf(pl.subtitle);
                    b.writeVarInt(pl.icon);
                    b.writeFloat(pl.x);
                    b.writeFloat(pl.z);
                    b.writeFloat(pl.radius);
                }
                b.writeBoolean(p.explored != null);
                if (p.explored != null) b.writeByteArray(p.explored);
                b.writeVarIntArray(p.progress);
                b.writeBoolean(p.showNames);
                b.writeBoolean(p.hasOil);
                b.writeBoolean(p.canTeleport);
                b.writeBoolean(p.discovery);
                // Bounds are block coordinates and often negative: fixed ints, not varints.
                b.writeVarInt(p.bounds.length);
                for (int v : p.bounds) b.writeInt(v);
                b.writeLongArray(p.marks);
                b.writeVarInt(p.maxMarks);
            },
            b -> {
                long mapId = b.readLong();
                // Java evaluates constructor arguments left to right, so these reads run in the
                // order written above: minX, minZ, cells, zones, coast, relief, glyphCells,
                // glyphs.
                Base base = b.readBoolean() ? new Base(b.readInt(), b.readInt(), b.readVarInt(), b.readByteArray(),
                        b.readByteArray(), b.readByteArray(), b.readVarInt(), b.readByteArray()) : null;
                byte[] oil = b.readByteArray();
                int n = b.readVarInt();
                // The starting capacity is capped so a large count read from the buffer does not
                // preallocate a huge list. The loop still reads all n places.
                List<Place> places = new ArrayList<>(Math.min(n, 4096));
                for (int i = 0; i < n; i++)
                    places.add(new Place(b.readVarInt(), b.readUtf(), b.readUtf(), b.readVarInt(),
                            b.readFloat(), b.readFloat(), b.readFloat()));
                byte[] explored = b.readBoolean() ? b.readByteArray() : null;
                int[] progress = b.readVarIntArray();
                boolean showNames = b.readBoolean();
                boolean hasOil = b.readBoolean();
                boolean canTeleport = b.readBoolean();
                boolean discovery = b.readBoolean();
                // The length comes first as a varint, then each bound as a fixed int, mirroring
                // the writer.
                int[] bounds = new int[b.readVarInt()];
                for (int i = 0; i < bounds.length; i++) bounds[i] = b.readInt();
                // List.copyOf gives an unmodifiable list of places. Marks and maxMarks are read
                // last, in argument order.
                return new MapPayload(mapId, base, oil, List.copyOf(places), explored, progress, showNames, hasOil,
                        canTeleport, discovery, bounds, b.readLongArray(), b.readVarInt());
            });

    @Override
    public boolean equals(Object o) {
        // Arrays are compared by content and places by list equality; two null explored arrays
        // count as equal.
        return o instanceof MapPayload p && mapId == p.mapId && java.util.Objects.equals(base, p.base)
                && Arrays.equals(oil, p.oil) && places.equals(p.places) && Arrays.equals(explored, p.explored)
                && Arrays.equals(progress, p.progress) && showNames == p.showNames && hasOil == p.hasOil
                && canTeleport == p.canTeleport && discovery == p.discovery && Arrays.equals(bounds, p.bounds)
                && Arrays.equals(marks, p.marks) && maxMarks == p.maxMarks;
    }

    @Override
    public int hashCode() {
        // Hashes only mapId and places, both part of equals, so equal payloads hash equal.
        return Long.hashCode(mapId) * 31 + places.hashCode();
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
