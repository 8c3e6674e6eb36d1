/*
 * Draws the map marks picked for showing in the world as pins with distance labels on the HUD, in
 * the Overworld only. Once per frame, the AFTER_LEVEL render stage stores the view and projection
 * matrices and the camera position, then sets `fresh`. The GUI layer `render` clears that flag,
 * projects each mark to GUI coordinates and drops marks that are too close, behind the camera or
 * off screen. It then draws the rest far-to-near through a lazily created `AtlasUi`. A key toggles
 * and saves the config flag, and surface heights are cached per mark until logout.
 */
package fun.zalvelio.continents.mc.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import fun.zalvelio.continents.mc.ClientConfig;
import fun.zalvelio.continents.mc.MapMarksPayload;
import fun.zalvelio.continents.mc.ModRegistries;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.glfw.GLFW;

/** Метки на карте светятся прямо в мире — пока их показывают в мире. */
public final class WorldMarkers {
    /**
     * Defaults to P. Presses are read in `onClientTick`, not by an input callback.
     */
    public static final KeyMapping KEY = new KeyMapping("key.zalvelio_continents.world_markers",
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_P, "key.categories.zalvelio_continents");

    /** Ближе этого метка не рисуется: вплотную она закрывает весь вид. */
    private static final double NEAR = 3.0;
    /** Масштаб булавки. */
    private static final double PIN = 0.5;
    /** Радиус у прицела, в котором к расстоянию добавляется имя метки. */
    private static final double LOOK = 18.0;

    /**
     * Written by `onRenderStage` and read by `render`. They are only valid for the frame in which
     * `fresh` was set.
     */
    private static final Matrix4f VIEW = new Matrix4f();
    private static final Matrix4f PROJECTION = new Matrix4f();
    private static Vec3 camera = Vec3.ZERO;
    /**
     * Set when a level frame captured the matrices and cleared by each HUD draw, so a HUD pass
     * never reuses matrices from an earlier frame.
     */
    private static boolean fresh;
    /**
     * Keyed by the packed mark value. It holds the last surface height seen in a loaded chunk and
     * is cleared on logout.
     */
    private static final Map<Long, Integer> HEIGHTS = new HashMap<>();
    /**
     * Built on the first frame that has something to draw, then reused.
     */
    private static @Nullable AtlasUi ui;

    private WorldMarkers() {}

