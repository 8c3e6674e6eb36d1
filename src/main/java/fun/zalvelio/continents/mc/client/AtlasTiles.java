package fun.zalvelio.continents.mc.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import fun.zalvelio.continents.core.map.AtlasPainter;
import fun.zalvelio.continents.core.map.ParchmentMap;
import fun.zalvelio.continents.mc.ModRegistries;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

/**
 * The atlas drawn as levels of detail: 256-texel tiles of the ground painted by an
 * {@link AtlasPainter} at the block scale the zoom asks for.
 *
 * <p>Tiles are painted on background threads and uploaded on the client thread, a few per frame.
 * The coarsest level is always requested, so a view shows something while the finer tiles come in.
 */
final class AtlasTiles implements AutoCloseable {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** The tile's size in texels; each tile is painted with a one-texel border so no seam shows. */
    static final int TILE = 256;
    /** Blocks a texel stands for on each level, coarsest first. */
    static final double[] LEVELS = {64, 32, 16, 8, 4, 2, 1, 0.5, 0.25};
    /** How many tiles a view keeps by default. */
    private static final int MAX_TILES = 160;
    static final int SMALL = 40;
    /** How many finished tiles are uploaded in one frame. */
    private static final int UPLOADS_PER_FRAME = 4;
    /** At most this many tiles are painted or waiting for upload at once. */
    private static final int IN_FLIGHT = 4;

    /**
     * Two low-priority daemon threads shared by all tile sets; close() does not stop them.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "Zalvelio atlas tiles");
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    });
    private static final AtomicInteger SERIAL = new AtomicInteger();

    private final AtlasPainter painter;
    private final ParchmentMap.Fog fog;
    /**
     * The map's side in blocks. Tile indices on each level stop at ceil(side / (256 * bpp)) - 1.
     */
    private final double side;
    private final int maxTiles;

    /** One tile: the style, the look of its ground, the level, and where it stands. */
    record Key(AtlasPainter.Style style, AtlasPainter.Look look, int level, int tx, int tz) {
    }

    private record Tex(ResourceLocation id) {
    }

    /** The textures themselves, in access order, so eviction takes the least recently used. */
    private final Map<Key, Tex> tiles = new LinkedHashMap<>(64, 0.75f, true);
    /** Tiles being painted or waiting for upload, so none is requested twice. */
    private final Set<Key> pending = ConcurrentHashMap.newKeySet();
    /** Painted images waiting for the client thread to turn them into textures. */
    private final ConcurrentLinkedQueue<Map.Entry<Key, NativeImage>> done = new ConcurrentLinkedQueue<>();
    /**
     * Read by pool threads, so volatile.
     */
    private volatile boolean closed;

    AtlasTiles(AtlasPainter painter, ParchmentMap.Fog fog, double side) {
        this(painter, fog, side, MAX_TILES);
    }

    /** A tile set with its own limit on kept tiles. */
    AtlasTiles(AtlasPainter painter, ParchmentMap.Fog fog, double side, int maxTiles) {
        this.painter = painter;
        this.fog = fog;
        this.side = side;
        this.maxTiles = maxTiles;
    }

    /** Level index for a texel that stands for this many blocks. */
    static int level(double bpp) {
        for (int i = 0; i < LEVELS.length; i++) {
            // Picks the coarsest level that is at least as fine as asked. The 0.1% slack keeps a
            // value like 0.9999 from dropping to the next finer level. 3 blocks per pixel gives
            // level 5 (2 blocks), and anything finer than 0.25 gives the last level.
            if (LEVELS[i] <= bpp * 1.001) {
                return i;
            }
        }
        return LEVELS.length - 1;
    }

    /** Whether the last view, of this style and look, had all of its coarsest tiles loaded. */
    boolean ready(AtlasPainter.Style style, AtlasPainter.Look look) {
        return baseIn && style == baseStyle && look.equals(baseLook);
    }

    /** Whether everything the last view asked for is in. */
    boolean settled() {
        return wantedLast.isEmpty();
    }

    /**
     * Both draw() and prefetch() overwrite these, so ready() and settled() describe whichever ran
     * last.
     */
    private List<Key> wantedLast = new ArrayList<>();
    private boolean baseIn;
    private AtlasPainter.Style baseStyle;
    private AtlasPainter.Look baseLook;

