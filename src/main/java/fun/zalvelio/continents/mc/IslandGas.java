package fun.zalvelio.continents.mc;

import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageType;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Runtime side of island gas: loads a compact TRG1 gas file, serves it to clients as a sparse
 * section set, and damages players standing in it.
 */
public final class IslandGas {
    /** The island's gas settings: the gas file name and the damage it deals. */
    public record Settings(String file, float damage) {
        static Settings parse(JsonObject o) {
            // When no damage is given, the gas deals 4.0.
            return new Settings(
                    o.get("file").getAsString(),
                    o.has("damage") ? o.get("damage").getAsFloat() : 4.0F);
        }
    }

    /**
     * Gas bits per 16^3 section keyed by section position (block >> 4), the room boxes, and the
     * total count of gassed blocks.
     */
    public record GasMap(Map<Long, long[]> sections, List<int[]> rooms, long blocks) {
        static GasMap read(Path file) throws IOException {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
                byte[] magic = new byte[4];
                in.readFully(magic);
                if (!new String(magic, java.nio.charset.StandardCharsets.US_ASCII).equals("TRG1")) {
                    throw new IOException("not a gas file (TRG1): " + file);
                }
                // After the magic, the layout is: a room count, then six ints per room, then a
                // section count. Each section is three ints of section position followed by 512
                // bytes.
                int rooms = in.readInt();
                List<int[]> boxes = new ArrayList<>(rooms);
                for (int i = 0; i < rooms; i++) {
                    int[] b = new int[6];
                    for (int k = 0; k < 6; k++) {
                        b[k] = in.readInt();
                    }
                    boxes.add(b);
                }
                int count = in.readInt();
                Map<Long, long[]> sections = new HashMap<>(count * 2);
                byte[] raw = new byte[512];
                long blocks = 0;
                for (int i = 0; i < count; i++) {
                    int sx = in.readInt();
                    int sy = in.readInt();
                    int sz = in.readInt();
                    in.readFully(raw);
                    long[] bits = new long[64];
                    for (int j = 0; j < 64; j++) {
                        long v = 0;
                        for (int k = 0; k < 8; k++) {
                            // The bytes are little-endian, with byte k filling bits 8k..8k+7 of
                            // long j. Each 512 bytes becomes 64 longs, which is 4096 flags.
                            v |= (raw[j * 8 + k] & 0xFFL) << (8 * k);
                        }
                        bits[j] = v;
                        // Each set bit is one gassed block, so the total is the sum of the bit
                        // counts.
                        blocks += Long.bitCount(v);
                    }
                    sections.put(net.minecraft.core.SectionPos.asLong(sx, sy, sz), bits);
                }
                return new GasMap(sections, List.copyOf(boxes), blocks);
            }
        }

