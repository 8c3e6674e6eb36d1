package fun.zalvelio.continents.mc.client;

import com.mojang.blaze3d.platform.InputConstants;

import fun.zalvelio.continents.core.ContinentGenerator;
import fun.zalvelio.continents.core.map.MapGrid;
import fun.zalvelio.continents.core.map.ParchmentMap;
import fun.zalvelio.continents.mc.ClientConfig;
import fun.zalvelio.continents.mc.MapMarkerStylesPayload;
import fun.zalvelio.continents.mc.MapMarksPayload;
import fun.zalvelio.continents.mc.MapPayload;
import fun.zalvelio.continents.mc.MapRequestPayload;
import fun.zalvelio.continents.mc.ModRegistries;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;
import javax.imageio.ImageIO;

import net.minecraft.Util;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.packs.resources.Resource;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.lwjgl.glfw.GLFW;

/**
 * Client side of the atlas: the request key, the background render of the received grids, and
 * the hand-off to the screen. The map is cached per map id and dropped on disconnect.
 */
public final class ClientMap {

    /** Opens the atlas; 74 is the J key. */
    public static final KeyMapping KEY = new KeyMapping(
            "key.zalvelio_continents.map",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_J,
            "key.categories.zalvelio_continents");

    /** Atlas glyph names the renderer may ask for; each loads from {@code textures/map/glyph/}. */
    private static final String[] GLYPHS = {
        "pine", "oak", "palm", "cactus", "grass", "reed", "mushroom", "hills", "lightning",
    };

    /** The current map: the inflated grids the server sent plus the parchment baked from them. */
    record Cache(
            long id,
            int minX,
            int minZ,
            int cells,
            byte[] zones,
            byte[] coast,
            byte[] relief,
            byte[] glyphs,
            CompletableFuture<ParchmentMap.Drawn> drawn) {
        /**
         * Each cell covers 16 blocks, so 256 cells give a side of 4096 blocks.
         */
        double side() {
            return cells * 16.0;
        }

        /** Whether the 16-block cell holding this point is land; outside the map it is not. */
        boolean land(double x, double z) {
            // floor, not a plain cast: x = minX - 1 gives -1 and is rejected, where a cast would
            // give 0 and wrongly land in the first cell.
            int i = (int) Math.floor((x - minX) / 16.0);
            int j = (int) Math.floor((z - minZ) / 16.0);
            if (i < 0 || j < 0 || i >= cells || j >= cells) {
                return false;
            }
            // The grid is row-major with z as the row, so the index is j * cells + i. Only the low
            // four bits hold a Zone ordinal, and the mask also makes the byte non-negative.
            return ContinentGenerator.Zone.values()[zones[j * cells + i] & 0xF].isLand();
        }
    }

    public static boolean isAtlasScreen() {
        return Minecraft.getInstance().screen instanceof AtlasScreen;
    }

    private ClientMap() {}

    /**
     * Written only inside enqueued work and the logout listener. It is cleared on logout and when
     * a reply names a map we do not hold.
     */
    @Nullable
    private static volatile Cache cache;

    @Nullable
    static Cache cache() {
        return cache;
    }

