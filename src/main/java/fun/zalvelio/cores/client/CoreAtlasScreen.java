/*
 * Draws a full-screen client map where each configured core circles a central heart body, with a
 * side panel listing the items each core unlocks. The constructor builds the orbiting bodies from
 * ORDER and then from the remaining config keys, and resolve() scans the item registry once to
 * fill each body's namespace groups and exception list. Each render advances the camera glide and
 * recomputes body screen positions in map(), then draws the HUD, the panel and the tooltips. The
 * mouse handlers test against positions, markers, groupHits, slotRects and closeHit stored by the
 * last render, so input always reflects the previous frame. A press only records state; release
 * decides between selecting, closing and ending a pan.
 */
package fun.zalvelio.cores.client;

import fun.zalvelio.cores.CoreColor;
import fun.zalvelio.cores.CoreRegistry;
import fun.zalvelio.cores.CoresConfig;
import fun.zalvelio.cores.unlock.CoreUnlocks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.ModConfigSpec;
import org.lwjgl.glfw.GLFW;

public final class CoreAtlasScreen extends Screen {
    /**
     * Id of the central body. It is kept out of the orbiting list and find() returns it directly.
     */
    static final String HEART = "core_heart";

    /**
     * Ids listed here that exist in both the config and the registry take the innermost orbits in
     * this order. Other configured ids follow in config key order.
     */
    private static final List<String> ORDER = List.of(
            "core_large_blue", "core_large_purple", "core_large_frost",
            "core_large_desert", "core_large_green", "core_large_gray",
            "core_large_yellow", "core_large_forge", "core_large_sculk",
            "core_large_prism", "core_large_enchant");
    /**
     * Ids that never become orbiting bodies, even when they are configured.
     */
    private static final Set<String> HIDDEN = Set.of("core_large_ender");

    private static final int SKY_TOP = 0xFF0B1026, SKY_BOTTOM = 0xFF05070F, NIGHT = 0xFF0A0F22, PIT = 0xFF141B33;
    private static final int INK = 0xFFD8DCEE, DIM = 0xFF7D86A6, SLATE = 0xFF4B5372;
    private static final int GOLD = 0xFFC9A140, GOLD_LIGHT = 0xFFFFD866, GOLD_DEEP = 0xFF8A7038;
    private static final int OPEN = 0xFF8FE3A0, SHUT = 0xFFB4A8CC;
    private static final int PANEL = 0xF3090E21;
    /**
     * These three carry no alpha byte, so callers either OR in an alpha or use them where alpha is
     * ignored, such as text colour.
     */
    private static final int MINT = 0x3FD9B4, MINT_LIGHT = 0x8CFFD1, VIOLET = 0x9B6BFF;
    private static final int PORCELAIN = 0xFFEAFBF4;
    /**
     * Heart radius in world units. Callers scale it by zoom and floor it at 8 screen pixels.
     */
    private static final float NEXUS_R = 14f;

    /**
     * The orbit radius for index i is ORBIT0 + ORBIT_STEP * i. For example, i = 2 gives 54 + 42 =
     * 96 world units.
     */
    private static final float ORBIT0 = 54f, ORBIT_STEP = 21f;
    /**
     * Font resource that enchanting() applies to text shown for the locked heart.
     */
    private static final ResourceLocation ALT = ResourceLocation.withDefaultNamespace("alt");

    /**
     * Zoom bounds, enforced by clampCamera, fly, mouse scroll and the zoom debug command.
     */
    private static final float MIN_ZOOM = 0.30f, MAX_ZOOM = 3.0f;
    /**
     * SLOT is the pitch of the item grid: an 18 px slot plus a 1 px gap. HEADER is the height of a
     * group header row.
     */
    private static final int SLOT = 19, HEADER = 13;

    /**
     * Pixel rows for sprite(), drawn as the panel's close button at the same place as closeHit.
     */
    private static final String[] CROSS = {
            "#.....#", ".#...#.", "..#.#..", "...#...", "..#.#..", ".#...#.", "#.....#",
    };

    /**
     * Orbiting bodies only, indexed by orbit index. The heart is held separately in nexus.
     */
    private final List<Body> bodies = new ArrayList<>();
    private final Body nexus;
    /**
     * Body id requested on open. It is never null, and init() reads it once to preselect a body.
     */
    private final String focus;

    /**
     * selected controls whether the panel is shown. hovered is recomputed on every map() call.
     */
    private Body selected, hovered;

    /**
     * A zoom of -1 marks that init() has not run yet. A later init(), such as after a resize,
     * therefore keeps the current view and selection.
     */
    private float camX, camY, zoom = -1;
    /**
     * Targets for glide(). flying stays true until the camera snaps onto them.
     */
    private float goX, goY, goZoom;
    private boolean flying;
    /**
     * Zero means there was no previous frame, so the first frame gets dt = 0.
     */
    private long lastFrame;

    /**
     * The body under the cursor is captured at press time, so release selects what was pressed
     * rather than what lies under the release point.
     */
    private double pressX, pressY;
    private boolean pressing, dragged;
    private Body pressHit;

    /**
     * Pixel offset of the panel list. panel() clamps it each frame against contentH - viewH
     * computed in that same frame.
     */
    private float scroll;
    private int contentH, viewH;
    private final Set<String> collapsed = new HashSet<>();
    /**
     * groupHits entries are {x0, y0, x1, y1, groupIndex} and slotRects entries are {x, y}. panel()
     * rebuilds both, and render() clears them when no panel is shown, so stale rectangles cannot
     * catch clicks.
     */
    private final List<int[]> groupHits = new ArrayList<>();
    private final List<int[]> slotRects = new ArrayList<>();
    /**
     * Clickable pointer areas, rebuilt on every map() call.
     */
    private final List<Marker> markers = new ArrayList<>();
    private int[] closeHit;
    /**
     * Reset at the start of every frame and set by panel(). hoverMod holds a namespace key, "!"
     * for the exception list, or "?" for a hidden heart item.
     */
    private ItemStack hoverItem = ItemStack.EMPTY;
    private String hoverMod = "";

    /**
     * When set, these replace the real mouse position in render(). The debug commands set at most
     * one of them at a time.
     */
    private Body debugBody;
    private int debugItem = -1;

    /**
     * Per-core data. sx, sy and size are screen values that map() rewrites every frame and that
     * hit tests read between frames. count is the total number of matched items across all groups.
     */
    private static final class Body {
        final String id;
        final int mid, light;
        final ItemStack icon;
        final Component name, label;
        final List<Group> groups = new ArrayList<>();
        final List<ItemStack> except = new ArrayList<>();
        float radius, phase, speed;
        int count;
        boolean loaded;
        float sx, sy, size;

        /**
         * The colour comes from the id suffix. The barrier icon is only reachable by the heart,
         * because the constructor filters orbiting ids by registry presence.
         */
        Body(String id) {
            this.id = id;
            CoreColor colour = colour(id);
            this.mid = colour.mid;
            this.light = colour.light;
            this.icon = CoreRegistry.CORES.containsKey(id)
                    ? new ItemStack(CoreRegistry.CORES.get(id).get())
                    : new ItemStack(Items.BARRIER);
            this.name = Component.translatable("block.trcores." + id);
            // The short form, taken from the parenthesised part of the name, is what labels on the
            // map show.
            this.label = shortName(name);
        }
    }

    /**
     * key is the item namespace and title its display name. whole is true when that namespace was
     * listed as a whole-mod token in the config.
     */
    private record Group(String key, String title, boolean whole, List<ItemStack> items) {}

    /**
     * Screen rectangle of an off-screen heart pointer. A click inside it flies the camera home.
     */
    private record Marker(int x0, int y0, int x1, int y1, boolean nexus) {}

    private CoreAtlasScreen(String focus) {
        super(Component.translatable("gui.trcores.atlas.title"));
        this.focus = focus == null ? "" : focus;

        // The first pass keeps ORDER's sequence. The second appends any other configured core
        // except hidden ids and the heart, so no id is added twice.
        List<String> ids = new ArrayList<>();
        for (String id : ORDER) {
            if (CoresConfig.UNLOCKS.containsKey(id) && CoreRegistry.CORES.containsKey(id)) {
                ids.add(id);
            }
        }
        for (String id : CoresConfig.UNLOCKS.keySet()) {
            if (!ids.contains(id) && !HIDDEN.contains(id) && !HEART.equals(id) && CoreRegistry.CORES.containsKey(id)) {
                ids.add(id);
            }
        }
        // Each index gets a different starting phase. Speed is in radians per second because map()
        // uses wall time in seconds, so one revolution takes 40 + 14i seconds: 40 s for i = 0 and
        // 82 s for i = 3.
        for (int i = 0; i < ids.size(); i++) {
            Body body = new Body(ids.get(i));
            body.radius = ORBIT0 + ORBIT_STEP * i;
            body.phase = 0.7f + i * 2.39996f;
            body.speed = Mth.TWO_PI / (40f + 14f * i);
            bodies.add(body);
        }
        // The heart is created after the orbiting bodies so resolve() can cover both in one scan.
        this.nexus = new Body(HEART);
        resolve();
    }

