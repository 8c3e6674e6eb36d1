package fun.zalvelio.continents.mc.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import fun.zalvelio.continents.core.map.AtlasPainter;
import fun.zalvelio.continents.core.map.Burn;
import fun.zalvelio.continents.core.map.MapGrid;
import fun.zalvelio.continents.core.map.ParchmentMap;
import fun.zalvelio.continents.mc.ClientConfig;
import fun.zalvelio.continents.mc.MapMarksPayload;
import fun.zalvelio.continents.mc.MapPayload;
import fun.zalvelio.continents.mc.ModRegistries;
import fun.zalvelio.continents.mc.TeamPayload;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;

/** Mini-map: the land around the player in a corner of the screen, drawn by the same
 *  {@link AtlasPainter} as the full map, from the same cache, under the fog of unexplored cells. */
public final class Minimap {

  private static final Logger LOGGER = LogUtils.getLogger();

  public static final KeyMapping TOGGLE = new KeyMapping(
      "key.zalvelio_continents.minimap", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_Y,
      "key.categories.zalvelio_continents");

  /** Zooms the mini-map. */
  public static final KeyMapping ZOOM_IN = new KeyMapping(
      "key.zalvelio_continents.minimap_zoom_in", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_EQUAL,
      "key.categories.zalvelio_continents");
  public static final KeyMapping ZOOM_OUT = new KeyMapping(
      "key.zalvelio_continents.minimap_zoom_out", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_MINUS,
      "key.categories.zalvelio_continents");

  /** Distance from the screen edge, in GUI pixels. */
  private static final int MARGIN = 4;
  /** Height of the coordinates line under the frame. */
  private static final int LINE = 10;

  /** Fill of the player's arrow, ARGB. */
  private static final int ARROW = 0xFFC8C8C8;
  /** Least time between fog rebuilds, unless a rebuild is wanted soon. */
  private static final long REFOG_MS = 15_000L;
  /** How long a note (zoom) replaces the coordinates readout. */
  private static final long NOTE_MS = 1_500L;
  /** Ticks between map refreshes while mates are shown (~1 min). */
  private static final int REFRESH_TICKS = 1_200;
  /** Scale of the mark pins on the mini-map. */
  private static final double PIN = 0.45;

  @Nullable private static AtlasUi ui;
  /** The map from the server, as held by {@link ClientMap}. */
  @Nullable private static ClientMap.Cache cache;
  /** Frame bands, outermost first. */
  private static final int[] RIM = {0xFF050505, 0xFF9A9A96, 0xFF5E5E5A, 0xFF181818};
  /** Borders of the painted region (minX, minZ, maxX, maxZ). */
  private static int[] border = new int[4];
  /** Which cells are explored. */
  @Nullable private static boolean[] explored;
  /** The server sent no fog: everything is shown. */
  private static boolean noFog;
  /** Decoding of the explored cells, off-thread. */
  private static @Nullable CompletableFuture<boolean[]> decoding;
  /** Chunks loaded on this client: applied again when new explored cells arrive. */
  private static final LongOpenHashSet SEEN = new LongOpenHashSet();
  /** The fog has grown since the last rebuild. */
  private static boolean dirty;
  /** The next rebuild should not wait for {@link #REFOG_MS}. */
  private static boolean soon;
  /** When the fog was last rebuilt (Util.getMillis()). */
  private static long lastFog;
  /** The painter is kept between rebuilds; created off-thread. */
  private static @Nullable AtlasPainter painter;
  /** A state built off-thread: the painter and the fog (null when there is none). */
  private record Built(AtlasPainter painter, @Nullable ParchmentMap.Fog fog) {}
  private static @Nullable CompletableFuture<Built> building;
  /** Tiles shown now. */
  private static @Nullable AtlasTiles tiles;
  /** Tiles waiting to be ready before they replace {@link #tiles}. */
  private static @Nullable AtlasTiles next;
  /** The EFFECTS layer was pushed down below the mini-map. */
  private static boolean effectsMoved;
  private static int refreshTicks;
  /** Momentary mini-map note (zoom); coordinates otherwise. */
  private static @Nullable String note;
  private static long noteAt;

  private Minimap() {
  }