    public static void init(IEventBus modBus) {
        modBus.addListener((RegisterKeyMappingsEvent e) -> e.register(KEY));
        NeoForge.EVENT_BUS.addListener(ClientMap::onClientTick);
        // Logout resets every per-world flag, so the next world warms once again and no old map id
        // or owed reply carries over.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> {
            cache = null;
            inWorld = 0;
            warmAsked = false;
            warmOnly = false;
            refreshing = 0;
            ClientMarks.clear();
            Minimap.clear();
        });
    }

    /** Ticks in a world before the client warms the map cache; sooner when the minimap is enabled. */
    private static final int WARM_TICKS = 200;
    private static final int WARM_TICKS_MINIMAP = 60;

    private static int inWorld;
    private static boolean warmAsked;
    private static boolean warmOnly;
    /** Replies owed to refreshes, which must not open a screen. */
    private static int refreshing;

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // The loop drains every queued press. A press clears warmOnly, so the reply to an
        // in-flight warm-up opens the atlas.
        while (KEY.consumeClick()) {
            if (mc.player != null && mc.screen == null) {
                warmOnly = false;
                request();
            }
        }
        // Once a world exists, warm the cache so the map data is there before the atlas is
        // opened. Sent once per world.
        if (mc.player != null && !warmAsked) {
            // The count runs only while a player exists and nothing has been asked yet. That is 60
            // ticks with the minimap enabled, else 200.
            if (++inWorld >= (ClientConfig.MINIMAP_ENABLED.get() ? WARM_TICKS_MINIMAP : WARM_TICKS)) {
                warmNow();
            }
        }
        DevShot.tick();
    }

    /**
     * Asks for the map now without opening a screen. Skipped when a map is already cached or
     * the atlas is open.
     */
    static void warmNow() {
        Minecraft mc = Minecraft.getInstance();
        // Set before the checks, so a skipped warm-up (map cached, no channel, atlas open) is not
        // retried on every tick.
        warmAsked = true;
        ClientPacketListener connection = mc.getConnection();
        if (cache == null
                && connection != null
                && connection.hasChannel(MapRequestPayload.TYPE)
                && !(mc.screen instanceof AtlasScreen)) {
            warmOnly = true;
            PacketDistributor.sendToServer(new MapRequestPayload(-1), EMPTY);
        }
    }

    /**
     * Asks again for the current map without opening a screen. A no-op with no cached map, no
     * connection or channel, and while the atlas is open.
     */
    static void refresh() {
        Minecraft mc = Minecraft.getInstance();
        ClientPacketListener connection = mc.getConnection();
        Cache c = cache;
        if (c == null
                || connection == null
                || !connection.hasChannel(MapRequestPayload.TYPE)
                || mc.screen instanceof AtlasScreen) {
            return;
        }
        // Each reply to a refresh takes one off this count, and that reply then opens no screen.
        refreshing++;
        PacketDistributor.sendToServer(new MapRequestPayload(c.id), EMPTY);
    }

    /** DevShot: asks for the map, whole or not, and opens the screen with the reply. */
    static void requestWhole(boolean whole) {
        Minecraft mc = Minecraft.getInstance();
        ClientPacketListener connection = mc.getConnection();
        if (connection != null && mc.player != null && connection.hasChannel(MapRequestPayload.TYPE)) {
            Cache c = cache;
            warmOnly = false; // it must replace the screen
            PacketDistributor.sendToServer(new MapRequestPayload(c == null ? 0 : c.id, whole), EMPTY);
        }
    }

    static void request() {
        Minecraft mc = Minecraft.getInstance();
        ClientPacketListener connection = mc.getConnection();
        if (connection == null || mc.player == null) {
            return;
        }
        if (!connection.hasChannel(MapRequestPayload.TYPE)) {
            mc.player.displayClientMessage(Component.literal("На этом сервере нет карты мира"), true);
            return;
        }
        Cache c = cache;
        // The cached id, or 0 when nothing is cached. A reply for another id without a base makes
        // handle ask again with 0.
        PacketDistributor.sendToServer(new MapRequestPayload(c == null ? 0 : c.id), EMPTY);
    }

    /** No further payloads for {@code sendToServer}. */
    private static final CustomPacketPayload[] EMPTY = new CustomPacketPayload[0];

    /**
     * Runs on the client thread. Order matters: the base replaces the cache, then the marks and
     * minimap update, and only then is it decided whether a screen opens.
     */
    public static void handle(MapPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Cache c = cache;
            if (payload.base() != null) {
                MapPayload.Base b = payload.base();
                // Inflate the grids; coast and relief are also run through rowSum per row of cells.
                byte[] zones = MapGrid.inflate(b.zones(), b.cells() * b.cells());
                byte[] coast = MapGrid.rowSum(MapGrid.inflate(b.coast(), b.cells() * b.cells()), b.cells());
                byte[] relief = MapGrid.rowSum(MapGrid.inflate(b.relief(), b.cells() * b.cells()), b.cells());
                byte[] glyphs = MapGrid.inflate(b.glyphs(), b.glyphCells() * b.glyphCells());
                // The map id is the drawing seed, so the same map always bakes the same parchment.
                long seed = payload.mapId();
                // Glyphs load here, before the async bake, and missing ones are left out of the
                // map.
                Map<String, BufferedImage> images = glyphImages();
                // Bake the parchment off the main thread.
                CompletableFuture<ParchmentMap.Drawn> drawn = CompletableFuture.supplyAsync(
                        () -> ParchmentMap.draw(zones, coast, relief, b.cells(), glyphs, images, seed),
                        Util.backgroundExecutor());
                // The cache is published while the parchment may still be baking, so readers must
                // go through the future.
                c = new Cache(payload.mapId(), b.minX(), b.minZ(), b.cells(), zones, coast, relief, glyphs, drawn);
                cache = c;
            } else if (c == null || c.id != payload.mapId()) {
                // A reply without a base for a map we do not hold. Ask again without the id so
                // the server sends a base grid.
                cache = null;
                // Returning here leaves refreshing and warmOnly untouched, so the reply to this
                // new request is treated as the original one would have been.
                PacketDistributor.sendToServer(new MapRequestPayload(0), EMPTY);
                return;
            }
            ClientMarks.useMap(payload.mapId(), payload.marks());
            // A discovery reply also feeds the minimap.
            if (payload.discovery()) {
                Minimap.accept(payload, c);
            }
            // Owed refresh replies are checked before the warm-up flag, and each such reply
            // consumes one count.
            if (refreshing > 0) {
                refreshing--; // reply to a refresh; no screen wanted
                return;
            }
            if (warmOnly) {
                warmOnly = false; // reply to the warm-up; no screen wanted
                return;
            }
            // Any other reply opens the atlas, replacing the current screen.
            Minecraft.getInstance().setScreen(new AtlasScreen(payload, c));
        });
    }

    public static void handleMarks(MapMarksPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            ClientMarks.setMarks(payload.marks());
            // An open atlas is updated in place rather than reopened.
            if (Minecraft.getInstance().screen instanceof AtlasScreen atlas) {
                atlas.setMarks(payload.marks());
            }
        });
    }

    public static void handleMarkerStyles(MapMarkerStylesPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            ClientMarks.setStyles(payload);
            if (Minecraft.getInstance().screen instanceof AtlasScreen atlas) {
                atlas.setStyles(payload);
            }
        });
    }

    /**
     * Only names whose image decoded are put in the map; none map to null.
     */
    private static Map<String, BufferedImage> glyphImages() {
        Map<String, BufferedImage> out = new HashMap<>();
        for (String name : GLYPHS) {
            BufferedImage img = image("textures/map/glyph/" + name + ".png");
            if (img != null) {
                out.put(name, img);
            }
        }
        return out;
    }

    /** One of the mod's images, decoded, or {@code null} if it is missing or unreadable. */
    @Nullable
    static BufferedImage image(String path) {
        // Any failure, a decode error included, yields null. ImageIO.read also returns null when
        // no reader fits the data.
        try {
            Resource r = Minecraft.getInstance()
                    .getResourceManager()
                    .getResource(ModRegistries.id(path))
                    .orElse(null);
            if (r == null) {
                return null;
            }
            try (InputStream in = r.open()) {
                return ImageIO.read(in);
            }
        } catch (Exception e) {
            return null;
        }
    }
}