    /**
     * Does nothing when no player exists, since unlock state is read from the player.
     */
    public static void open(String focus) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }
        minecraft.setScreen(new CoreAtlasScreen(focus));
        minecraft.getSoundManager()
                .play(SimpleSoundInstance.forUI(SoundEvents.AMETHYST_BLOCK_CHIME, 1.3f, 0.7f));
    }

    /**
     * Returns the first constant, in declaration order, whose id equals the part after "core_" or
     * ends the id after an underscore. For example, an id ending in "_x" matches the constant
     * whose id() is "x". BLUE is the fallback.
     */
    private static CoreColor colour(String id) {
        for (CoreColor colour : CoreColor.values()) {
            if (id.equals("core_" + colour.id()) || id.endsWith("_" + colour.id())) {
                return colour;
            }
        }
        return CoreColor.BLUE;
    }

    /**
     * Uses the text inside the last parentheses with its first letter capitalised. For example,
     * "Core (large blue)" becomes "Large blue". Names with no such part, or only whitespace inside
     * it, are returned unchanged.
     */
    private static Component shortName(Component name) {
        String text = name.getString();
        int open = text.lastIndexOf('(');
        int close = text.lastIndexOf(')');
        if (open >= 0 && close > open + 1) {
            String inner = text.substring(open + 1, close).trim();
            return inner.isEmpty() ? name
                    : Component.literal(Character.toUpperCase(inner.charAt(0)) + inner.substring(1));
        }
        return name;
    }

    /**
     * Display name of a loaded mod, or the namespace itself when no mod container has that id.
     */
    private static String modName(String namespace) {
        return ModList.get().getModContainerById(namespace)
                .map(container -> container.getModInfo().getDisplayName())
                .orElse(namespace);
    }

    /**
     * When the config spec is not loaded this returns early. All bodies then keep loaded = false
     * and the panel shows the no-config message.
     */
    private void resolve() {
        if (!CoresConfig.SPEC.isLoaded()) {
            return;
        }
        List<Body> all = new ArrayList<>(bodies);
        all.add(nexus);
        Map<Body, CoresConfig.Matcher> matchers = new LinkedHashMap<>();
        Map<Body, Set<String>> whole = new LinkedHashMap<>();
        Map<Body, Map<String, List<ItemStack>>> byMod = new LinkedHashMap<>();
        for (Body body : all) {
            // Bodies without a config entry are skipped and stay unloaded, with no groups.
            ModConfigSpec.ConfigValue<List<? extends String>> value = CoresConfig.UNLOCKS.get(body.id);
            if (value == null) {
                continue;
            }
            List<? extends String> list = value.get();
            body.loaded = true;
            matchers.put(body, new CoresConfig.Matcher(list));
            Set<String> mods = new HashSet<>();
            // Tokens starting with "!" or "#" never mark a whole namespace. "@foo" and a bare
            // "foo" without a colon both mark namespace foo as whole.
            for (String raw : list) {
                String token = raw.trim();
                if (token.startsWith("!") || token.startsWith("#")) {
                    continue;
                }
                if (token.startsWith("@")) {
                    mods.add(token.substring(1));
                } else if (!token.contains(":")) {
                    mods.add(token);
                }
            }
            whole.put(body, mods);
            byMod.put(body, new LinkedHashMap<>());
        }
        // Avoids walking the item registry when no body has a config entry.
        if (matchers.isEmpty()) {
            return;
        }
        // Each registry item is probed once and tested against every body's matcher. A match goes
        // into that body's namespace bucket; otherwise, if the matcher reports it as excepted, it
        // goes into the body's exception list. The same ItemStack object can appear in several
        // bodies' lists.
        for (Item item : BuiltInRegistries.ITEM) {
            if (item == Items.AIR) {
                continue;
            }
            ItemStack probe;
            // Items whose stack construction throws, and air-like empty stacks, are left out of
            // every list.
            try {
                probe = new ItemStack(item);
            } catch (RuntimeException ignored) {
                continue;
            }
            if (probe.isEmpty()) {
                continue;
            }
            String namespace = BuiltInRegistries.ITEM.getKey(item).getNamespace();
            for (Map.Entry<Body, CoresConfig.Matcher> e : matchers.entrySet()) {
                if (e.getValue().matches(probe)) {
                    byMod.get(e.getKey()).computeIfAbsent(namespace, k -> new ArrayList<>()).add(probe);
                } else if (e.getValue().excepted(probe)) {
                    e.getKey().except.add(probe);
                }
            }
        }
        // Groups are sorted case-insensitively by display title, not by namespace. count is the
        // sum of all group sizes, so excepted items are not counted.
        for (Map.Entry<Body, Map<String, List<ItemStack>>> e : byMod.entrySet()) {
            Body body = e.getKey();
            for (Map.Entry<String, List<ItemStack>> group : e.getValue().entrySet()) {
                body.groups.add(new Group(group.getKey(), modName(group.getKey()),
                        whole.get(body).contains(group.getKey()), group.getValue()));
            }
            body.groups.sort(Comparator.comparing(g -> g.title().toLowerCase(Locale.ROOT)));
            for (Group group : body.groups) {
                body.count += group.items().size();
            }
        }
    }

    /**
     * Named open but unrelated to the static open(String). It is false without a player; otherwise
     * true when the player's unlocked id set contains the body id.
     */
    private boolean open(Body body) {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.player != null && CoreUnlocks.unlocked(minecraft.player).contains(body.id);
    }

    /**
     * Only the heart can be secret, and only while it is locked.
     */
    private boolean secret(Body body) {
        return body == nexus && !open(body);
    }

    /**
     * Lowercases the text, turns every character other than a-z and space into a space, and trims.
     * For example, "Heart-2!" becomes "heart".
     */
    private static Component enchanting(String text) {
        String mundane = text.toLowerCase(Locale.ROOT).replaceAll("[^a-z ]", " ").trim();
        return Component.literal(mundane).withStyle(Style.EMPTY.withFont(ALT));
    }

    /**
     * Greedy word wrap measured on the styled text. A word wider than width still gets a line of
     * its own, and blank text yields an empty list.
     */
    private List<Component> wrapEnchanting(String text, int width) {
        List<Component> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.trim().split("\\s+")) {
            String probe = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && font.width(enchanting(probe)) > width) {
                lines.add(enchanting(line.toString()));
                line.setLength(0);
                line.append(word);
            } else {
                line.setLength(0);
                line.append(probe);
            }
        }
        if (!line.isEmpty()) {
            lines.add(enchanting(line.toString()));
        }
        return lines;
    }

    /**
     * Accepts the heart id, a full body id, or the short part after "core_large_", so "blue" finds
     * "core_large_blue". Returns null otherwise, including for an empty id.
     */
    private Body find(String id) {
        if (HEART.equals(id)) {
            return nexus;
        }
        for (Body body : bodies) {
            if (body.id.equals(id) || body.id.equals("core_large_" + id)) {
                return body;
            }
        }
        return null;
    }

    /**
     * Picks the plural form from the last digits. 1 and 21 give "one"; 2–4 and 22–24 give "few";
     * 0, 5–20 and 25–30 give "many". For example, 12 has rem10 = 2 and rem100 = 12, so it gives
     * "many".
     */
    private static Component items(int n) {
        int rem10 = n % 10;
        int rem100 = n % 100;
        String form = rem10 == 1 && rem100 != 11
                ? "one" : rem10 >= 2 && rem10 <= 4 && (rem100 < 12 || rem100 > 14) ? "few" : "many";
        return Component.translatable("gui.trcores.atlas.items." + form, n);
    }

      /**
       * The last body holds the largest radius because radii grow with the index.
       */
      private float outer() {
        return bodies.isEmpty() ? ORBIT0 : bodies.get(bodies.size() - 1).radius;
    }

    /**
     * Fits the outermost orbit plus 20 units into the screen, leaving 40 px of vertical and 24 px
     * of horizontal margin. For example, outer 96 gives reach 116; a 240-pixel-high screen gives
     * 200 / 232 ≈ 0.86, while a 427-pixel-wide screen gives about 1.74, so the fit is 0.86, then
     * clamped to 0.45–1.2.
     */
    private float fitZoom() {
        float reach = outer() + 20f;
        float fit = Math.min((height - 40) / (2f * reach), (width - 24) / (2f * reach));
        return Mth.clamp(fit, 0.45f, 1.2f);
    }

    @Override
    protected void init() {
        // Only the first call sets the zoom and preselects the focus body. Later calls just clamp.
        if (zoom < 0) {
            zoom = fitZoom();
            Body target = find(focus);
            if (target != null) {
                selected = target;
            }
        }
        clampCamera();
    }

    /**
     * Keeps the camera centre within outer + 120 world units of the origin on each axis, and zoom
     * within its bounds.
     */
    private void clampCamera() {
        float reach = outer() + 120f;
        camX = Mth.clamp(camX, -reach, reach);
        camY = Mth.clamp(camY, -reach, reach);
        zoom = Mth.clamp(zoom, MIN_ZOOM, MAX_ZOOM);
    }

    /**
     * Only sets targets. glide() moves toward them over the following frames.
     */
    private void fly(float x, float y, float targetZoom) {
        goX = x;
        goY = y;
        goZoom = Mth.clamp(targetZoom, MIN_ZOOM, MAX_ZOOM);
        flying = true;
    }

    private void home() {
        fly(0, 0, fitZoom());
    }

    /**
     * Centres on the heart and zooms to at least 1.4 without zooming out from a closer view.
     */
    private void toNexus() {
        fly(0, 0, Math.max(zoom, 1.4f));
    }

    /**
     * Approaches the target exponentially, independent of frame rate. At 60 fps, dt ≈ 0.0167 gives
     * k = 1 - e^-0.117 ≈ 0.11 per frame. Zoom is blended in log space so zooming in and out feel
     * equally fast. Once all three values are within the thresholds they snap exactly and the
     * flight ends.
     */
    private void glide(float dt) {
        if (!flying) {
            return;
        }
        float k = 1f - (float) Math.exp(-dt * 7f);
        camX += (goX - camX) * k;
        camY += (goY - camY) * k;
        zoom = (float) Math.exp(Mth.lerp(k, Math.log(zoom), Math.log(goZoom)));
        if (Math.abs(goX - camX) < 0.3f && Math.abs(goY - camY) < 0.3f && Math.abs(goZoom - zoom) < 0.002f) {
            camX = goX;
            camY = goY;
            zoom = goZoom;
            flying = false;
        }
    }

    /**
     * World-to-screen transform with the camera point at the screen centre. mouseScrolled and
     * select() use the inverse, (screen - centre) / zoom + cam.
     */
    private float sx(float x) {
        return width / 2f + (x - camX) * zoom;
    }

    private float sy(float y) {
        return height / 2f + (y - camY) * zoom;
    }

      /**
       * Below 380 px of screen width the panel spans the width minus 12. Otherwise it is 42 % of
       * the width clamped to 172–240, for example 201 at width 480.
       */
      private int panelW() {
        return width < 380 ? width - 12 : Mth.clamp((int) (width * 0.42f), 172, 240);
    }

    private int panelX() {
        return width - panelW() - 6;
    }

    /**
     * Always false when no body is selected, because no panel is shown then.
     */
    private boolean inPanel(double mouseX, double mouseY) {
        return selected != null && mouseX >= panelX() && mouseX < panelX() + panelW()
                && mouseY >= 6 && mouseY < height - 6;
    }

      /**
       * Right edge of the visible map area. While a panel is open this is the panel's left edge.
       */
      private int viewRight() {
        return selected != null ? panelX() : width;
    }

    /**
     * Ignores null and re-selection of the current body, so scroll is reset only on a real change.
     * The bell pitch falls by 0.07 per orbit index (index 4 gives 1.32), and the heart, at index
     * -1, uses 0.6.
     */
    private void select(Body body) {
        if (body == null || selected == body) {
            return;
        }
        selected = body;
        scroll = 0;
        int index = bodies.indexOf(body);
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(
                SoundEvents.NOTE_BLOCK_BELL.value(), body == nexus ? 0.6f : 1.6f - 0.07f * Math.max(0, index), 0.45f));
        // Runs after selected is set, so viewRight() already excludes the panel. A body within 24
        // px of the visible area's edge is flown to the centre of that area. Its last screen
        // position is converted back to world space and shifted by half the panel width, so sx()
        // of the target lands at right / 2.
        int right = viewRight();
        if (body.sx > right - 24 || body.sx < 24 || body.sy < 24 || body.sy > height - 24) {
            float nx = camX + (body.sx - width / 2f) / zoom;
            float ny = camY + (body.sy - height / 2f) / zoom;
            fly(nx - (right / 2f - width / 2f) / zoom, ny, zoom);
        }
    }

    private void closePanel() {
        selected = null;
        Minecraft.getInstance().getSoundManager()
                .play(SimpleSoundInstance.forUI(SoundEvents.AMETHYST_BLOCK_STEP, 1.4f, 0.4f));
    }

    /**
     * Clicks over the panel never hit a body. The nearest orbiting body within max(7, 0.62 × size)
     * wins and takes precedence over the heart even when the heart is closer. The heart then uses
     * a wider radius of max(9, 0.75 × size).
     */
    private Body hit(double mouseX, double mouseY) {
        if (inPanel(mouseX, mouseY)) {
            return null;
        }
        Body best = null;
        double distance = Double.MAX_VALUE;
        for (Body body : bodies) {
            double d = Math.hypot(mouseX - body.sx, mouseY - body.sy);
            if (d <= Math.max(7f, body.size * 0.62f) && d < distance) {
                best = body;
                distance = d;
            }
        }
        if (best != null) {
            return best;
        }
        double d = Math.hypot(mouseX - nexus.sx, mouseY - nexus.sy);
        return d <= Math.max(9f, nexus.size * 0.75f) ? nexus : null;
    }

    /**
     * Half-open rectangle test on {x0, y0, x1, y1}.
     */
    private static boolean in(int[] rect, double mouseX, double mouseY) {
        return mouseX >= rect[0] && mouseX < rect[2] && mouseY >= rect[1] && mouseY < rect[3];
    }

    /**
     * Only the left button is handled here. Clicks inside the panel are always consumed, even on
     * empty panel space. Marker clicks fly home immediately. Any other press only records state,
     * and release decides what happens.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        if (inPanel(mouseX, mouseY)) {
            if (closeHit != null && in(closeHit, mouseX, mouseY)) {
                closePanel();
                return true;
            }
            // groupHits holds the rectangles drawn in the last frame. Index 4 of each entry is the
            // group index that toggle() expects.
            for (int[] group : groupHits) {
                if (in(group, mouseX, mouseY)) {
                    toggle(group[4]);
                    return true;
                }
            }
            return true;
        }
        for (Marker marker : markers) {
            if (mouseX >= marker.x0() && mouseX < marker.x1() && mouseY >= marker.y0() && mouseY < marker.y1()) {
                home();
                Minecraft.getInstance().getSoundManager().play(
                        SimpleSoundInstance.forUI(SoundEvents.AMETHYST_BLOCK_RESONATE, 1.2f, 0.4f));
                return true;
            }
        }
        pressing = true;
        dragged = false;
        pressX = mouseX;
        pressY = mouseY;
        pressHit = hit(mouseX, mouseY);
        return true;
    }

    /**
     * A pan starts only after the cursor moves more than 3 px from the press point, so a slightly
     * shaky click still selects. Screen deltas are divided by zoom to get world units, and any
     * flight is cancelled so it does not fight the drag.
     */
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (pressing && button == 0) {
            if (!dragged && Math.hypot(mouseX - pressX, mouseY - pressY) > 3) {
                dragged = true;
            }
            if (dragged) {
                camX -= (float) deltaX / zoom;
                camY -= (float) deltaY / zoom;
                flying = false;
                clampCamera();
            }
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    /**
     * A click without a drag selects the body under the press point, or closes an open panel when
     * the press was on empty space.
     */
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (pressing && button == 0) {
            pressing = false;
            if (!dragged) {
                if (pressHit != null) {
                    select(pressHit);
                } else if (selected != null) {
                    closePanel();
                }
            }
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * Over the panel, one wheel notch scrolls 1.5 slots (28.5 px), and the next panel() call
     * clamps it. Elsewhere each notch multiplies zoom by 1.15. The world point under the cursor is
     * computed with the old zoom and kept under the cursor with the new one.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (inPanel(mouseX, mouseY)) {
            scroll -= (float) scrollY * SLOT * 1.5f;
            return true;
        }
        float old = zoom;
        float next = Mth.clamp(zoom * (float) Math.pow(1.15, scrollY), MIN_ZOOM, MAX_ZOOM);
        // At a zoom bound the event is still consumed, but the camera is left untouched.
        if (next == old) {
            return true;
        }
        float worldX = camX + (float) (mouseX - width / 2f) / old;
        float worldY = camY + (float) (mouseY - height / 2f) / old;
        zoom = next;
        camX = worldX - (float) (mouseX - width / 2f) / zoom;
        camY = worldY - (float) (mouseY - height / 2f) / zoom;
        flying = false;
        clampCamera();
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape is checked first, so with a panel open it only closes the panel. With no panel it
        // falls through to the superclass handling.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && selected != null) {
            closePanel();
            return true;
        }
        // The screen's own open key closes it again.
        if (CoreAtlasKeys.OPEN.matches(keyCode, scanCode)) {
            onClose();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_H || keyCode == GLFW.GLFW_KEY_HOME) {
            home();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_N) {
            toNexus();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * The collapse key is "<body id>/<namespace>", or "<body id>/!" when the index is past the
     * last group, which is the exception list. The set toggles membership and persists per body
     * for the life of the screen.
     */
    private void toggle(int group) {
        if (selected == null) {
            return;
        }
        String key = selected.id + "/" + (group < selected.groups.size() ? selected.groups.get(group).key() : "!");
        if (!collapsed.remove(key)) {
            collapsed.add(key);
        }
        Minecraft.getInstance().getSoundManager()
                .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.6f, 0.25f));
    }

    /**
     * Keeps the game running while the atlas is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Commands take the form "name:arg". pan expects "x,y". item and toggle take the same indices
     * that slotRects and panel groups use, and zoom and pan cancel any flight.
     */
    void debug(String what) {
        String[] part = what.split(":", 2);
        String arg = part.length > 1 ? part[1].trim() : "";
        switch (part[0]) {
            case "select" -> select(find(arg));
            case "deselect" -> selected = null;
            case "nexus" -> toNexus();
            case "home" -> home();
            case "zoom" -> {
                zoom = Mth.clamp(Float.parseFloat(arg), MIN_ZOOM, MAX_ZOOM);
                flying = false;
            }
            case "pan" -> {
                String[] xy = arg.split(",");
                camX = Float.parseFloat(xy[0].trim());
                camY = Float.parseFloat(xy[1].trim());
                flying = false;
            }
            case "scroll" -> scroll = Float.parseFloat(arg);
            case "hover" -> {
                debugBody = find(arg);
                debugItem = -1;
            }
            case "item" -> {
                debugItem = Integer.parseInt(arg);
                debugBody = null;
            }
            case "mouse" -> {
                debugBody = null;
                debugItem = -1;
            }
            case "toggle" -> toggle(Integer.parseInt(arg));
            default -> { }
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Debug targets replace the cursor position. An item target points at the centre of its 18
        // px slot, hence the +9.
        int mx = mouseX;
        int my = mouseY;
        if (debugBody != null) {
            mx = Math.round(debugBody.sx);
            my = Math.round(debugBody.sy);
        } else if (debugItem >= 0 && debugItem < slotRects.size()) {
            mx = slotRects.get(debugItem)[0] + 9;
            my = slotRects.get(debugItem)[1] + 9;
        }
        long nowMillis = Util.getMillis();
        // dt is capped at 0.1 s, so a stall or the screen regaining focus does not make the glide
        // jump.
        float dt = lastFrame == 0 ? 0 : Math.min(0.1f, (nowMillis - lastFrame) / 1000f);
        lastFrame = nowMillis;
        glide(dt);
        double time = nowMillis / 1000.0;

        // Cleared before drawing so that only the panel pass of this frame can set a hovered item.
        hoverItem = ItemStack.EMPTY;

        // map() runs before the panel and tooltips because it updates body positions and hovered,
        // which both of them read. Tooltips draw last to stay on top.
        renderBackground(graphics, mx, my, partialTick);
        map(graphics, mx, my, time);
        hud(graphics);
        if (selected != null) {
            panel(graphics, mx, my, time);
        } else {
            groupHits.clear();
            slotRects.clear();
            closeHit = null;
        }
        tooltips(graphics, mx, my);
    }

    /**
     * Star field scrolled at 0.22 of the camera movement for parallax. The view is split into 22
     * px cells, and each cell's hash decides whether it holds a star, plus its offset, size,
     * brightness, colour and twinkle rate. The same cell therefore always draws the same star as
     * the view pans.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fillGradient(0, 0, width, height, SKY_TOP, SKY_BOTTOM);
        double time = Util.getMillis() / 1000.0;
        int cell = 22;
        float ox = camX * 0.22f;
        float oy = camY * 0.22f;
        // One extra cell on each side so stars whose offset pushes them into view are not lost.
        int i0 = Mth.floor(ox / cell) - 1;
        int j0 = Mth.floor(oy / cell) - 1;
        int i1 = Mth.floor((ox + width) / cell) + 1;
        int j1 = Mth.floor((oy + height) / cell) + 1;
        graphics.drawManaged(() -> {
            for (int i = i0; i <= i1; i++) {
                for (int j = j0; j <= j1; j++) {
                    int h = hash(i * 73856093L ^ j * 19349663L);
                    // About 30 % of cells get a star.
                    if (h % 100 >= 30) {
                        continue;
                    }
                    int x = Math.round(i * cell + ((h >> 7) % cell) - ox);
                    int y = Math.round(j * cell + ((h >> 12) % cell) - oy);
                    if (x < 0 || y < 0 || x >= width || y >= height) {
                        continue;
                    }
                    int kind = (h >> 17) % 100;
                    float twinkle = 0.72f + 0.28f * Mth.sin((float) (time * (0.5 + ((h >> 3) % 7) * 0.22)) + (h % 31));
                    // Kinds below 6 (about 6 % of stars) are 2 px and fully bright. The rest get
                    // an alpha between 70 and 219 before twinkle.
                    int a = (int) ((kind < 6 ? 255 : 70 + ((h >> 20) % 150)) * twinkle);
                    int rgb = kind % 13 == 0 ? 0xFFE6C8
                            : kind % 11 == 0 ? 0xC8FFF0 : kind % 7 == 0 ? 0x8C9AD8 : 0xDCE4FF;
                    int size = kind < 6 ? 2 : 1;
                    graphics.fill(x, y, x + size, y + size, (a << 24) | rgb);
                }
            }
        });
    }

    /**
     * Positions come from wall time, not frame count, so orbit speed does not depend on frame
     * rate. Planet icons are 20 × zoom px, clamped to 16–44.
     */
    private void map(GuiGraphics graphics, int mouseX, int mouseY, double time) {
        float cx = sx(0);
        float cy = sy(0);
        float nexusX = cx;
        float nexusY = cy;
        int planet = Mth.clamp(Math.round(20f * zoom), 16, 44);
        for (Body body : bodies) {
            double angle = body.phase + time * body.speed;
            body.sx = cx + (float) (body.radius * Math.cos(angle)) * zoom;
            body.sy = cy + (float) (body.radius * Math.sin(angle)) * zoom;
            body.size = planet;
        }
        float coreR = Math.max(8f, NEXUS_R * zoom);
        nexus.sx = nexusX;
        nexus.sy = nexusY;
        nexus.size = coreR * 2f;

        // Computed only after this frame's positions are set. There is no hover while panning, so
        // no highlight or tooltip follows a drag.
        hovered = pressing && dragged ? null : hit(mouseX, mouseY);

        // Drawing order: orbits, then the heart and planet backdrops, then item icons, then
        // markers and labels raised to z 200 so they sit above the icons.
        graphics.drawManaged(() -> {
            for (Body body : bodies) {
                dotted(graphics, cx, cy, body.radius * zoom, orbitColour(body));
            }
        });
        graphics.drawManaged(() -> {
            nexusStar(graphics, nexusX, nexusY, coreR, time);
            for (Body body : bodies) {
                underPlanet(graphics, body, time);
            }
        });
        icon(graphics, nexus.icon, nexusX, nexusY, coreR * 1.9f, !open(nexus));
        for (Body body : bodies) {
            // Icons well outside the screen are skipped before any pose work.
            if (body.sx < -body.size || body.sx > width + body.size
                    || body.sy < -body.size || body.sy > height + body.size) {
                continue;
            }
            icon(graphics, body.icon, body.sx, body.sy, body.size, !open(body));
        }

        graphics.pose().pushPose();
        graphics.pose().translate(0f, 0f, 200f);
        graphics.drawManaged(() -> {
            markers(graphics, nexusX, nexusY);
            labels(graphics, time, nexusX, nexusY);
        });
        graphics.pose().popPose();
    }

    /**
     * Alpha is 255 for the selected body, 0xD8 when hovered, 0xA0 when unlocked and 0x58 when
     * locked. Only the selected body switches to its light colour.
     */
    private int orbitColour(Body body) {
        int a = selected == body ? 255 : hovered == body ? 0xD8 : open(body) ? 0xA0 : 0x58;
        return (a << 24) | (selected == body ? body.light : body.mid);
    }

    /**
     * Skipped when the orbit is tiny or its bounding box is off screen. Otherwise about one dot
     * per 3 px of circumference is drawn, with at least 12; radius 60 gives 125 dots.
     */
    private void dotted(GuiGraphics graphics, float cx, float cy, float radius, int colour) {
        if (radius < 2 || cx + radius < 0 || cx - radius > width || cy + radius < 0 || cy - radius > height) {
            return;
        }
        int dots = Math.max(12, (int) (Mth.TWO_PI * radius / 3f));
        for (int i = 0; i < dots; i++) {
            double a = i * Math.PI * 2.0 / dots;
            int x = Mth.floor(cx + radius * Math.cos(a));
            int y = Mth.floor(cy + radius * Math.sin(a));
            if (x >= 0 && y >= 0 && x < width && y < height) {
                graphics.fill(x, y, x + 1, y + 1, colour);
            }
        }
    }

    /**
     * Fills one horizontal span per pixel row, sampled at the row's centre. For radius 3, the top
     * row at y = -2.5 gives a half-width of round(√2.75) = 2.
     */
    private static void disc(GuiGraphics graphics, float cx, float cy, float radius, int colour) {
        int span = Math.max(1, Math.round(radius));
        int x0 = Math.round(cx);
        int y0 = Math.round(cy);
        for (int j = -span; j < span; j++) {
            float y = j + 0.5f;
            int half = Math.round((float) Math.sqrt(Math.max(0f, radius * radius - y * y)));
            if (half > 0) {
                graphics.fill(x0 - half, y0 + j, x0 + half, y0 + j + 1, colour);
            }
        }
    }

    /**
     * Per row, fills the outer span minus the inner span as two side pieces. Rows beyond the inner
     * radius fill fully. A band of at least the radius therefore degrades to a disc.
     */
    private static void ring(GuiGraphics graphics, float cx, float cy, float radius, float band, int colour) {
        int span = Math.max(1, Math.round(radius));
        int x0 = Math.round(cx);
        int y0 = Math.round(cy);
        float inner = Math.max(0f, radius - band);
        for (int j = -span; j < span; j++) {
            float y = j + 0.5f;
            int out = Math.round((float) Math.sqrt(Math.max(0f, radius * radius - y * y)));
            int in = Math.abs(y) < inner ? Math.round((float) Math.sqrt(inner * inner - y * y)) : 0;
            if (out <= 0) {
                continue;
            }
            if (in <= 0) {
                graphics.fill(x0 - out, y0 + j, x0 + out, y0 + j + 1, colour);
            } else if (out > in) {
                graphics.fill(x0 - out, y0 + j, x0 - in, y0 + j + 1, colour);
                graphics.fill(x0 + in, y0 + j, x0 + out, y0 + j + 1, colour);
            }
        }
    }

    /**
     * The visible body is the icon radius plus max(3, 5 × zoom), and drawing is skipped when three
     * times that is off screen. The three glow rings are drawn outermost first with a slowly
     * breathing alpha; the layered discs follow, ending with a dark centre behind the heart icon.
     */
    private void nexusStar(GuiGraphics graphics, float cx, float cy, float radius, double time) {
        float body = radius + Math.max(3f, 5f * zoom);
        if (cx + body * 3f < 0 || cx - body * 3f > width || cy + body * 3f < 0 || cy - body * 3f > height) {
            return;
        }
        float breathe = 0.78f + 0.22f * (float) Math.sin(time * 0.9 + 1.0);
        float band = Math.max(2f, 3.5f * zoom);
        int[] colours = {MINT, 0x6DA4E8, VIOLET};
        int[] alphas = {96, 52, 24};
        for (int i = 2; i >= 0; i--) {
            ring(graphics, cx, cy, body + 1 + band * (i + 1), band,
                    (int) (alphas[i] * breathe) << 24 | colours[i]);
        }
        disc(graphics, cx, cy, body + 1, 0xFF17262A);
        disc(graphics, cx, cy, body, 0xFF3FD9B4);
        disc(graphics, cx - body * 0.30f, cy - body * 0.30f, body * 0.42f, 0xFF8CFFD1);
        disc(graphics, cx, cy, radius + 1.5f, PORCELAIN);
        disc(graphics, cx, cy, radius, NIGHT);
        if (selected == nexus || hovered == nexus) {
            ring(graphics, cx, cy, body + 3, 1.6f, selected == nexus ? GOLD_LIGHT : 0xFF8CFFD1);
        }
    }

    /**
     * Outline disc, filled disc, then an offset highlight lightened by 45 %. The argument is plain
     * RGB, and alpha is added here.
     */
    private static void moon(GuiGraphics graphics, float cx, float cy, float radius, int rgb) {
        disc(graphics, cx, cy, radius + 1, 0xFF0E1426);
        disc(graphics, cx, cy, radius, 0xFF000000 | rgb);
        disc(graphics, cx - radius * 0.30f, cy - radius * 0.30f, radius * 0.45f, 0xFF000000 | lighten(rgb, 0.45f));
    }

    /**
     * Unlocked planets get a faint tinted halo. The selected planet gets a gold ring that pulses
     * by up to 1 px at about 0.64 Hz; a hovered one gets a static ring in its light colour.
     */
    private void underPlanet(GuiGraphics graphics, Body body, double time) {
        float r = body.size;
        if (body.sx < -r || body.sx > width + r || body.sy < -r || body.sy > height + r) {
            return;
        }
        if (open(body)) {
            disc(graphics, body.sx, body.sy, r * 0.66f, 0x2A000000 | body.mid);
        }
        disc(graphics, body.sx, body.sy, r * 0.46f, NIGHT);
        if (selected == body) {
            float pulse = 0.5f + 0.5f * (float) Math.sin(time * 4.0);
            ring(graphics, body.sx, body.sy, r * 0.72f + 2 + pulse, 1.6f, GOLD_LIGHT);
            ring(graphics, body.sx, body.sy, r * 0.72f + 5 + pulse, 1.2f, 0x50FFD866);
        } else if (hovered == body) {
            ring(graphics, body.sx, body.sy, r * 0.72f + 1, 1.6f, 0xFF000000 | body.light);
        }
    }

    /**
     * Scales the 16 px item model to size, centred on (cx, cy). The tint is shared renderer state,
     * so pending draws are flushed before and after tinting, which limits the tint to this item.
     */
    private void icon(GuiGraphics graphics, ItemStack stack, float cx, float cy, float size, boolean dim) {
        if (cx < -size || cx > width + size || cy < -size || cy > height + size) {
            return;
        }
        float scale = size / 16f;
        if (dim) {
            graphics.flush();
            graphics.setColor(0.50f, 0.53f, 0.66f, 1f);
        }
        graphics.pose().pushPose();
        graphics.pose().translate(Math.round(cx - size / 2f), Math.round(cy - size / 2f), 0);
        graphics.pose().scale(scale, scale, 1f);
        graphics.renderItem(stack, 0, 0);
        graphics.pose().popPose();
        if (dim) {
            graphics.flush();
            graphics.setColor(1f, 1f, 1f, 1f);
        }
    }

    /**
     * Greedy label placement. The marker rectangles, the heart area and, only when hud() draws
     * them under the same width test, the title and hint areas are reserved first. Labels then go
     * in priority order: selected, hovered, unlocked, locked. A label that overlaps an earlier one
     * is skipped unless it is forced.
     */
    private void labels(GuiGraphics graphics, double time, float nexusX, float nexusY) {
        List<int[]> taken = new ArrayList<>();
        for (Marker marker : markers) {
            taken.add(new int[]{marker.x0(), marker.y0(), marker.x1(), marker.y1()});
        }
        // Same radius as nexusStar's visible body, plus 1 px.
        int nexusR = Math.round(Math.max(8f, NEXUS_R * zoom) + Math.max(3f, 5f * zoom)) + 1;
        taken.add(new int[]{Math.round(nexusX) - nexusR, Math.round(nexusY) - nexusR,
                Math.round(nexusX) + nexusR, Math.round(nexusY) + nexusR});
        int right = viewRight();
        if (right - 8 > 120) {
            taken.add(new int[]{0, 0, 12 + Math.max(font.width(title), 90), 30});
            taken.add(new int[]{0, height - 18, 12 + font.width(hint()), height});
        }

        List<Body> order = new ArrayList<>();
        if (selected != null && selected != nexus) {
            order.add(selected);
        }
        if (hovered != null && hovered != nexus && hovered != selected) {
            order.add(hovered);
        }
        for (Body body : bodies) {
            if (!order.contains(body) && open(body)) {
                order.add(body);
            }
        }
        for (Body body : bodies) {
            if (!order.contains(body)) {
                order.add(body);
            }
        }

        float nexusSize = Math.max(8f, NEXUS_R * zoom) + Math.max(3f, 5f * zoom);
        // The heart label is always forced. Being drawn first, it claims its box before any planet
        // label.
        label(graphics, nexus.name, nexusX, nexusY + nexusSize + 4, selected == nexus || hovered == nexus ? GOLD_LIGHT : 0xFF8CFFD1, true, taken);
        for (Body body : order) {
            int colour = selected == body ? GOLD_LIGHT : hovered == body ? 0xFF000000 | body.light
                    : open(body) ? INK : 0xFF8088A4;
            label(graphics, body.label, body.sx, body.sy + body.size / 2f + 3, colour,
                    body == selected || body == hovered, taken);
        }
    }

    /**
     * Labels fully off screen are dropped. The collision box pads the text by 2 px horizontally
     * and covers the 9 px font line.
     */
    private void label(GuiGraphics graphics, Component text, float cx, float top, int colour,
                       boolean forced, List<int[]> taken) {
        int w = font.width(text);
        int x = Math.round(cx - w / 2f);
        int y = Math.round(top);
        if (x + w < 0 || x > width || y + 9 < 0 || y > height) {
            return;
        }
        int[] box = new int[]{x - 2, y - 1, x + w + 2, y + 9};
        if (!forced) {
            for (int[] other : taken) {
                if (box[0] < other[2] && other[0] < box[2] && box[1] < other[3] && other[1] < box[3]) {
                    return;
                }
            }
        }
        taken.add(box);
        graphics.drawString(font, text, x, y, colour, true);
    }

    private void markers(GuiGraphics graphics, float nexusX, float nexusY) {
        markers.clear();
        marker(graphics, nexusX, nexusY, viewRight(), true);
    }

    /**
     * No marker appears while the heart is at least 12 px inside the visible area. Otherwise the
     * direction from the view centre is scaled to the nearest inset edge, with 30 px kept free at
     * the top and 24 px at the bottom for the HUD. For example, in a 400 × 240 view, a heart at
     * (600, 120) gives dx = 400 and scale = 188 / 400 = 0.47, so the moon sits at x = 388.
     */
    private void marker(GuiGraphics graphics, float tx, float ty, int right, boolean nexus) {
        int edge = 12;
        if (tx >= edge && tx < right - edge && ty >= edge && ty < height - edge) {
            return;
        }
        float cx = right / 2f;
        float cy = height / 2f;
        float dx = tx - cx;
        float dy = ty - cy;
        float scale = Float.MAX_VALUE;
        if (dx > 0) {
            scale = Math.min(scale, (right - edge - cx) / dx);
        } else if (dx < 0) {
            scale = Math.min(scale, (edge - cx) / dx);
        }
        if (dy > 0) {
            scale = Math.min(scale, (height - 24 - cy) / dy);
        } else if (dy < 0) {
            scale = Math.min(scale, (30 - cy) / dy);
        }
        scale = Math.min(1f, scale);
        float x = cx + dx * scale;
        float y = cy + dy * scale;
        float length = (float) Math.hypot(dx, dy);
        float ux = dx / length;
        float uy = dy / length;
        int rgb = MINT_LIGHT;
        moon(graphics, x, y, 3f, MINT);
        // Three dots fade toward the heart. The text is pushed the opposite way and clamped into
        // view.
        for (int i = 1; i <= 3; i++) {
            int px = Math.round(x + ux * (6 + 3 * i));
            int py = Math.round(y + uy * (6 + 3 * i));
            graphics.fill(px, py, px + 1, py + 1, (240 - i * 64) << 24 | rgb);
        }
        Component text = Component.translatable("gui.trcores.atlas.to_nexus");
        int w = font.width(text);
        int tx2 = Math.round(x - ux * 8f - w / 2f - ux * w / 2f);
        int ty2 = Math.round(y - uy * 8f - 4f - uy * 4f);
        tx2 = Mth.clamp(tx2, 4, right - w - 4);
        ty2 = Mth.clamp(ty2, 28, height - 22);
        graphics.drawString(font, text, tx2, ty2, 0xFF000000 | rgb, true);
        // The click rectangle is the union of the text and the moon's 12 px box, padded by 2 px.
        markers.add(new Marker(Math.min(tx2, Math.round(x) - 6) - 2, Math.min(ty2, Math.round(y) - 6) - 2,
                Math.max(tx2 + w, Math.round(x) + 6) + 2, Math.max(ty2 + 9, Math.round(y) + 6) + 2, nexus));
    }

    /**
     * Counts unlocked bodies including the heart, against a total of orbiting bodies plus one. The
     * title, progress and hint are drawn only when the visible area is more than 128 px wide. The
     * hint is also dropped if even the form chosen by hint() does not fit.
     */
    private void hud(GuiGraphics graphics) {
        graphics.pose().pushPose();
        graphics.pose().translate(0f, 0f, 200f);
        int count = 0;
        int total = bodies.size() + 1;
        for (Body body : bodies) {
            if (open(body)) {
                count++;
            }
        }
        if (open(nexus)) {
            count++;
        }
        int right = viewRight();

        graphics.fillGradient(0, 0, width, 30, 0xD805070F, 0x05070F);
        graphics.fillGradient(0, height - 22, width, height, 0x05070F, 0xD805070F);
        if (right - 8 > 120) {
            graphics.drawString(font, title, 8, 8, INK, true);
            graphics.drawString(font, Component.translatable("gui.trcores.atlas.progress", count, total), 8, 19, DIM, false);
            Component hint = hint();
            if (font.width(hint) <= right - 8 - 8) {
                graphics.drawString(font, hint, 8, height - 14, DIM, false);
            }
        }
        graphics.pose().popPose();
    }

    /**
     * Falls back to the short hint key when the full hint is wider than the visible area minus 16
     * px.
     */
    private Component hint() {
        Component full = Component.translatable("gui.trcores.atlas.hint");
        return font.width(full) > viewRight() - 16
                ? Component.translatable("gui.trcores.atlas.hint_short") : full;
    }

      /**
       * Drawn at z 220, above the map labels at 200. The list is laid out in two passes with the
       * same arithmetic: the first measures contentH to clamp scroll, the second draws and records
       * hit rectangles. Group index groups.size() is the exception list, which always comes last
       * and appears only when non-empty.
       */
      private void panel(GuiGraphics graphics, int mouseX, int mouseY, double time) {
        Body body = selected;
        boolean open = open(body);
        int x = panelX();
        int y = 6;
        int w = panelW();
        int h = height - 12;
        groupHits.clear();
        slotRects.clear();

        graphics.pose().pushPose();
        graphics.pose().translate(0f, 0f, 220f);
        graphics.drawManaged(() -> {
            graphics.fill(x + 3, y + 3, x + w + 2, y + h + 2, 0x70000000);
            graphics.fill(x + 1, y, x + w - 1, y + h, PANEL);
            graphics.fill(x, y + 1, x + w, y + h - 1, PANEL);
            graphics.fill(x + 1, y, x + w - 1, y + 1, 0xFF000000 | body.mid);
            graphics.fill(x + 1, y + h - 1, x + w - 1, y + h, SLATE);
            graphics.fill(x, y + 1, x + 1, y + h - 1, SLATE);
            graphics.fill(x + w - 1, y + 1, x + w, y + h - 1, SLATE);

            int ncx = x + 22;
            int ncy = y + 23;
            if (open) {
                disc(graphics, ncx, ncy, 18, 0x30C9A140);
            }
            ring(graphics, ncx, ncy, 16, 2.2f, open ? GOLD : SLATE);
            disc(graphics, ncx, ncy, 14, PIT);

            int cross = mouseX >= x + w - 14 && mouseX < x + w - 3 && mouseY >= y + 4 && mouseY < y + 15
                    ? GOLD_LIGHT : DIM;
            sprite(graphics, CROSS, x + w - 12, y + 6, cross, cross);
        });
        // Same rectangle as the hover test that colours the cross, so the highlight matches the
        // clickable area.
        closeHit = new int[]{x + w - 14, y + 4, x + w - 3, y + 15};

        icon(graphics, body.icon, x + 22, y + 23, 24f, !open);

        int textX = x + 44;
        int textW = w - 44 - 16;
        int ty = y + 9;
        for (FormattedCharSequence line : font.split(body.name, textW)) {
            graphics.drawString(font, line, textX, ty, 0xFF000000 | body.light, true);
            ty += 10;
        }
        ty += 1;
        graphics.fill(textX, ty + 2, textX + 4, ty + 6, open ? OPEN : SHUT);
        graphics.drawString(font, Component.translatable(open ? "gui.trcores.atlas.open" : "gui.trcores.atlas.locked"),
                textX + 7, ty, open ? OPEN : SHUT, false);
        // The hint text starts at y + 44 at the earliest, which clears the icon ring even when the
        // name is a single line.
        ty = Math.max(ty + 13, y + 44);

        String hintKey = open ? "gui.trcores.atlas.open_hint"
                : body == nexus ? "gui.trcores.atlas.locked_hint_heart" : "gui.trcores.atlas.locked_hint";
        Component hintText = secret(body)
                ? enchanting(Component.translatable("gui.trcores.atlas.secret_hint").getString())
                : Component.translatable(hintKey);
        for (FormattedCharSequence line : font.split(hintText, w - 16)) {
            graphics.drawString(font, line, x + 8, ty, secret(body) ? 0xFFB9A8E8 : DIM, false);
            ty += 10;
        }
        ty += 3;
        int divider = ty;
        graphics.drawManaged(() -> {
            for (int i = x + 8; i < x + w - 8; i += 3) {
                graphics.fill(i, divider, i + 1, divider + 1, 0x90000000 | body.mid);
            }
        });
        ty += 5;

        // Priority: no config, then nothing unlocked, then the item count. A loaded locked heart
        // replaces this with the secret text.
        Component summary = !body.loaded ? Component.translatable("gui.trcores.atlas.no_config")
                : body.count == 0 ? Component.translatable("gui.trcores.atlas.nothing")
                : Component.translatable("gui.trcores.atlas.unlocks", items(body.count));
        if (secret(body) && body.loaded) {
            summary = enchanting(Component.translatable("gui.trcores.atlas.secret_unlocks").getString());
        }
        graphics.drawString(font, summary, x + 8, ty, secret(body) ? 0xFF8CFFD1
                : body.count == 0 ? DIM : INK, false);
        ty += 13;

        int top = ty;
        int bottom = y + h - 6;
        int innerX = x + 8;
        int innerW = w - 16 - 4;
        // Columns per row: the last column needs no trailing gap, hence + 1. innerW 180 gives 181
        // / 19 = 9 columns.
        int per = Math.max(1, (innerW + 1) / SLOT);
        viewH = Math.max(0, bottom - top);
        contentH = 0;
        for (int g = 0; g <= body.groups.size(); g++) {
            List<ItemStack> list = g < body.groups.size() ? body.groups.get(g).items() : body.except;
            if (list.isEmpty()) {
                continue;
            }
            contentH += HEADER;
            if (!collapsed.contains(body.id + "/" + (g < body.groups.size() ? body.groups.get(g).key() : "!"))) {
                // Rows are ceil(n / per), so 20 items at 9 per row take 3 rows: 57 px plus 1.
                contentH += (list.size() + per - 1) / per * SLOT + 1;
            }
            contentH += 5;
        }
        scroll = Mth.clamp(scroll, 0, Math.max(0, contentH - viewH));

        if (viewH > 0 && contentH > 0) {
            // Clips all list drawing to the area between the summary line and the panel's bottom
            // margin.
            graphics.enableScissor(x + 2, top, x + w - 2, bottom);
            int cy = top - Math.round(scroll);
            for (int g = 0; g <= body.groups.size(); g++) {
                boolean exceptions = g == body.groups.size();
                List<ItemStack> list = exceptions ? body.except : body.groups.get(g).items();
                if (list.isEmpty()) {
                    continue;
                }
                boolean shut = collapsed.contains(body.id + "/" + (exceptions ? "!" : body.groups.get(g).key()));
                // Headers are drawn and registered only while visible. Their hover and hit
                // rectangles are clipped to the list area, so a header scrolled under the summary
                // cannot be clicked.
                if (cy + HEADER > top && cy < bottom) {
                    boolean over = mouseX >= x + 2 && mouseX < x + w - 2 && mouseY >= Math.max(cy, top) && mouseY < Math.min(cy + HEADER - 1, bottom);
                    groupHit(graphics, body, g, exceptions, list.size(), shut, over, innerX, innerW, cy, top, bottom, x, w);
                }
                cy += HEADER;
                if (!shut) {
                    int rows = (list.size() + per - 1) / per;
                    for (int i = 0; i < list.size(); i++) {
                        int sx = innerX + i % per * SLOT;
                        int sy = cy + i / per * SLOT;
                        // Only rows overlapping the list area are drawn and recorded. The hover
                        // test also requires the cursor inside the clip, so a hidden part of a
                        // slot does not show a tooltip.
                        if (sy + SLOT > top && sy < bottom) {
                            boolean over = mouseX >= sx && mouseX < sx + 18 && mouseY >= sy && mouseY < sy + 18 && mouseY >= top && mouseY < bottom;
                            slot(graphics, sx, sy, exceptions || open, over, exceptions, secret(body), list.get(i));
                            slotRects.add(new int[]{sx, sy});
                            if (over) {
                                hoverItem = list.get(i);
                                hoverMod = secret(body) ? "?" : exceptions ? "!" : body.groups.get(g).key();
                            }
                        }
                    }
                    cy += rows * SLOT + 1;
                }
                cy += 5;
            }
            graphics.disableScissor();

            // The thumb length is proportional to the visible share, at least 12 px, and its
            // position follows the scroll fraction. For example, viewH 100 and contentH 400 give a
            // 25 px bar; scroll 150 of 300 puts it at top + 38.
            if (contentH > viewH) {
                int bar = Math.max(12, viewH * viewH / contentH);
                int at = top + Math.round((viewH - bar) * scroll / Math.max(1, contentH - viewH));
                graphics.fill(x + w - 6, top, x + w - 4, bottom, 0x604B5372);
                graphics.fill(x + w - 6, at, x + w - 4, at + bar, 0xFF000000 | body.mid);
            }
        }
        graphics.pose().popPose();
    }

    /**
     * Draws a small triangle, pointing sideways when the group is collapsed and down when
     * expanded, followed by the title and a right-aligned count. It then records the header's hit
     * rectangle with the group index in its fifth entry.
     */
    private void groupHit(GuiGraphics graphics, Body body, int g, boolean exceptions, int n, boolean shut, boolean over, int innerX, int innerW, int cy, int top, int bottom, int x, int w) {
        int colour = over ? GOLD_LIGHT : exceptions ? DIM : INK;
        if (shut) {
            graphics.fill(innerX, cy + 2, innerX + 1, cy + 7, colour);
            graphics.fill(innerX + 1, cy + 3, innerX + 2, cy + 6, colour);
            graphics.fill(innerX + 2, cy + 4, innerX + 3, cy + 5, colour);
        } else {
            graphics.fill(innerX - 1, cy + 3, innerX + 4, cy + 4, colour);
            graphics.fill(innerX, cy + 4, innerX + 3, cy + 5, colour);
            graphics.fill(innerX + 1, cy + 5, innerX + 2, cy + 6, colour);
        }

        Component right = exceptions ? Component.translatable("gui.trcores.atlas.except_count", n)
                : body.groups.get(g).whole() ? Component.translatable("gui.trcores.atlas.whole_mod", n)
                : Component.literal(String.valueOf(n));
        // A secret body shows only the bare number and the namespace key in enchanting style,
        // never the display title.
        if (secret(body)) {
            right = Component.literal(String.valueOf(n));
        }
        int rw = font.width(right);

        String title = exceptions ? Component.translatable("gui.trcores.atlas.except").getString()
                : body.groups.get(g).title();
        int room = innerW - 8 - rw - 6;
        if (secret(body)) {
            graphics.drawString(font, enchanting(exceptions ? "nihil" : body.groups.get(g).key()),
                    innerX + 7, cy + 1, 0xFF8CFFD1, true);
        } else {
            // The title is cut to fit the room left by the count, with an ellipsis appended.
            if (font.width(title) > room) {
                title = font.plainSubstrByWidth(title, Math.max(0, room - font.width("\u2026"))) + "\u2026";
            }
            graphics.drawString(font, title, innerX + 7, cy + 1, colour, true);
        }
        graphics.drawString(font, right, innerX + innerW - rw, cy + 1,
                exceptions ? 0xFF5E6684 : DIM, false);
        groupHits.add(new int[]{x + 2, Math.max(cy, top), x + w - 2, Math.min(cy + HEADER - 1, bottom), g});
    }

    /**
     * Rim priority: hover, secret, exception, unlocked, locked. Secret slots hide the item behind
     * a "?" drawn at double size. Exception items are tinted grey, with flushes so the tint stays
     * on this item.
     */
    private void slot(GuiGraphics graphics, int x, int y, boolean open, boolean over, boolean except, boolean secret, ItemStack stack) {
        int rim = over ? GOLD_LIGHT : secret ? 0xFF3FD9B4 : except ? 0xFF2A3048 : open ? GOLD_DEEP : 0xFF2E3550;
        graphics.fill(x + 1, y, x + 17, y + 18, rim);
        graphics.fill(x, y + 1, x + 18, y + 17, rim);
        graphics.fill(x + 1, y + 1, x + 17, y + 17, PIT);
        if (secret) {
            graphics.pose().pushPose();
            graphics.pose().translate(x + 4f, y + 2f, 0f);
            graphics.pose().scale(2f, 2f, 1f);
            graphics.drawString(font, "?", 0, 0, over ? GOLD_LIGHT : 0xFF8CFFD1, true);
            graphics.pose().popPose();
        } else if (except) {
            graphics.flush();
            graphics.setColor(0.50f, 0.52f, 0.62f, 1f);
            graphics.renderItem(stack, x + 1, y + 1);
            graphics.flush();
            graphics.setColor(1f, 1f, 1f, 1f);
        } else {
            graphics.renderItem(stack, x + 1, y + 1);
        }
    }

    /**
     * Three cases, in priority order: a hidden heart item, any other panel item, then a hovered
     * map body. Only one tooltip is drawn per frame.
     */
    private void tooltips(GuiGraphics graphics, int mouseX, int mouseY) {
        if (!hoverItem.isEmpty() && "?".equals(hoverMod)) {
            List<Component> lines = new ArrayList<>();
            lines.add(Component.literal("???").withStyle(s -> s.withColor(MINT_LIGHT)));
            // Reads secret.1 to secret.4 and stops at the first key with no translation, which is
            // detected by the text equalling its key.
            for (int i = 1; i <= 4; i++) {
                String key = "gui.trcores.atlas.secret." + i;
                Component line = Component.translatable(key);
                if (line.getString().equals(key)) {
                    break;
                }
                lines.add(enchanting(line.getString()).copy().withStyle(s -> s.withColor(0xB9A8E8)));
            }
            graphics.renderComponentTooltip(font, lines, mouseX, mouseY);
            return;
        }
        if (!hoverItem.isEmpty()) {
            List<Component> lines = new ArrayList<>(Screen.getTooltipFromItem(Minecraft.getInstance(), hoverItem));
            String mod = modName(BuiltInRegistries.ITEM.getKey(hoverItem.getItem()).getNamespace());
            // Adds the mod name unless the item tooltip already ends with it.
            if (lines.isEmpty() || !lines.get(lines.size() - 1).getString().equals(mod)) {
                lines.add(Component.literal(mod).withStyle(ChatFormatting.BLUE, ChatFormatting.ITALIC));
            }
            if ("!".equals(hoverMod)) {
                lines.add(Component.translatable("gui.trcores.atlas.except_hint").withStyle(ChatFormatting.GRAY));
            }
            graphics.renderTooltip(font, lines, hoverItem.getTooltipImage(), hoverItem, mouseX, mouseY);
            return;
        }
        // No body tooltip for the selected body or while the cursor is over the panel, where the
        // panel already shows the same details.
        if (hovered != null && hovered != selected && !inPanel(mouseX, mouseY)) {
            Body body = hovered;
            boolean open = open(body);
            List<Component> lines = new ArrayList<>();
            lines.add(body.name.copy().withStyle(s -> s.withColor(body.light)));
            lines.add(Component.translatable(open ? "gui.trcores.atlas.open" : "gui.trcores.atlas.locked")
                    .withStyle(s -> s.withColor(open ? 0x8FE3A0 : 0xB4A8CC)));
            if (secret(body)) {
                if (body.loaded) {
                    lines.add(enchanting(Component.translatable("gui.trcores.atlas.secret_unlocks").getString())
                            .copy().withStyle(s -> s.withColor(MINT_LIGHT)));
                }
                for (Component row : wrapEnchanting(Component.translatable("gui.trcores.atlas.secret_hint").getString(), 180)) {
                    lines.add(row.copy().withStyle(s -> s.withColor(0xB9A8E8)));
                }
            } else if (body.loaded) {
                lines.add(body.count == 0 ? Component.translatable("gui.trcores.atlas.nothing").withStyle(ChatFormatting.GRAY)
                        : Component.translatable("gui.trcores.atlas.unlocks", items(body.count)).withStyle(ChatFormatting.GRAY));
            }
            lines.add(Component.translatable("gui.trcores.atlas.click").withStyle(s -> s.withColor(0xC9A140)));
            graphics.renderComponentTooltip(font, lines, mouseX, mouseY);
        }
    }

    /**
     * Two passes, so every shadow lies under every colour. The first draws a 1 px offset dark
     * shadow for each run of '#' or 'k'; the second draws runs of the same character, '#' in pale
     * and 'k' in dark. Merging runs keeps the number of fill calls low.
     */
    private static void sprite(GuiGraphics graphics, String[] rows, int x, int y, int pale, int dark) {
        for (int pass = 0; pass < 2; pass++) {
            for (int row = 0; row < rows.length; row++) {
                String line = rows[row];
                int col = 0;
                while (col < line.length()) {
                    char ch = line.charAt(col);
                    if (ch != '#' && ch != 'k') {
                        col++;
                        continue;
                    }
                    int from = col;
                    if (pass == 0) {
                        while (col < line.length() && (line.charAt(col) == '#' || line.charAt(col) == 'k')) {
                            col++;
                        }
                        graphics.fill(x + from + 1, y + row + 1, x + col + 1, y + row + 2, 0xB0000000);
                    } else {
                        while (col < line.length() && line.charAt(col) == ch) {
                            col++;
                        }
                        graphics.fill(x + from, y + row, x + col, y + row + 1, ch == 'k' ? dark : pale);
                    }
                }
            }
        }
    }

    /**
     * Moves each channel the given fraction toward 255 and drops any alpha. For example, a channel
     * of 100 at 0.45 becomes 100 + 69.75, which truncates to 169.
     */
    private static int lighten(int rgb, float amount) {
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        return (int) (r + (255 - r) * amount) << 16
                | (int) (g + (255 - g) * amount) << 8
                | (int) (b + (255 - b) * amount);
    }

    /**
     * Mixes a 64-bit cell key into a well-spread int. Masking the sign bit keeps the result
     * non-negative, so the shifts and remainders in renderBackground never go negative.
     */
    private static int hash(long value) {
        long v = value;
        v = (v ^ (v >>> 33)) * 0xff51afd7ed558ccdL;
        v = (v ^ (v >>> 33)) * 0xc4ceb9fe1a85ec53L;
        v ^= v >>> 33;
        return (int) v & 0x7FFFFFFF;
    }
}
