/*
 * Edits the atlas look on a working copy of config values: the portrait backdrop, its yaw and
 * pitch, the mode, file and opacity of each side panel, and every colour. The constructor loads
 * the copy from ClientConfig and publishes the colour map as AtlasUi.draft. Each frame, body first
 * applies any finished file choice, then draws the tab row, the active tab and the footer buttons.
 * Save writes the copy back and saves the spec, and removed clears the draft. Picking a PNG runs a
 * native dialog on a daemon thread, which hands its result to the render thread through volatile
 * fields.
 */
package fun.zalvelio.continents.mc.client;

import fun.zalvelio.continents.mc.ClientConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;

import org.lwjgl.util.tinyfd.TinyFileDialogs;

/** The settings window: portrait backdrop, panel backgrounds and the palette. */
final class SettingsDialog extends AtlasDialog {
    /**
     * Owning screen, used for the portrait width and the toast shown after saving.
     */
    private final AtlasScreen atlas;
    private enum Tab { PORTRAIT, PANELS, COLOURS }
    private Tab tab = Tab.PORTRAIT;

    /** Working copy of every colour; edited live, written to the config only on save. */
    final Map<String, Integer> colours = new LinkedHashMap<>();
    ClientConfig.PortraitBackdrop pattern;
    double yaw;
    double pitch;
    /**
     * Index 0 is the left panel and index 1 the right, and the same holds for files and opacities.
     */
    final ClientConfig.PanelBackground[] modes;
    final String[] files;
    final double[] opacities;
    /**
     * Chooses which portrait colour the channel sliders edit, the top one or the bottom one.
     */
    private boolean bottom;
    /**
     * Index into ClientConfig.ATLAS_COLOR_KEYS of the colour being edited on the colours tab.
     */
    private int chosen;
    private int listScroll;
    private final Field hex;
    /**
     * Per-side error text from choosing or copying a file, shown in place of the preview's own
     * error while it is non-empty.
     */
    private final String[] messages = {"", ""};
    private final AtlasPanelBackgrounds previews = new AtlasPanelBackgrounds();
    /**
     * Written by the file-dialog thread and consumed once by applyPicked on the render thread.
     */
    private volatile Path picked;
    private volatile int pickedSide = -1;
    /**
     * Shared by both sides, so only one file dialog can be open at a time.
     */
    private volatile boolean choosing;

    SettingsDialog(AtlasScreen atlas) {
        this.atlas = atlas;
        pattern = ClientConfig.ATLAS_PORTRAIT_BACKDROP.get();
        yaw = ClientConfig.ATLAS_PORTRAIT_YAW.get();
        pitch = ClientConfig.ATLAS_PORTRAIT_PITCH.get();
        modes = new ClientConfig.PanelBackground[] {
            ClientConfig.ATLAS_PANEL_LEFT.get(),
            ClientConfig.ATLAS_PANEL_RIGHT.get()
        };
        files = new String[] {
            ClientConfig.ATLAS_PANEL_LEFT_FILE.get(),
            ClientConfig.ATLAS_PANEL_RIGHT_FILE.get()
        };
        opacities = new double[] {
            ClientConfig.ATLAS_PANEL_LEFT_OPACITY.get(),
            ClientConfig.ATLAS_PANEL_RIGHT_OPACITY.get()
        };
        // Each key row is read as key at [0], display label at [1] and default colour text at [2].
        for (String[] c : ClientConfig.ATLAS_COLOR_KEYS) colours.put(c[0], ClientConfig.atlasColor(c[0]));
        // The working copy feeds the behind-dialog preview until save or cancel.
        AtlasUi.draft = colours;
        hex = new Field(9, "", "#AARRGGBB");
        hex.box.setResponder(v -> {
            // Accepts 6 or 8 hex digits with an optional leading '#', so "ff8800" is parsed as
            // "#ff8800". Partial or invalid text changes nothing, and the colour keeps its last
            // good value.
            if (v.matches("#?[0-9a-fA-F]{6}([0-9a-fA-F]{2})?"))
                colours.put(key(), ClientConfig.parseAtlasColor(v.startsWith("#") ? v : "#" + v));
        });
        syncHex();
    }

    @Override String title() { return "Оформление атласа"; }
    @Override int width() { return 344; }
    @Override int height() { return 300; }

    /** Switches to the tab with the given index. */
    void devTab(int index) { tab = Tab.values()[index]; }