  /** Subscribes: keys and the layer on the mod bus, the rest on the game bus. */
  public static void init(IEventBus modBus) {
    // Keys must be registered on the mod bus before they can be bound; all three share one
    // category.
    modBus.addListener((RegisterKeyMappingsEvent e) -> {
      e.register(TOGGLE);
      e.register(ZOOM_IN);
      e.register(ZOOM_OUT);
    });
    // Below the chat layer, so chat is drawn over the mini-map.
    modBus.addListener((RegisterGuiLayersEvent e) -> e.registerBelow(
        VanillaGuiLayers.CHAT, ModRegistries.id("minimap"), Minimap::render));
    NeoForge.EVENT_BUS.addListener(Minimap::onClientTick);
    NeoForge.EVENT_BUS.addListener(Minimap::onChunkLoad);
    // LOWEST, so this runs after the other listeners of the EFFECTS Pre event.
    NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, Minimap::onLayerPre);
    NeoForge.EVENT_BUS.addListener(Minimap::onLayerPost);
  }

  /* --- Download ---------------------------------------------------------------------- */

  /** Applies the map sent by the server: the border, and the explored cells decoded off-thread. */
  static void accept(MapPayload p, ClientMap.Cache c) {
    // Compared by identity: the same cache keeps its tiles and painter, and only the border and
    // explored cells are refreshed.
    if (cache != c) {
      /* A new map: the old one's state means nothing here. */
      reset();
      cache = c;
    }
    border = AtlasScreen.bounds(p, c);
    byte[] bits = p.explored();
    noFog = bits == null;
    /* The worker gets its own copy of the border. */
    int[] b = border.clone();
    // Replaces any unfinished decoding; update only takes in the one stored here.
    decoding = CompletableFuture.supplyAsync(() -> decode(bits, c, b), Util.backgroundExecutor());
  }

  /** Decodes the explored cells, off-thread; cells whose centre is outside the border stay
   *  unexplored. (bits null = there is no fog: everything is explored.) */
  private static boolean[] decode(@Nullable byte[] bits, ClientMap.Cache c, int[] b) {
    int n = c.cells();
    boolean[] raw = new boolean[n * n];
    if (bits == null) {
      Arrays.fill(raw, true);
    } else {
      // Bits are rounded up to whole 64-bit words, in bytes: n = 10 gives 100 cells, 2 words, 16
      // bytes. Cell i is bit i & 7 of byte i >> 3, low bit first.
      byte[] z = MapGrid.inflate(bits, ((n * n + 63) / 64) * 8);
      for (int i = 0; i < raw.length; i++) {
        raw[i] = ((z[i >> 3] >> (i & 7)) & 1) != 0;
      }
    }
    for (int r = 0; r < n; r++) {
      // Cells are 16 blocks wide: with minZ = -64, row 2 has its centre at -64 + 2.5 * 16 = -24.
      double cz = c.minZ() + (r + 0.5) * 16;
      for (int q = 0; q < n; q++) {
        double cx = c.minX() + (q + 0.5) * 16;
        if (cx < b[0] || cz < b[1] || cx > b[2] || cz > b[3]) {
          raw[r * n + q] = false;
        }
      }
    }
    return raw;
  }

  /** Marks the chunk's cell explored; true if it was not before. Chunks off the map or
   *  outside the border are ignored. */
  private static boolean see(long pos) {
    ClientMap.Cache c = cache;
    boolean[] grid = explored;
    if (c == null || grid == null) {
      return false;
    }
    // floorDiv, not division, so negative origins land on the right chunk: minX = -40 gives chunk
    // -3, where -40 / 16 would give -2.
    int q = ChunkPos.getX(pos) - Math.floorDiv(c.minX(), 16);
    int r = ChunkPos.getZ(pos) - Math.floorDiv(c.minZ(), 16);
    int n = c.cells();
    if (q < 0 || r < 0 || q >= n || r >= n) {
      return false;
    }
    /* Checked by the cell's centre. */
    double cx = c.minX() + (q + 0.5) * 16;
    double cz = c.minZ() + (r + 0.5) * 16;
    // Reads the live border, which accept may have replaced since the decoding started.
    if (cx < border[0] || cz < border[1] || cx > border[2] || cz > border[3]) {
      return false;
    }
    int i = r * n + q;
    if (grid[i]) {
      return false;
    }
    grid[i] = true;
    return true;
  }

  /** An overworld chunk has loaded on the client: its cell counts as explored. */
  private static void onChunkLoad(ChunkEvent.Load event) {
    if (!(event.getLevel() instanceof ClientLevel level) || level.dimension() != Level.OVERWORLD) {
      return;
    }
    long pos = event.getChunk().getPos().toLong();
    // SEEN.add comes first, so the chunk is recorded even with no fog or before the explored cells
    // arrive; update replays SEEN then.
    if (SEEN.add(pos) && !noFog && see(pos)) {
      dirty = true;
    }
  }

  /** Forgets the map and the seen chunks. */
  static void clear() {
    reset();
    cache = null;
    SEEN.clear();
  }

  /** Drops the built state; tiles give their textures back. */
  private static void reset() {
    // Tiles hold textures, so they are closed, not just dropped.
    if (tiles != null) {
      tiles.close();
      tiles = null;
    }
    if (next != null) {
      next.close();
      next = null;
    }
    explored = null;
    decoding = null;
    building = null;
    painter = null;
    dirty = false;
    soon = false;
    lastFog = 0;
  }

  /* --- Parchment and fog ------------------------------------------------------------ */

  /** Takes in decoded cells and builds the fog off-thread while the mini-map is visible:
   *  at once after new cells arrive, otherwise at most every {@link #REFOG_MS}. */
  private static void update(boolean visible) {
    ClientMap.Cache c = cache;
    if (c == null) {
      return;
    }
    /* A finished decoding: take it and apply the chunks already seen. */
    if (decoding != null && decoding.isDone()) {
      try {
        boolean[] before = explored;
        // If decoding threw, join throws before the assignment and the earlier explored cells
        // stay.
        explored = decoding.join();
        // Chunks loaded before the decoding finished were not in the grid yet; they are applied
        // again here.
        for (LongIterator it = SEEN.iterator(); it.hasNext(); ) {
          see(it.nextLong());
        }
        /* Rebuild only if the fog really changed. */
        if (before == null || !Arrays.equals(before, explored)) {
          dirty = true;
          soon = true;
        }
      } catch (RuntimeException e) {
        LOGGER.warn("Minimap: could not read the explored chunks", e);
      }
      decoding = null;
    }
    long now = Util.getMillis();
    boolean[] grid = explored;
    // One build at a time, and none while a built state waits in next.
    if (visible && grid != null && dirty && building == null && next == null
        && (soon || now - lastFog >= REFOG_MS)) {
      // A snapshot for the worker, since see keeps writing explored on the client thread.
      boolean[] z = grid.clone();
      boolean all = noFog;
      // Cleared before the build starts: chunks seen while it runs set dirty again and get the
      // next rebuild.
      dirty = false;
      soon = false;
      lastFog = now;
      // Runs once the drawn map is available; the painter from an earlier build is reused, and a
      // new one is made only when there is none.
      building = c.drawn().thenApplyAsync(d -> {
        AtlasPainter p = painter;
        if (p == null) {
          p = new AtlasPainter(d.paper());
        }
        return new Built(p, all ? null : d.paper().fog(z));
      }, Util.backgroundExecutor());
    }
    /* A built state: shown at once if nothing is, otherwise kept in next until it is ready. */
    if (building != null && building.isDone()) {
      try {
        Built b = building.join();
        painter = b.painter;
        AtlasTiles t = new AtlasTiles(b.painter, b.fog, c.side(), AtlasTiles.SMALL);
        // The first state is shown at once; later ones wait in next so the old tiles stay on
        // screen until the new ones are ready.
        if (tiles == null) {
          tiles = t;
        } else {
          next = t;
        }
      } catch (RuntimeException e) {
        LOGGER.warn("Minimap: could not draw the fog", e);
      }
      building = null;
    }
  }

  /* --- Rendering -------------------------------------------------------------------- */

  private static void onClientTick(ClientTickEvent.Post event) {
    Minecraft mc = Minecraft.getInstance();
    // Drains every press of this tick; without a player the presses are dropped without toggling.
    while (TOGGLE.consumeClick()) {
      if (mc.player == null) {
        continue;
      }
      boolean on = !ClientConfig.MINIMAP_ENABLED.get();
      // Saved at once, so the choice survives a restart.
      ClientConfig.MINIMAP_ENABLED.set(on);
      ClientConfig.SPEC.save();
      mc.player.displayClientMessage(
          Component.literal(on ? "Мини-карта включена" : "Мини-карта скрыта"), true);
      if (on && cache == null) {
        ClientMap.warmNow(); // fetch the map now
      }
    }
    while (ZOOM_IN.consumeClick()) {
      // The scale is blocks per GUI pixel, so halving it zooms in.
      zoom(0.5);
    }
    while (ZOOM_OUT.consumeClick()) {
      zoom(2.0);
    }
    /* Refresh the map now and then while mates are shown, so their positions move. */
    if (shown() && !ClientTeam.team().mates().isEmpty() && ++refreshTicks >= REFRESH_TICKS) {
      refreshTicks = 0;
      ClientMap.refresh();
    }
  }

  /** One zoom step: scales {@code MINIMAP_SCALE} within limits and notes the new view width. */
  private static void zoom(double k) {
    if (!ClientConfig.MINIMAP_ENABLED.get() || Minecraft.getInstance().player == null) {
      return;
    }
    // Doubling from 16 stays 16, halving from 0.5 stays 0.5.
    double scale = Math.clamp(ClientConfig.MINIMAP_SCALE.get() * k, 0.5, 16.0);
    ClientConfig.MINIMAP_SCALE.set(scale);
    ClientConfig.SPEC.save();
    // The view width in blocks is the frame side times the scale: 128 * 2 gives 256.
    note = "Обзор " + Math.round(ClientConfig.MINIMAP_SIZE.get() * scale) + " бл.";
    noteAt = Util.getMillis();
  }

  /** Whether the mini-map is drawn now: enabled, GUI not hidden, no debug screen, in the
   *  overworld, with a map, and not under the full map. */
  static boolean shown() {
    Minecraft mc = Minecraft.getInstance();
    return ClientConfig.MINIMAP_ENABLED.get()
        && mc.player != null
        && mc.level != null
        && !mc.options.hideGui
        && !mc.getDebugOverlay().showDebugScreen()
        && mc.level.dimension() == Level.OVERWORLD
        && cache != null
        && !(mc.screen instanceof AtlasScreen);
  }

  /** Position (upper left corner) and side of the frame, in GUI pixels. */
  private static int[] layout(int guiW, int guiH) {
    int sz = ClientConfig.MINIMAP_SIZE.get();
    int below = ClientConfig.MINIMAP_COORDINATES.get() ? LINE : 0;
    // Returns {x, y, side}; the bottom corners rise by LINE when coordinates are shown, so the
    // line stays on screen.
    return switch (ClientConfig.MINIMAP_CORNER.get()) {
      case TOP_LEFT -> new int[] {MARGIN, MARGIN, sz};
      case TOP_RIGHT -> new int[] {guiW - MARGIN - sz, MARGIN, sz};
      case BOTTOM_LEFT -> new int[] {MARGIN, guiH - MARGIN - sz - below, sz};
      case BOTTOM_RIGHT -> new int[] {guiW - MARGIN - sz, guiH - MARGIN - sz - below, sz};
    };
  }

  /** Background under the tiles, by style. */
  private static int groundColour(AtlasPainter.Style s) {
    return switch (s) {
      case RELIEF -> 0xFF1A2129;
      // Built from the first three entries of Burn.TABLE as red, green and blue.
      case PARCHMENT -> 0xFF000000 | (Burn.TABLE[0] << 16) | (Burn.TABLE[1] << 8) | Burn.TABLE[2];
      case ENGRAVING -> 0xFFE7E0CD;
      case ATLAS -> 0xFFE2E0D9;
    };
  }

  private static void render(GuiGraphics g, DeltaTracker delta) {
    boolean visible = shown();
    /* Always, so pending work is taken in even while hidden. */
    update(visible);
    Minecraft mc = Minecraft.getInstance();
    LocalPlayer player = mc.player;
    ClientMap.Cache c = cache;
    if (!visible || player == null || c == null) {
      return;
    }
    // Made lazily, on the first frame that shows the mini-map.
    if (ui == null) {
      ui = new AtlasUi();
    }
    AtlasUi hud = ui;
    Window win = mc.getWindow();
    hud.beginHud(g, win.getWidth(), win.getHeight(), win.getGuiScale());
    int[] at = layout(win.getGuiScaledWidth(), win.getGuiScaledHeight());
    int x0 = at[0];
    int y0 = at[1];
    int s = at[2];

    AtlasPainter.Style style = ClientConfig.ATLAS_STYLE.get();
    AtlasPainter.Look look = new AtlasPainter.Look(
        ClientConfig.ATLAS_BRIGHTNESS.get(), ClientConfig.ATLAS_CONTRAST.get(),
        ClientConfig.ATLAS_RELIEF.get(), ClientConfig.ATLAS_BLOCKY.get());
    // The rim's rectangles cover the inside too, so the ground is filled after them.
    double rim = rim(hud, x0, y0, s);
    hud.fill(x0, y0, x0 + s, y0 + s, groundColour(style));

    /* The mini-map centre is the player, interpolated within the tick. */
    float partial = delta.getGameTimeDeltaPartialTick(false);
    Vec3 pos = player.getPosition(partial);
    double zoom = 1.0 / ClientConfig.MINIMAP_SCALE.get(); // GUI pixels per block
    double cx = x0 + s / 2.0;
    double cy = y0 + s / 2.0;
    /* Snap the map origin to a physical pixel; the player arrow stays exact. */
    double ox = snap(cx + (c.minX() - pos.x) * zoom, hud.px);
    double oy = snap(cy + (c.minZ() - pos.z) * zoom, hud.px);
    // A world coordinate w maps to vx + w * zoom.
    double vx = ox - c.minX() * zoom; // view origin: world coordinates to GUI pixels
    double vy = oy - c.minZ() * zoom;

    // Tiles, mates, marks and the arrow are all cut to the frame.
    hud.clip(x0, y0, s, s);
    if (tiles != null) {
      tiles.draw(hud, style, look, ox, oy, zoom, x0, y0, x0 + s, y0 + s);
    }
    /* A new state is prepared alongside, hidden, and swapped in once ready. */
    if (next != null) {
      next.prefetch(hud, style, look, ox, oy, zoom, x0, y0, x0 + s, y0 + s);
      // The swap waits until the new tiles are settled and ready for the current style and look;
      // the old ones are closed to free their textures.
      if (next.settled() && next.ready(style, look)) {
        if (tiles != null) {
          tiles.close();
        }
        tiles = next;
        next = null;
      }
    }
    drawMates(hud, vx, vy, zoom, x0, y0, s);
    drawMarks(hud, vx, vy, zoom, x0, y0, s);
    /* The player's arrow last: on top of everything. */
    drawArrow(hud, cx, cy, Math.toRadians(player.getViewYRot(partial)));
    hud.unclip();

    /* Coordinates (or the note) as a line under the frame. */
    if (ClientConfig.MINIMAP_COORDINATES.get()) {
      String line;
      if (note != null && Util.getMillis() - noteAt < NOTE_MS) {
        line = note;
      } else {
        // An expired note is dropped so the coordinates come back.
        note = null;
        BlockPos here = player.blockPosition();
        line = here.getX() + ", " + here.getY() + ", " + here.getZ();
      }
      /* Above 2 physical pixels per GUI pixel the text is shrunk by one physical pixel per GUI pixel. */
      float k = hud.px <= 2 ? 1f : (float) (hud.px - 1) / hud.px;
      // With px = 3, k = 2/3; with px = 4, k = 0.75. The width is scaled to match.
      double tw = hud.font.width(line) * k;
      // Kept 2 GUI pixels from both screen edges.
      double tx = Math.clamp(cx - tw / 2, 2, hud.width - tw - 2);
      // 2 GUI pixels below the outer edge of the rim.
      double ty = y0 + s + rim + 2;
      hud.flush();
      hud.g.pose().pushPose();
      hud.g.pose().translate((float) tx, (float) ty, 0);
      hud.g.pose().scale(k, k, 1f);
      hud.g.drawString(hud.font, line, 0, 0, 0xFFFFFFFF, true);
      hud.g.pose().popPose();
    }
    hud.end();
  }

  /** Draws the frame bands around the map, each about a third of a GUI pixel wide; returns
   *  their total width outward (GUI pixels). */
  private static double rim(AtlasUi hud, int x0, int y0, int s) {
    // Integer division: px = 2 gives bands of 0.5 and a total of 2 GUI pixels; px = 4 gives 0.25
    // and 1; px = 1 gives 1 and 4.
    double band = Math.max(1, (hud.px + 1) / 3) / (double) hud.px;
    double w = band * RIM.length;
    for (int i = 0; i < RIM.length; i++) {
      double d = w - i * band; // each band is drawn inside the one before
      // Each smaller rectangle paints over the last, leaving a ring one band wide.
      hud.fill(x0 - d, y0 - d, x0 + s + d, y0 + s + d, RIM[i]);
    }
    return w;
  }

  /** Snaps a coordinate to the nearest physical pixel. */
  private static double snap(double v, int px) {
    // px = 3, v = 10.4: round(31.2) = 31, giving 10.333.
    return Math.round(v * px) / (double) px;
  }

  /** Marks in the mini-map: those off the frame are pinned to its edge when in the world,
   *  otherwise skipped once well past it. */
  private static void drawMarks(AtlasUi hud, double vx, double vy, double zoom, int x0, int y0, int s) {
    long[] marks = ClientMarks.marks();
    if (marks.length == 0) {
      return;
    }
    AtlasMarkers pins = ClientMarks.pins();
    double head = 21 * PIN; // pin height above its point
    double cx = x0 + s / 2.0;
    double cy = y0 + s / 2.0;
    for (long m : marks) {
      // The 0.5 puts the pin on the block's centre.
      double x = vx + (MapMarksPayload.x(m) + 0.5) * zoom;
      double y = vy + (MapMarksPayload.z(m) + 0.5) * zoom;
      // The pin stands above its point, so the top needs head (9.45) of room while the bottom
      // needs only 1.
      boolean fits = x >= x0 + 4 && x <= x0 + s - 4 && y >= y0 + head && y <= y0 + s - 1;
      if (!fits && ClientMarks.inWorld(m)) {
        /* Pull the mark along the ray from the centre to the edge. */
        double dx = x - cx;
        double dy = y - cy;
        // The fraction of the way to the edge the ray crosses on each axis; a zero offset never
        // limits that axis.
        double kx = dx > 0 ? (x0 + s - 4 - cx) / dx : dx < 0 ? (x0 + 4 - cx) / dx : Double.MAX_VALUE;
        double ky = dy > 0 ? (y0 + s - 1 - cy) / dy : dy < 0 ? (y0 + head - cy) / dy : Double.MAX_VALUE;
        // The nearer edge wins; capped at 1, so a mark is only pulled in, never pushed out.
        double k = Math.min(1.0, Math.min(kx, ky));
        x = cx + dx * k;
        y = cy + dy * k;
      } else if (!fits && (x < x0 - 6 || x > x0 + s + 6 || y < y0 - 2 || y > y0 + s + head)) {
        continue;
      }
      AtlasScreen.Appearance a = ClientMarks.look(m);
      pins.draw(hud, x, y, a.icon(), a.color(), false, PIN);
    }
  }

  /** Mates in the overworld: their face in a coloured square, kept inside the frame. */
  private static void drawMates(AtlasUi hud, double vx, double vy, double zoom, int x0, int y0, int s) {
    TeamPayload team = ClientTeam.team();
    if (team.mates().isEmpty()) {
      return;
    }
    int edge = ClientTeam.colour(AtlasUi.color("accent"));
    for (TeamPayload.Mate m : team.mates()) {
      if (m.where() != TeamPayload.OVERWORLD) {
        continue;
      }
      double x = vx + (m.x() + 0.5) * zoom;
      double y = vy + (m.z() + 0.5) * zoom;
      // 4 GUI pixels from the edge keeps the whole 8 by 8 square inside the frame.
      x = Math.clamp(x, x0 + 4, x0 + s - 4);
      y = Math.clamp(y, y0 + 4, y0 + s - 4);
      hud.fill(x - 4.0, y - 4.0, x + 4.0, y + 4.0, 0xFF0B0E11);
      hud.fill(x - 3.5, y - 3.5, x + 3.5, y + 3.5, edge);
      hud.flush();
      hud.g.pose().pushPose();
      // The 6 by 6 face is centred in the square.
      hud.g.pose().translate((float) (x - 3.0), (float) (y - 3.0), 0.0F);
      RenderSystem.enableBlend();
      PlayerFaceRenderer.draw(hud.g, ClientTeam.skin(m.id()), 0, 0, 6);
      hud.g.pose().popPose();
    }
  }

  /** The player's arrow: a dark outline under the light fill. */
  private static void drawArrow(AtlasUi hud, double x, double y, double angle) {
    /* Forward direction f and its perpendicular g; at yaw 0 (south) the arrow points down. */
    double fx = -Math.sin(angle);
    double fy = Math.cos(angle);
    double gx = -fy;
    double gy = fx;
    // The outline is drawn 1.4 times larger first, so the fill leaves a dark edge around it.
    arrow(hud, x, y, fx, fy, gx, gy, 1.4, 0xFF141414);
    arrow(hud, x, y, fx, fy, gx, gy, 1.0, ARROW);
  }

  /** Arrow with a notched back along f/g from the centre, scaled by k. */
  private static void arrow(AtlasUi hud, double x, double y, double fx, double fy, double gx, double gy,
                            double k, int colour) {
    double tip = 4.0 * k; // centre to the tip
    double back = 2.5 * k; // centre to the back corners
    double side = 2.9 * k; // half-width of the back
    double notch = 0.9 * k; // centre to the notch
    // Corners in order: tip, one back corner, the notch, the other back corner.
    hud.quad((float) (x + fx * tip), (float) (y + fy * tip),
        (float) (x - fx * back + gx * side), (float) (y - fy * back + gy * side),
        (float) (x - fx * notch), (float) (y - fy * notch),
        (float) (x - fx * back - gx * side), (float) (y - fy * back - gy * side),
        colour);
  }

  /** Moves the EFFECTS layer below the mini-map when it sits in the top right corner;
   *  {@link #onLayerPost} undoes it. */
  private static void onLayerPre(RenderGuiLayerEvent.Pre event) {
    if (!event.getName().equals(VanillaGuiLayers.EFFECTS)) {
      return;
    }
    if (ClientConfig.MINIMAP_CORNER.get() != ClientConfig.Corner.TOP_RIGHT || !shown()) {
      return;
    }
    // The frame side, the margin and the coordinates line, so effects start below the mini-map.
    int down = ClientConfig.MINIMAP_SIZE.get() + MARGIN
        + (ClientConfig.MINIMAP_COORDINATES.get() ? LINE : 0);
    event.getGuiGraphics().pose().pushPose();
    event.getGuiGraphics().pose().translate(0.0F, down, 0.0F);
    // Marks the push, so onLayerPost pops only what was pushed.
    effectsMoved = true;
  }

  private static void onLayerPost(RenderGuiLayerEvent.Post event) {
    if (effectsMoved && event.getName().equals(VanillaGuiLayers.EFFECTS)) {
      event.getGuiGraphics().pose().popPose();
      effectsMoved = false;
    }
  }

  /* --- Diagnostics -------------------------------------------------------------------- */

  /** The state on one line, for debugging. */
  static String state() {
    return String.format(Locale.ROOT,
        "cache %s, explored %s, seen %d, dirty %s, building %s, tiles %s, next %s",
        cache != null,
        explored != null,
        SEEN.size(),
        dirty,
        building != null,
        tiles == null ? "none" : tiles.state(),
        next == null ? "none" : next.state());
  }

  /** Whether the tiles are shown and settled with nothing pending. */
  static boolean ready() {
    return tiles != null && next == null && building == null && decoding == null
        && tiles.settled();
  }
}
