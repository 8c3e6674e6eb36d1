package fun.zalvelio.continents.mc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

/**
 * Enhanced Celestials integration for imported islands: the island's moon zones choose the lunar event shown at
 * night, tint the sky for players standing in them and strengthen hostile mobs that spawn there at night.
 *
 * <p>Everything here only acts when Enhanced Celestials is installed, see {@link #loaded()}.
 */
public final class IslandMoons {
    /**
     * Volatile so threads other than the one running init() see the value it wrote.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /** The registry key of Enhanced Celestials' lunar events. */
    public static final ResourceKey<Registry<Object>> LUNAR_EVENTS =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("enhancedcelestials", "lunar/event"));
    /** The base moon of the mod, as a fallback. */
    public static final ResourceLocation PLAIN = ResourceLocation.fromNamespaceAndPath("enhancedcelestials", "default");
    /** Id of the attribute modifiers given to mobs spawned in a moon zone. */
    private static final ResourceLocation STRONGER = ModRegistries.id("island_moon");

    /** How often, in ticks, the player's moon zone is checked. */
    private static final int SYNC_TICKS = 10;

    private IslandMoons() {}

    private static volatile boolean loaded;

    public static boolean loaded() {
        return loaded;
    }

    static void init() {
        loaded = ModList.get().isLoaded("enhancedcelestials");
    }

    /*
     * On the server the event is asked for with only the level, so callers push the position it is asked for.
     */

    private static final ThreadLocal<ArrayDeque<BlockPos>> PLACE =
            ThreadLocal.withInitial(ArrayDeque::new);

    /**
     * Pushes onto the head of this thread's stack. Each enter must be matched by one leave on the
     * same thread, and with nested calls event() uses the innermost position.
     */
    public static void enter(BlockPos pos) {
        PLACE.get().push(pos);
    }

    /**
     * Pops the newest position. On an empty stack poll returns null and nothing happens.
     */
    public static void leave() {
        PLACE.get().poll();
    }

    /** Drops positions left over from an unbalanced enter/leave. */
    public static void onServerTick(ServerTickEvent.Pre event) {
        // Only this thread's stack is cleared, because the tick event runs on the server thread.
        // Stacks on other threads are kept.
        PLACE.get().clear();
    }

    /** The imported island's moon zone at the given position, or {@code null} outside of one. */
    @Nullable
    public static Zone zoneAt(Level level, int x, int z) {
        ImportedIsland.Active active = ImportedIsland.active();
        // Only the active imported island's own level has zones. Any other level, or no active
        // island, gives null.
        return active == null || active.level() != level ? null : active.moonZone(x, z);
    }

    /** Night and not raining - the only condition under which an event exists. */
    static boolean moonUp(Level level) {
        return !level.isDay() && !level.isRaining();
    }

    /** The event the world displays now, or {@code null} when there is no moon. */
    @Nullable
    public static Holder<Object> event(@Nullable Level level) {
        // Only overworld nights without rain have an event. Anything else, including a null level,
        // has no moon.
        if (level == null || level.dimension() != Level.OVERWORLD || !moonUp(level)) {
            return null;
        }
        ResourceLocation id;
        if (level.isClientSide) {
            // The client knows only the zone at the player's feet, as sent by onPlayerTick.
            id = clientEvent;
        } else {
            // With no pushed position there is no zone, so the base moon is used.
            BlockPos p = PLACE.get().peek();
            Zone zone = p == null ? null : zoneAt(level, p.getX(), p.getZ());
            id = zone == null ? null : zone.event;
        }
        Registry<Object> registry = level.registryAccess().registry(LUNAR_EVENTS).orElse(null);
        // If this level's registries hold no lunar event registry, no event is returned.
        if (registry == null) {
            return null;
        }
        Holder<Object> h = id == null ? null
                : registry.getHolder(ResourceKey.create(LUNAR_EVENTS, id)).orElse(null);
        // An unknown event or no zone falls back to the base moon. The result is still null if the
        // registry has no PLAIN entry either.
        return h != null ? h : registry.getHolder(ResourceKey.create(LUNAR_EVENTS, PLAIN)).orElse(null);
    }

    /*
     * The level is read through the data object's public get() method, found by reflection and cached per class.
     */

    private static final Map<Class<?>, Method> LEVEL_GETTERS = new HashMap<>();

    /** The level of an event data object, without any knowledge of the mod's classes. */
    @Nullable
    public static Level levelOf(Object data) {
        try {
            Method m;
            // HashMap is not thread-safe, so lookup and insert share one lock. The invoke runs
            // outside it.
            synchronized (LEVEL_GETTERS) {
                m = LEVEL_GETTERS.get(data.getClass());
                if (m == null) {
                    // getMethod finds only public methods, inherited ones included. A class
                    // without a public no-argument get() throws, which gives null.
                    m = data.getClass().getMethod("get");
                    LEVEL_GETTERS.put(data.getClass(), m);
                }
            }
            // A get() returning anything other than a Level also yields null.
            return m.invoke(data) instanceof Level level ? level : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /** The zone event id last sent to each player. */
    private static final Map<UUID, String> SENT = new ConcurrentHashMap<>();

    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Runs on the server only, once every SYNC_TICKS (10) ticks of each player's own tick
        // count.
        if (!loaded || !(event.getEntity() instanceof ServerPlayer player) || player.tickCount % SYNC_TICKS != 0) {
            return;
        }
        Zone zone = zoneAt(player.level(), player.getBlockX(), player.getBlockZ());
        // The empty id stands for being outside any zone, so leaving a zone is sent as well.
        String id = zone == null ? "" : zone.event.toString();
        // Nothing is sent while the id equals the last one sent to this player. If the client
        // cannot receive the payload, SENT is left unchanged and the check repeats at the next
        // sync.
        if (id.equals(SENT.get(player.getUUID()))
                || !Payloads.canSend(player, MoonPayload.TYPE)) {
            return;
        }
        SENT.put(player.getUUID(), id);
        // Outside a zone the payload carries sky -1, the "no colour" value of Zone.sky, and
        // strength 0.
        PacketDistributor.sendToPlayer(player, zone == null
                ? new MoonPayload("", -1, 0.0F)
                : new MoonPayload(id, zone.sky, (float) zone.skyStrength));
    }

    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Forgetting the player makes the current zone be sent again after they rejoin.
        SENT.remove(event.getEntity().getUUID());
    }

    /* --- client ---------------------------------------------------------------- */

    /** The event of the island's moon zone at the player's feet - {@code null} means the base moon. */
    private static volatile ResourceLocation clientEvent;

    public static void setClientEvent(String id) {
        // Empty means the base moon. An id that tryParse rejects also gives null, and so also the
        // base moon.
        clientEvent = id.isEmpty() ? null : ResourceLocation.tryParse(id);
    }

    /** Whether the player currently stands in a moon zone. */
    public static boolean inClientZone() {
        return clientEvent != null;
    }

    /* --- mobs ------------------------------------------------------------------ */

    /**
     * Hostile mobs spawning naturally at night in a moon zone get the zone's health and damage boosts.
     */
    public static void onFinalizeSpawn(FinalizeSpawnEvent event) {
        // Only naturally spawned monsters are boosted. Spawners, eggs and commands are left alone.
        if (!loaded || event.getSpawnType() != MobSpawnType.NATURAL || !(event.getEntity() instanceof Enemy)) {
            return;
        }
        Mob mob = event.getEntity();
        Level level = mob.level();
        if (!moonUp(level)) {
            return;
        }
        Zone zone = zoneAt(level, (int) Math.floor(event.getX()), (int) Math.floor(event.getZ()));
        // && binds tighter than ||, so the spawn is skipped when there is no zone or when neither
        // boost is positive.
        if (zone == null || zone.health <= 0 && zone.damage <= 0) {
            return;
        }
        boost(mob.getAttribute(Attributes.MAX_HEALTH), zone.health);
        boost(mob.getAttribute(Attributes.ATTACK_DAMAGE), zone.damage);
        // Without this the mob would keep its old health under the raised maximum. This fills it
        // to the new maximum.
        mob.setHealth(mob.getMaxHealth());
    }

    private static void boost(@Nullable AttributeInstance attribute, double share) {
        // hasModifier keeps the boost from stacking if the same mob is finalized again. A share of
        // 0 or below adds nothing.
        if (attribute != null && share > 0 && !attribute.hasModifier(STRONGER)) {
            // ADD_MULTIPLIED_BASE adds share times the base value. For example, a share of 0.5
            // turns a base max health of 20 into 30.
            attribute.addPermanentModifier(new AttributeModifier(STRONGER, share, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
    }

    /** One moon zone: its lunar event, mob boosts and sky and rain colours. */
    public record Zone(ResourceLocation event, double health, double damage, int sky, double skyStrength, int rain) {}

    /** The moon zones of an imported island and the file of its zone map. */
    public record Moons(String file, List<Zone> zones) {
        static Moons parse(JsonObject o) {
            List<Zone> zones = new ArrayList<>();
            for (JsonElement e : o.getAsJsonArray("zones")) {
                JsonObject z = e.getAsJsonObject();
                // A malformed event id makes ResourceLocation.parse throw and fails the whole
                // parse. Missing boosts default to 0. Colours are hex strings without a prefix,
                // masked to 24 bits so they never equal -1: "ff8800" gives 0xFF8800.
                zones.add(new Zone(ResourceLocation.parse(z.get("event").getAsString()),
                        z.has("health") ? z.get("health").getAsDouble() : 0,
                        z.has("damage") ? z.get("damage").getAsDouble() : 0,
                        // -1 = no colour given
                        z.has("sky") ? Integer.parseInt(z.get("sky").getAsString(), 16) & 0xFFFFFF : -1,
                        z.has("sky_strength") ? z.get("sky_strength").getAsDouble() : 0.35,
                        z.has("rain") ? Integer.parseInt(z.get("rain").getAsString(), 16) & 0xFFFFFF : -1));
            }
            // List.copyOf makes the zone list unmodifiable.
            return new Moons(o.get("file").getAsString(), List.copyOf(zones));
        }
    }

    /** The moon zone of each chunk in a rectangle, read from a {@code TRM1} file; 0 outside of it. */
    public record ZoneMap(int minChunkX, int minChunkZ, int width, int height, byte[] zones) {
        static ZoneMap read(Path file) throws IOException {
            try (InputStream in = Files.newInputStream(file);
                 DataInputStream d = new DataInputStream(in)) {
                // Header layout: the four ASCII bytes TRM1, then four big-endian ints (minimum
                // chunk x, minimum chunk z, width, height), then one byte per chunk.
                byte[] magic = d.readNBytes(4);
                if (!"TRM1".equals(new String(magic, StandardCharsets.US_ASCII))) {
                    throw new IOException("not a zone map: " + file);
                }
                int x = d.readInt();
                int z = d.readInt();
                int w = d.readInt();
                int h = d.readInt();
                // At end of file readNBytes returns fewer bytes, and the length check turns that
                // into an error.
                byte[] zones = d.readNBytes(w * h);
                if (zones.length != w * h) {
                    throw new IOException("zone map cut short: " + file);
                }
                return new ZoneMap(x, z, w, h, zones);
            }
        }

        int at(int mapChunkX, int mapChunkZ) {
            int i = mapChunkX - minChunkX;
            int j = mapChunkZ - minChunkZ;
            // Bytes are row-major and read unsigned (0-255). Outside the rectangle gives 0, the
            // same as a zero byte. For example, with min (10, 20) and width 4, chunk (11, 22) is
            // index 2 * 4 + 1 = 9.
            return i < 0 || j < 0 || i >= width || j >= height ? 0 : (zones[j * width + i] & 0xFF);
        }
    }

    static void logLoaded(String island, Moons moons) {
        LOGGER.info("Taken Realm Continents: imported island \"{}\" has {} moon zones{}", island, moons.zones().size(),
                loaded ? "" : " (Enhanced Celestials is not installed: plain moon)");
    }
}