    /** Draws the tiles already loaded for the view and requests the missing ones. */
    void draw(AtlasUi ui, AtlasPainter.Style style, AtlasPainter.Look look, double ox, double oy, double zoom,
            double vx0, double vy0, double vx1, double vy1) {
        view(ui, style, look, ox, oy, zoom, vx0, vy0, vx1, vy1, true);
    }

    /** Requests the missing tiles of a view without drawing anything. */
    void prefetch(AtlasUi ui, AtlasPainter.Style style, AtlasPainter.Look look, double ox, double oy, double zoom,
            double vx0, double vy0, double vx1, double vy1) {
        view(ui, style, look, ox, oy, zoom, vx0, vy0, vx1, vy1, false);
    }

    /** The shared walk over the view, drawing the tiles already in it if asked to. */
    private void view(AtlasUi ui, AtlasPainter.Style style, AtlasPainter.Look look, double ox, double oy, double zoom,
            double vx0, double vy0, double vx1, double vy1, boolean show) {
        // Uploading first lets tiles finished since the last frame show in this one.
        upload();
        if (show) {
            ui.flush();
        }
        // zoom is UI units per block and ui.px is pixels per unit, so this is blocks per screen
        // pixel. Zoom 0.25 at px 2 gives 2, which is level 5.
        int target = level(1 / (zoom * ui.px));
        List<Key> wanted = new ArrayList<>();
        boolean base = true;
        // Levels are walked coarsest first, so finer tiles draw over coarser ones and gaps show
        // coarse land.
        for (int l = 0; l <= target; l++) {
            double span = TILE * LEVELS[l] * zoom;
            // For example, a 10000-block map at 8 blocks per texel has 2048-block tiles, with
            // indices 0 to 4.
            int last = (int) Math.ceil(side / (TILE * LEVELS[l])) - 1;
            // The tile grid is fixed to the map's origin, so a tile always covers the same land.
            int tx0 = (int) Math.floor((vx0 - ox) / span);
            int tx1 = Math.min(last, (int) Math.floor((vx1 - ox) / span));
            int ty0 = (int) Math.floor((vy0 - oy) / span);
            int ty1 = Math.min(last, (int) Math.floor((vy1 - oy) / span));
            for (int ty = Math.max(0, ty0); ty <= ty1; ty++) {
                for (int tx = Math.max(0, tx0); tx <= tx1; tx++) {
                    Key key = new Key(style, look, l, tx, ty);
                    // get() also marks the tile as recently used for evict().
                    Tex t = tiles.get(key);
                    if (t != null) {
                        if (show) {
                            blit(ui, t, ox + tx * span, oy + ty * span, span / TILE);
                        }
                    } else if (l == 0 || l == target) {
                        wanted.add(key);
                        // base turns false once a coarsest-level tile is missing. With target 0,
                        // every missing tile counts.
                        base &= l != 0;
                    }
                }
            }
        }
        wantedLast = wanted;
        baseIn = base;
        baseStyle = style;
        baseLook = look;
        double cx = (vx0 + vx1) / 2;
        double cy = (vy0 + vy1) / 2;
        // Coarsest level first, then nearest to the view's centre.
        wanted.sort(Comparator.comparingInt((Key k) -> k.level == 0 ? 0 : 1)
                .thenComparingDouble(k -> {
                    double span = TILE * LEVELS[k.level] * zoom;
                    return Math.hypot(ox + (k.tx + 0.5) * span - cx, oy + (k.tz + 0.5) * span - cy);
                }));
        for (Key key : wanted) {
            // pending also counts tiles waiting for upload, so at most four are outstanding per
            // tile set whatever the frame rate.
            if (pending.size() >= IN_FLIGHT) {
                break;
            }
            // add() returns false for a tile already requested, so none is painted twice.
            if (pending.add(key)) {
                POOL.execute(() -> render(key));
            }
        }
        // After the gets above, this view's tiles are the most recently used and are evicted last.
        evict(target);
    }