        /** Is this map-coordinate cell gassed. */
        boolean at(int mapX, int y, int mapZ) {
            // The shift floors toward negative infinity, and the mask below yields 0..15 even for
            // negative coordinates.
            long[] bits = sections.get(net.minecraft.core.SectionPos.asLong(mapX >> 4, y >> 4, mapZ >> 4));
            if (bits == null) {
                return false;
            }
            // Cells are ordered y, then z, then x. Local (x=3, y=1, z=2) gives i = 256 + 32 + 3 =
            // 291, which is long 4, bit 35.
            int i = (y & 15) << 8 | (mapZ & 15) << 4 | (mapX & 15);
            return (bits[i >> 6] >>> (i & 63) & 1L) != 0;
        }
    }

    /** Damage type dealt by the gas. */
    public static final ResourceKey<DamageType> DAMAGE = ResourceKey.create(
            Registries.DAMAGE_TYPE, fun.zalvelio.continents.mc.ModRegistries.id("gas"));

    /** Interest radius in 16^3 sections: 2 = the 5x5x5 block around the player, ~80 blocks a side. */
    static final int SYNC_RADIUS = 2;

    /**
     * Minimum gap between two action-bar hints to one player: 400 ticks, which is 20 seconds at
     * the normal tick rate.
     */
    private static final int HINT_TICKS = 400;

    /** Last key each player was synced at; Long.MIN_VALUE once they have been told "clear". */
    private static final Map<java.util.UUID, Long> SENT = new java.util.concurrent.ConcurrentHashMap<>();
    private static final Map<java.util.UUID, Long> HINTED = new java.util.concurrent.ConcurrentHashMap<>();

    private IslandGas() {}

    /** Sync decisions every 10 ticks, choke checks every 20; nothing at all without an active island with gas. */
    public static void onServerTick(ServerTickEvent.Post event) {
        ImportedIsland.Active a = ImportedIsland.active();
        if (a == null || a.gas() == null) {
            return;
        }
        long now = event.getServer().getTickCount();
        if (now % 10 == 0) {
            // Every online player is visited, not only those in the island level, so players who
            // left still get their one "clear" push.
            for (ServerPlayer p : event.getServer().getPlayerList().getPlayers()) {
                sync(p, a);
            }
        }
        if (now % 20 == 0) {
            // Damage is checked only for players actually in the island level.
            for (ServerPlayer p : a.level().players()) {
                choke(p, a, now);
            }
        }
    }

    private static void sync(ServerPlayer p, ImportedIsland.Active a) {
        if (!Payloads.canSend(p, GasPayload.TYPE)) {
            return; // the client cannot receive gas data
        }
        // The protection area is tested on x and z only, so any height inside it counts as here.
        boolean here = p.level() == a.level() && a.protectionArea(p.getBlockX(), p.getBlockZ());
        long key = here
                ? net.minecraft.core.SectionPos.asLong(p.getBlockX() >> 4, p.getBlockY() >> 4, p.getBlockZ() >> 4)
                : Long.MIN_VALUE; // not here: a single "clear" push, then silence
        // The map is updated before anything is sent. A push happens only when the player crosses
        // into a new section or leaves or enters the island.
        Long last = SENT.put(p.getUUID(), key);
        if (last != null && last == key) {
            return;
        }
        List<GasPayload.Section> out = new ArrayList<>();
        if (here) {
            int cx = p.getBlockX() >> 4;
            int cy = p.getBlockY() >> 4;
            int cz = p.getBlockZ() >> 4;
            // The 5x5x5 cube is 125 sections, which fits within GasPayload.MAX_SECTIONS.
            for (int dx = -SYNC_RADIUS; dx <= SYNC_RADIUS; dx++) {
                for (int dy = -SYNC_RADIUS; dy <= SYNC_RADIUS; dy++) {
                    for (int dz = -SYNC_RADIUS; dz <= SYNC_RADIUS; dz++) {
                        long[] bits = a.gasSection(cx + dx, cy + dy, cz + dz);
                        if (bits != null) {
                            out.add(new GasPayload.Section(net.minecraft.core.SectionPos.asLong(cx + dx, cy + dy, cz + dz), bits));
                        }
                    }
                }
            }
        }
        // An empty payload is still sent when the previous push may have carried sections, or on a
        // player's first sync.
        if (out.isEmpty() && last != null && last == Long.MIN_VALUE) {
            return; // nothing to show and they were already cleared
        }
        PacketDistributor.sendToPlayer(p, new GasPayload(out));
    }

    /** Damages players in gas; an action-bar hint at most once per cooldown when the damage lands. */
    private static void choke(ServerPlayer p, ImportedIsland.Active a, long now) {
        if (p.isCreative() || p.isSpectator() || !p.isAlive() || !inGas(p, a)) {
            return;
        }
        // The damage type is looked up on every check. If it is missing from the registry, no
        // damage is dealt.
        Holder<net.minecraft.world.damagesource.DamageType> type = a.level().registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE).getHolder(DAMAGE).orElse(null);
        // The hint depends on hurt's result, so it appears only when the damage was actually
        // applied.
        if (type != null && p.hurt(new net.minecraft.world.damagesource.DamageSource(type), a.descriptor().gas().damage())) {
            Long hinted = HINTED.get(p.getUUID());
            if (hinted == null || now - hinted > HINT_TICKS) {
                HINTED.put(p.getUUID(), now);
                p.displayClientMessage(net.minecraft.network.chat.Component
                        .literal("Ядовитый газ! Скорее наружу")
                        .withStyle(net.minecraft.ChatFormatting.DARK_GREEN), true);
            }
        }
    }

    /** Collision-box test; the deflate keeps a player resting on a floor, not inside the slab below, out of the gas. */
    public static boolean inGas(net.minecraft.server.level.ServerPlayer p, ImportedIsland.Active a) {
        net.minecraft.world.phys.AABB box = p.getBoundingBox().deflate(0.001);
        // Flooring both ends covers every cell the box overlaps. A box spanning x 10.7..11.3 tests
        // cells 10 and 11.
        int x0 = net.minecraft.util.Mth.floor(box.minX);
        int x1 = net.minecraft.util.Mth.floor(box.maxX);
        int y0 = net.minecraft.util.Mth.floor(box.minY);
        int y1 = net.minecraft.util.Mth.floor(box.maxY);
        int z0 = net.minecraft.util.Mth.floor(box.minZ);
        int z1 = net.minecraft.util.Mth.floor(box.maxZ);
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    if (a.gasAt(x, y, z)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static void onLogout(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        // Clearing both maps makes a returning player get a fresh push and an immediate hint.
        SENT.remove(event.getEntity().getUUID());
        HINTED.remove(event.getEntity().getUUID());
    }

    @Nullable
    static String describe(@Nullable GasMap map) {
        // A missing map is described as null rather than as zero rooms.
        return map == null ? null : map.rooms().size() + " rooms, " + map.blocks() + " blocks of gas";
    }
}