    private String key() { return ClientConfig.ATLAS_COLOR_KEYS[chosen][0]; }
    private void syncHex() {
        // Never reformat the text being edited; that would turn invalid input into the old value mid-typing.
        if (!hex.box.isFocused()) hex.box.setValue(String.format(Locale.ROOT, "#%08X", colours.get(key())));
    }

    @Override void body(AtlasUi ui, double x, double y) {
        // Runs before drawing so a file picked on the dialog thread shows up in this same frame.
        applyPicked();
        double w = width() - 20;
        String[] names = {"Персонаж", "Панели", "Цвета"};
        for (int i = 0; i < 3; i++) if (ui.button(names[i], x + i * 106, y, 102, 16,
                tab.ordinal() == i ? AtlasUi.Kind.SELECTED : AtlasUi.Kind.NORMAL)) tab = Tab.values()[i];
        double cy = y + 26;
        switch (tab) {
            case PORTRAIT -> portrait(ui, x, cy);
            case PANELS -> panels(ui, x, cy);
            case COLOURS -> colours(ui, x, cy, w);
        }
        // The footer is anchored to the dialog's own top edge, not to the content origin passed
        // in.
        double fy = this.y + height() - 26;
        if (ui.button("По умолчанию", x, fy, 96, 18, AtlasUi.Kind.NORMAL)) defaults();
        // Returning after close skips the save button for the rest of this frame.
        if (ui.button("Отмена", x + w - 172, fy, 80, 18, AtlasUi.Kind.NORMAL)) { close(); return; }
        if (ui.button("Сохранить", x + w - 84, fy, 84, 18, AtlasUi.Kind.PRIMARY)) save();
    }

    private void portrait(AtlasUi ui, double x, double y) {
        int dim = AtlasUi.color("text_dim");
        // The preview sits flush with the right edge of the content, and cw is the width left for
        // the controls column after a 12-pixel gap.
        double pw = atlas.portraitWidth(), ph = 96;
        double px = x + width() - 20 - pw;
        double cw = px - x - 12;
        ui.text("Фон за персонажем", x, y, dim);
        String[] patterns = {"Градиент", "Цвет", "Сетка"};
        // The first button is fixed at 60 wide and the other two split the rest. For cw = 160 they
        // sit at offsets 0, 64 and 114 with widths 60, 46 and 46.
        double[] mx = {0, 64, 64 + (cw - 64) / 2 + 2};
        double[] bw = {60, (cw - 64) / 2 - 2, (cw - 64) / 2 - 2};
        for (int i = 0; i < 3; i++) if (ui.button(patterns[i], x + mx[i], y + 11, bw[i], 16,
                pattern.ordinal() == i ? AtlasUi.Kind.SELECTED : AtlasUi.Kind.NORMAL))
            pattern = ClientConfig.PortraitBackdrop.values()[i];

        ui.text("Цвет фона", x, y + 36, dim);
        double hw = (cw - 4) / 2;
        if (ui.button("Верх", x, y + 47, hw, 16, bottom ? AtlasUi.Kind.NORMAL : AtlasUi.Kind.SELECTED)) bottom = false;
        ui.fill(x + hw - 12, y + 51, x + hw - 4, y + 59, colours.get("portrait_top"));
        // A solid backdrop has only one colour, so the bottom button and swatch are hidden.
        if (pattern != ClientConfig.PortraitBackdrop.SOLID && ui.button("Низ", x + hw + 4, y + 47, hw, 16,
                bottom ? AtlasUi.Kind.SELECTED : AtlasUi.Kind.NORMAL)) bottom = true;
        if (pattern != ClientConfig.PortraitBackdrop.SOLID)
            ui.fill(x + 2 * hw - 8, y + 51, x + 2 * hw, y + 59, colours.get("portrait_bottom"));
        // With a solid backdrop the sliders always edit the top colour, even if bottom was chosen
        // earlier.
        String k = bottom && pattern != ClientConfig.PortraitBackdrop.SOLID ? "portrait_bottom" : "portrait_top";
        rgb(ui, k, x, y + 72, cw, false);

        AtlasScreen.portrait(ui, px, y, pw, ph, pattern,
            colours.get("portrait_top"), colours.get("portrait_bottom"), yaw, pitch);
        ui.outline(px, y, pw, ph, colours.get("border"));
        // Yaw runs from -180 to 180 degrees and pitch from -25 to 25, both in 1-degree steps.
        yaw = ui.slider("yaw", "Поворот", px, y + ph + 10, pw, yaw, -180, 180, 1, "%.0f°");
        pitch = ui.slider("pitch", "Наклон", px, y + ph + 34, pw, pitch, -25, 25, 1, "%.0f°");
    }