    private void blit(AtlasUi ui, Tex t, double x, double y, double k) {
        ui.g.pose().pushPose();
        ui.g.pose().translate((float) x, (float) y, 0);
        ui.g.pose().scale((float) k, (float) k, 1);
        // Texels 1 to 256 of the 258-wide image are shown, so filtering at the edges samples the
        // border painted from neighbouring land.
        ui.g.blit(t.id, 0, 0, TILE, TILE, 1, 1, TILE, TILE, TILE + 2, TILE + 2);
        ui.g.pose().popPose();
    }

    /** Paints one tile off the client thread and queues its image for upload. */
    private void render(Key key) {
        try {
            if (closed) {
                pending.remove(key);
                return;
            }
            int n = TILE + 2;
            double bpp = LEVELS[key.level];
            long t0 = System.nanoTime();
            // Starts one texel before the tile's corner: tile 3 at 2 blocks per texel starts at
            // block 1532 (766 * 2).
            int[] px = painter.tile(key.style, key.look,
                    (key.tx * TILE - 1) * bpp, (key.tz * TILE - 1) * bpp, bpp, n, n, fog);
            long ms = (System.nanoTime() - t0) / 1_000_000;
            if (ms > 400) {
                LOGGER.info("Atlas tile {} took {} ms", key, ms);
            }
            done.add(Map.entry(key, MapArt.toNative(px, n, n)));
            // close() may already have emptied the queue, so whatever is left is freed here.
            if (closed) {
                Map.Entry<Key, NativeImage> left;
                while ((left = done.poll()) != null) {
                    left.getValue().close();
                }
            }
        } catch (Throwable e) {
            LOGGER.warn("Atlas tile {} failed", key, e);
            pending.remove(key);
        }
    }

    /** Turns a few finished images into textures, on the client thread, and lets them show. */
    private void upload() {
        for (int i = 0; i < UPLOADS_PER_FRAME; i++) {
            Map.Entry<Key, NativeImage> e = done.poll();
            if (e == null) {
                return;
            }
            // Only from here does the tile stop counting towards IN_FLIGHT.
            pending.remove(e.getKey());
            // After close() no texture takes the image, so it is freed here.
            if (closed) {
                e.getValue().close();
                continue;
            }
            Key key = e.getKey();
            DynamicTexture texture = new DynamicTexture(e.getValue());
            // Blocky looks stay unfiltered, except in the parchment style.
            texture.setFilter(!key.look.blocky() || key.style == AtlasPainter.Style.PARCHMENT, false);
            ResourceLocation id = ModRegistries.id("world_map/atlas_tile_" + SERIAL.incrementAndGet());
            Minecraft.getInstance().getTextureManager().register(id, texture);
            // A re-painted tile replaces the older texture, which is released.
            Tex old = tiles.put(key, new Tex(id));
            if (old != null) {
                Minecraft.getInstance().getTextureManager().release(old.id);
            }
        }
    }

    /**
     * Releases the least recently used tiles over the limit, sparing coarsest-level tiles while the
     * set is at most eight over it.
     */
    private void evict(int target) {
        Iterator<Map.Entry<Key, Tex>> it = tiles.entrySet().iterator();
        // Walks from the least recently used. The loop ends when the iterator does, even if the
        // set is still over the limit.
        while (tiles.size() > maxTiles && it.hasNext()) {
            Map.Entry<Key, Tex> e = it.next();
            // Coarsest tiles are spared while the set is at most eight over the limit, unless the
            // view itself is at the coarsest level.
            if (e.getKey().level == 0 && e.getKey().level != target && tiles.size() <= maxTiles + 8) {
                continue;
            }
            Minecraft.getInstance().getTextureManager().release(e.getValue().id);
            it.remove();
        }
    }

    /** A short description of what the tile set is doing. */
    String state() {
        return "kept " + tiles.size() + ", drawing " + pending.size() + ", done " + done.size()
                + ", wanted " + wantedLast.size() + (wantedLast.isEmpty() ? "" : " e.g. " + wantedLast.getFirst());
    }

    @Override
    public void close() {
        // Set first so that render() and upload() stop turning work into textures from here on.
        closed = true;
        for (Tex t : tiles.values()) {
            Minecraft.getInstance().getTextureManager().release(t.id);
        }
        tiles.clear();
        Map.Entry<Key, NativeImage> e;
        while ((e = done.poll()) != null) {
            e.getValue().close();
        }
    }
}