    /**
     * Must be given the mod event bus. Key and GUI-layer registration go there, while per-frame,
     * per-tick and logout listeners go on the game bus.
     */
    public static void init(IEventBus modBus) {
        modBus.addListener((RegisterKeyMappingsEvent e) -> e.register(KEY));
        modBus.addListener((RegisterGuiLayersEvent e) -> e.registerAbove(
                VanillaGuiLayers.CAMERA_OVERLAYS, ModRegistries.id("world_markers"), WorldMarkers::render));
        NeoForge.EVENT_BUS.addListener(WorldMarkers::onRenderStage);
        NeoForge.EVENT_BUS.addListener(WorldMarkers::onClientTick);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> HEIGHTS.clear());
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Handles every press queued since the last tick, and each press flips the flag once, so
        // two presses in one tick leave it unchanged.
        while (KEY.consumeClick()) {
            // Without a player, presses are still drained but change nothing.
            if (mc.player == null) continue;
            boolean on = !ClientConfig.WORLD_MARKERS.get();
            ClientConfig.WORLD_MARKERS.set(on);
            ClientConfig.SPEC.save();
            // When the flag is turned on but no mark is chosen, the message tells the player to
            // set "Show in world" on the map.
            String text = on
                    ? ClientMarks.shownInWorld().isEmpty()
                            ? "Метки в мире включены (отметь их на карте: «Показывать в мире»)"
                            : "Метки в мире показаны"
                    : "Метки в мире скрыты";
            // `true` sends the text to the action bar instead of chat.
            mc.player.displayClientMessage(Component.literal(text), true);
        }
    }

    /** Запоминаем матрицы и камеру кадра для отрисовки в HUD. */
    private static void onRenderStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        VIEW.set(event.getModelViewMatrix());
        PROJECTION.set(event.getProjectionMatrix());
        camera = event.getCamera().getPosition();
        fresh = true;
    }

    private static void render(GuiGraphics g, DeltaTracker delta) {
        // The flag is read and cleared before any early return, so a skipped frame still uses it
        // up.
        boolean caught = fresh;
        fresh = false;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        ClientLevel level = mc.level;
        if (!caught || !ClientConfig.WORLD_MARKERS.get() || player == null || level == null
                || mc.options.hideGui || level.dimension() != Level.OVERWORLD) return;

        List<Long> marks = ClientMarks.shownInWorld();
        if (marks.isEmpty()) return;
        Window w = mc.getWindow();
        double gw = w.getGuiScaledWidth();
        double gh = w.getGuiScaledHeight();
        // Projection times view gives one clip-space matrix. Mark positions are fed to it as
        // offsets from the camera.
        Matrix4f m = new Matrix4f(PROJECTION).mul(VIEW);

        // Собираем видимые метки и сортируем дальние первыми: ближняя рисуется сверху.
        List<Spot> spots = new ArrayList<>();
        Vector4f v = new Vector4f();
        for (long mark : marks) {
            int bx = MapMarksPayload.x(mark);
            int bz = MapMarksPayload.z(mark);
            // Aims at the block's centre.
            double x = bx + 0.5;
            double z = bz + 0.5;
            // Horizontal distance only. It drives the NEAR cutoff, the far-first order and the
            // label.
            double flat = Math.hypot(x - camera.x, z - camera.z);
            if (flat < NEAR) continue;
            double y = height(level, mark, bx, bz, player.getEyeY());
            v.set((float) (x - camera.x), (float) (y - camera.y), (float) (z - camera.z), 1f);
            m.transform(v);
            // A w at or below 0.05 means the point is behind or nearly level with the camera,
            // where dividing by w would flip or blow up the position.
            if (v.w <= 0.05f) continue;
            // Maps NDC -1..1 to GUI 0..gw and flips y because GUI y grows downward. For example,
            // x/w = 0 gives sx = gw/2, and y/w = 1 gives sy = 0, the top edge.
            double sx = (v.x / v.w * 0.5 + 0.5) * gw;
            double sy = (0.5 - v.y / v.w * 0.5) * gh;
            // Keeps pins up to 40 units past the left, right and bottom edges and 10 above the
            // top, so partly visible pins and labels are still drawn.
            if (sx < -40 || sx > gw + 40 || sy < -10 || sy > gh + 40) continue;
            spots.add(new Spot(mark, sx, sy, flat));
        }
        if (spots.isEmpty()) return;
        // Sorts by descending distance, so nearer pins are painted over farther ones.
        spots.sort((a, b) -> Double.compare(b.distance, a.distance));

        if (ui == null) ui = new AtlasUi();
        AtlasUi ui = WorldMarkers.ui;
        ui.beginHud(g, w.getWidth(), w.getHeight(), w.getGuiScale());
        AtlasMarkers pins = ClientMarks.pins();
        for (Spot s : spots) {
            AtlasScreen.Appearance a = ClientMarks.look(s.mark);
            pins.draw(ui, s.x, s.y, a.icon(), a.color(), false, PIN);
            // Tests whether the pin is within LOOK GUI units of the screen centre, where the
            // crosshair sits, using a point one unit above the pin.
            boolean looked = Math.hypot(s.x - gw / 2, s.y - 1 - gh / 2) < LOOK;
            // The name is shown only when looked at and not blank, and two spaces separate it from
            // the distance.
            String label = looked && !a.name().isBlank()
                    ? a.name() + "  " + distance(s.distance) : distance(s.distance);
            small(ui, label, s.x, s.y + 2, looked);
        }
        ui.end();
    }

    /** Мелкая подпись под булавкой на тёмной подложке. */
    private static void small(AtlasUi ui, String text, double cx, double top, boolean looked) {
        // k is 1 while `ui.px` is at most 2, and (px−1)/px above that; for example, 4 gives 0.75.
        // Both the text and the backdrop shrink by k.
        float k = ui.px <= 2 ? 1f : (float) (ui.px - 1) / ui.px;
        double w = ui.font.width(text) * k;
        double h = 8 * k;
        // The backdrop has one unit of padding at the sides and bottom. Its alpha is 0x90 when
        // looked at and 0x60 otherwise.
        ui.fill(cx - w / 2 - 1, top, cx + w / 2 + 1, top + h + 1, looked ? 0x90000000 : 0x60000000);
        ui.flush();
        ui.g.pose().pushPose();
        // Moves to the label's left edge and then scales, so the string starts at its origin. The
        // push/pop keeps the scale from leaking into later draws.
        ui.g.pose().translate((float) (cx - w / 2), (float) (top + 1), 0f);
        ui.g.pose().scale(k, k, 1f);
        // -1 is opaque white and 0xFFD8D8D8 is light grey. The final `false` draws without a drop
        // shadow.
        ui.g.drawString(ui.font, text, 0, 0, looked ? -1 : 0xFFD8D8D8, false);
        ui.g.pose().popPose();
    }

    /** Для незагруженных чанков берём последнюю увиденную высоту, иначе — высоту глаз. */
    private static double height(ClientLevel level, long mark, int x, int z, double fallback) {
        // An arithmetic shift gives chunk coordinates that floor correctly for negatives; for
        // example, -1 >> 4 is -1.
        if (level.hasChunk(x >> 4, z >> 4)) {
            // MOTION_BLOCKING puts the pin on top of the solid surface or fluid.
            int h = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
            // A result equal to the minimum build height is treated as an empty column and is not
            // cached.
            if (h > level.getMinBuildHeight()) {
                HEIGHTS.put(mark, h);
                return h;
            }
        }
        Integer known = HEIGHTS.get(mark);
        // The eye-height fallback is never cached, so it follows the player until a real height is
        // seen.
        return known != null ? known : fallback;
    }

    /**
     * Distances below 1000 are rounded metres, and larger ones are kilometres with one decimal.
     * Locale.ROOT keeps the dot as the decimal separator. For example, 1534 gives "1.5 км", while
     * 999.6 stays in the metre branch as "1000 м".
     */
    static String distance(double blocks) {
        return blocks < 1000 ? Math.round(blocks) + " м" : String.format(Locale.ROOT, "%.1f км", blocks / 1000);
    }

    /**
     * x and y are GUI coordinates of the projected point, and distance is the horizontal distance.
     */
    private record Spot(long mark, double x, double y, double distance) {}
}