    /** Channel sliders for one colour, alpha optional. Moving a slider writes into the working copy straight away. */
    private void rgb(AtlasUi ui, String key, double x, double y, double w, boolean alpha) {
        int c = colours.get(key);
        int r = (int) ui.slider(key + "r", "Красный", x, y, w, c >> 16 & 0xFF, 0, 255, 1, "%.0f");
        int g = (int) ui.slider(key + "g", "Зелёный", x, y + 24, w, c >> 8 & 0xFF, 0, 255, 1, "%.0f");
        int b = (int) ui.slider(key + "b", "Синий", x, y + 48, w, c & 0xFF, 0, 255, 1, "%.0f");
        // The unsigned shift keeps alpha in 0..255. For 0x80FF0000 it gives 128, where a signed
        // shift would give -128.
        int a = alpha ? (int) ui.slider(key + "a", "Непрозрачность", x, y + 72, w, c >>> 24, 0, 255, 1, "%.0f")
            : c >>> 24;
        // Reassembles ARGB from the channels. Without the alpha slider the old alpha carries over
        // unchanged.
        int next = a << 24 | r << 16 | g << 8 | b;
        // Writes and re-syncs the hex text only on a real change, so idle frames leave the field
        // alone.
        if (next != c) { colours.put(key, next); syncHex(); }
    }

    private void panels(AtlasUi ui, double x, double y) {
        String[] sides = {"Левая панель", "Правая панель"};
        String[] labels = {"Цвет", "Берег", "Горы", "Свой PNG"};
        int dim = AtlasUi.color("text_dim");
        for (int side = 0; side < 2; side++) {
            // Two columns, 158 wide and 166 apart.
            double sx = x + side * 166, sw = 158;
            ui.header(sides[side], sx, y, sw);
            for (int i = 0; i < 4; i++) {
                var mode = ClientConfig.PanelBackground.values()[i];
                // A 2×2 grid: i % 2 picks the column and i / 2 the row.
                if (ui.button(labels[i], sx + (i % 2) * 80, y + 13 + (i / 2) * 19, 78, 16,
                        modes[side] == mode ? AtlasUi.Kind.SELECTED : AtlasUi.Kind.NORMAL)) {
                    modes[side] = mode;
                    // Switching mode drops any stale file error for that side.
                    messages[side] = "";
                }
            }
            double ry = y + 54;
            if (modes[side] == ClientConfig.PanelBackground.CUSTOM) {
                if (ui.button(choosing ? "Выбор файла…" : "Выбрать PNG…", sx, ry, sw, 16, AtlasUi.Kind.NORMAL)
                        && !choosing) choose(side);
                // files holds a path string, and only its last element is shown.
                String name = files[side].isBlank() ? "файл не выбран"
                    : Path.of(files[side]).getFileName().toString();
                ui.text(ui.fit(name, sw), sx, ry + 20, dim);
            } else {
                ui.text(modes[side] == ClientConfig.PanelBackground.COLOR ? "Только цвет панели"
                    : "Встроенная картинка", sx, ry + 4, dim);
            }
            double oy = ry + 34;
            // Plain colour mode has no picture, so its opacity slider is hidden.
            if (modes[side] != ClientConfig.PanelBackground.COLOR)
                opacities[side] = ui.slider("op" + side, "Картинка", sx, oy, sw, opacities[side], 0, 1, 0.05, "%.2f");
            double py = oy + 26;
            // Clipping keeps the preview and its sample text inside the 60-pixel box.
            ui.clip((int) sx, (int) py, (int) sw, 60);
            previews.draw(ui, side, sx, py, sw, 60,
                modes[side], files[side], colours.get("panel"), opacities[side]);
            ui.text("Найдено", sx + 8, py + 8, colours.get("accent"));
            ui.text("Острова  3 / ??", sx + 8, py + 20, colours.get("text"));
            ui.unclip();
            ui.outline(sx, py, sw, 60, colours.get("border"));
            // The dialog's own message takes precedence over the preview's error, and either one
            // is shown only in custom mode.
            String error = messages[side].isEmpty() ? previews.error(side) : messages[side];
            if (!error.isEmpty() && modes[side] == ClientConfig.PanelBackground.CUSTOM)
                ui.text(ui.fit(error, sw), sx, py + 63, 0xFFE0866E);
        }
        double cy = y + 190, w = width() - 20;
        ui.fill(x, cy + 2, x + 12, cy + 14, 0xFF0B0E11);
        ui.fill(x + 1, cy + 3, x + 11, cy + 13, colours.get("panel"));
        ui.text("Цвет обеих панелей", x + 18, cy + 4, AtlasUi.color("text"));
        if (ui.button("Изменить…", x + w - 96, cy, 96, 16, AtlasUi.Kind.NORMAL)) {
            // Jumps to the colours tab with the shared panel colour already selected.
            tab = Tab.COLOURS; chosen = keyIndex("panel"); syncHex();
        }
    }

    private static int keyIndex(String key) {
        var keys = ClientConfig.ATLAS_COLOR_KEYS;
        for (int i = 0; i < keys.length; i++) if (keys[i][0].equals(key)) return i;
        // An unknown key falls back to the first colour.
        return 0;
    }

    private void choose(int side) {
        choosing = true;
        String start = Minecraft.getInstance().gameDirectory.getAbsolutePath();
        // The native dialog blocks, so it runs off the render thread; the result is picked up in applyPicked.
        Thread dialog = new Thread(() -> {
            try {
                String result = TinyFileDialogs.tinyfd_openFileDialog(
                    "PNG для панели атласа", start + "/", null, "PNG", false);
                // pickedSide is written before picked, and applyPicked reads picked first, so a
                // non-null path always comes with its side.
                if (result != null) { pickedSide = side; picked = Path.of(result); }
            } catch (Throwable e) {
                messages[side] = "Окно выбора не открылось: впишите имя файла в конфиг";
            } finally {
                // Clearing the flag in finally re-enables the button after a cancel, a choice or a
                // failure.
                choosing = false;
            }
        }, "Zalvelio atlas file dialog");
        dialog.setDaemon(true);
        dialog.start();
    }

    /** Copies a finished file choice into the game directory's background folder, named by its hash. */
    private void applyPicked() {
        Path p = picked;
        int side = pickedSide;
        if (p == null || side < 0) return;
        // The handoff is cleared before copying so that a failed copy is not retried every frame.
        picked = null;
        pickedSide = -1;

        try {
            // Only a .png name of at most 16 × 1024 × 1024 = 16,777,216 bytes is read.
            if (!p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".png") || Files.size(p) > 16 * 1024 * 1024) {
                messages[side] = "Нужен PNG до 16 МБ";
                return;
            }
            byte[] bytes = Files.readAllBytes(p);
            // The name is the first 16 hex digits of the SHA-256 of the content plus ".png".
            // Picking the same image again therefore rewrites the same file instead of adding a
            // new one.
            String name = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes))
                .substring(0, 16) + ".png";
            Path folder = Minecraft.getInstance().gameDirectory.toPath().resolve("zalvelio-map-backgrounds");
            Files.createDirectories(folder);
            Files.write(folder.resolve(name), bytes);
            // Only the bare file name is stored, and a successful copy also switches the side to
            // custom mode.
            files[side] = name;
            modes[side] = ClientConfig.PanelBackground.CUSTOM;
            messages[side] = "";
        } catch (Exception e) {
            messages[side] = "Не удалось скопировать файл";
        }
    }

    private void colours(AtlasUi ui, double x, double y, double w) {
        var keys = ClientConfig.ATLAS_COLOR_KEYS;
        int rows = 12;
        double lw = 168;
        ui.fill(x, y, x + lw, y + rows * 16, AtlasUi.color("field_background"));
        ui.outline(x, y, lw, rows * 16, AtlasUi.color("border"));
        // Clamps scrolling so the last page stays full. With 20 keys the range is 0..8, and with
        // fewer than 12 keys max() holds it at 0.
        listScroll = Math.max(0, Math.min(listScroll, keys.length - rows));
        for (int i = 0; i < rows && i + listScroll < keys.length; i++) {
            int k = i + listScroll;
            double ry = y + i * 16;
            boolean hot = ui.hover(x, ry, lw, 16);
            // Unfocusing the hex field lets syncHex replace its text with the newly chosen colour.
            if (ui.click(x, ry, lw, 16)) { chosen = k; hex.box.setFocused(false); syncHex(); }
            if (k == chosen || hot) ui.fill(x + 1, ry, x + lw - 1, ry + 16,
                k == chosen ? AtlasUi.color("selected") : AtlasUi.color("button_hover"));
            ui.fill(x + 5, ry + 4, x + 13, ry + 12, 0xFF0B0E11);
            ui.fill(x + 6, ry + 5, x + 12, ry + 11, colours.get(keys[k][0]));
            ui.text(ui.fit(keys[k][1], lw - 24), x + 18, ry + 4,
                k == chosen ? AtlasUi.color("accent") : AtlasUi.color("text"));
        }
        if (keys.length > rows) {
            // The thumb is sized to the share of rows visible. With 24 keys the track is 188, the
            // thumb is 94 and it moves (188 − 94) / 12 per row scrolled.
            double track = rows * 16 - 4, thumb = track * rows / keys.length;
            double ty = y + 2 + (track - thumb) * listScroll / (keys.length - rows);
            ui.fill(x + lw - 4, ty, x + lw - 2, ty + thumb, AtlasUi.color("border"));
        }

        // The right side edits the selected colour, with a reset button beside the hex field.
        double rx = x + lw + 10, rw = w - lw - 10;
        ui.text(ui.fit(keys[chosen][1], rw), rx, y, AtlasUi.color("accent"));
        ui.fill(rx, y + 12, rx + rw, y + 30, 0xFF0B0E11);
        // A 6-pixel checkerboard behind the swatch makes the alpha channel visible.
        for (int i = 0; i < rw - 2; i += 6) for (int j = 0; j < 16; j += 6)
            if ((i / 6 + j / 6) % 2 == 0) ui.fill(rx + 1 + i, y + 13 + j,
                rx + 1 + Math.min(rw - 2, i + 6), y + 13 + Math.min(16, j + 6), 0xFF3A3A3A);
        ui.fill(rx + 1, y + 13, rx + rw - 1, y + 29, colours.get(key()));
        rgb(ui, key(), rx, y + 38, rw, true);
        hex.render(ui, rx, y + 136, rw - 52);
        if (ui.button("Сброс", rx + rw - 48, y + 136, 48, 16, AtlasUi.Kind.NORMAL)) {
            // Resets only the selected colour to its default text from the key row.
            colours.put(key(), ClientConfig.parseAtlasColor(keys[chosen][2]));
            syncHex();
        }
    }

    @Override void scrolled(double ux, double uy, double dy) {
        // Moves exactly one row per wheel event whatever the amount, and upward for positive dy.
        // The next colours() call clamps the result.
        if (tab == Tab.COLOURS) listScroll -= (int) Math.signum(dy);
    }

    /**
     * Resets the working copy only, and the chosen PNG file names are kept. Nothing reaches the
     * config until save.
     */
    private void defaults() {
        for (String[] c : ClientConfig.ATLAS_COLOR_KEYS) colours.put(c[0], ClientConfig.parseAtlasColor(c[2]));
        pattern = ClientConfig.ATLAS_PORTRAIT_BACKDROP.getDefault();
        yaw = ClientConfig.ATLAS_PORTRAIT_YAW.getDefault();
        pitch = ClientConfig.ATLAS_PORTRAIT_PITCH.getDefault();
        modes[0] = ClientConfig.ATLAS_PANEL_LEFT.getDefault();
        modes[1] = ClientConfig.ATLAS_PANEL_RIGHT.getDefault();
        opacities[0] = ClientConfig.ATLAS_PANEL_LEFT_OPACITY.getDefault();
        opacities[1] = ClientConfig.ATLAS_PANEL_RIGHT_OPACITY.getDefault();
        syncHex();
    }

    private void save() {
        // Each working colour goes back as "#AARRGGBB" text into the config entry under the same
        // key.
        colours.forEach((k, c) -> ClientConfig.ATLAS_COLORS.get(k).set(String.format(Locale.ROOT, "#%08X", c)));
        ClientConfig.ATLAS_PORTRAIT_BACKDROP.set(pattern);
        ClientConfig.ATLAS_PORTRAIT_YAW.set(yaw);
        ClientConfig.ATLAS_PORTRAIT_PITCH.set(pitch);
        ClientConfig.ATLAS_PANEL_LEFT.set(modes[0]);
        ClientConfig.ATLAS_PANEL_RIGHT.set(modes[1]);
        ClientConfig.ATLAS_PANEL_LEFT_FILE.set(files[0]);
        ClientConfig.ATLAS_PANEL_RIGHT_FILE.set(files[1]);
        ClientConfig.ATLAS_PANEL_LEFT_OPACITY.set(opacities[0]);
        ClientConfig.ATLAS_PANEL_RIGHT_OPACITY.set(opacities[1]);
        // Persists the spec after all values are set, so one save covers everything.
        ClientConfig.SPEC.save();
        atlas.toast("Оформление сохранено");
        close();
    }

    /**
     * Clearing the draft ends the live preview of the working copy, whether the dialog closed by
     * save or by cancel.
     */
    @Override void removed() { AtlasUi.draft = null; AtlasUi.reloadColours(); previews.close(); }
}
