/*
 * Edits one map mark in a dialog over the atlas: the constructor copies the mark's appearance, and
 * body redraws the whole form each frame, writing each widget's result straight back into icon,
 * colour and inWorld. Colour can come from a palette swatch, the RGB sliders or the hex field; all
 * of them land in the opaque ARGB colour field, and setColour keeps the hex text in step unless it
 * is being typed in. The buttons delete the mark, cancel, or save, and each of them closes the
 * dialog. Saving stores in-world visibility locally and sends the appearance only when the server
 * has the edit channel.
 */
package fun.zalvelio.continents.mc.client;

import fun.zalvelio.continents.mc.MapMarkPayload;
import fun.zalvelio.continents.mc.MapMarkerEditPayload;
import fun.zalvelio.continents.mc.MapMarksPayload;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

/** Dialog for editing a map mark: name, icon, colour and in-world visibility. */
final class MarkerDialog extends AtlasDialog {

    private final AtlasScreen atlas;
    /**
     * The mark's packed key; MapMarksPayload.x and z decode its coordinates.
     */
    private final long mark;
    private int icon;
    /**
     * Always ARGB with alpha forced to 0xFF.
     */
    private int colour;
    private final Field name;
    private final Field hex;

    /** Whether the mark shows in the live world. */
    private boolean inWorld;

    MarkerDialog(AtlasScreen atlas, long mark, AtlasScreen.Appearance look) {
        this.atlas = atlas;
        this.mark = mark;
        // floorMod keeps the index in 0..COUNT-1 even when the stored icon is negative.
        this.icon = Math.floorMod(look.icon(), AtlasMarkers.COUNT);
        this.colour = look.color() | 0xFF000000;
        this.name = new Field(64, look.name(), "Без названия");
        this.hex = new Field(7, hexOf(this.colour), "#RRGGBB");
        this.inWorld = ClientMarks.inWorld(mark);
        // Runs on every edit; partial or invalid text leaves colour as it was. Example: "#1a2B3c"
        // gives 0xFF1A2B3C.
        hex.box.setResponder(v -> {
            if (v.matches("#?[0-9a-fA-F]{6}")) {
                colour = 0xFF000000 | Integer.parseInt(v.startsWith("#") ? v.substring(1) : v, 16);
            }
        });
    }

    private static String hexOf(int c) {
        // Drops alpha: 0xFF102030 becomes "#102030".
        return String.format(Locale.ROOT, "#%06X", c & 0x00FFFFFF);
    }

    @Override
    String title() {
        return "Метка  ·  X " + MapMarksPayload.x(mark) + "  Z " + MapMarksPayload.z(mark);
    }

    @Override
    int width() {
        return 296;
    }

    @Override
    int height() {
        return 330;
    }

    @Override
    void body(AtlasUi ui, double x, double y) {
        // If the atlas no longer has this mark, the dialog closes itself instead of editing it.
        if (!atlas.hasMarker(mark)) {
            close();
            return;
        }
        int dim = AtlasUi.color("text_dim");
        ui.text("Название", x, y, dim);
        name.render(ui, x, y + 11, 276);

        double gy = y + 36;
        ui.text("Знак: " + AtlasMarkers.NAMES[icon], x, gy, dim);
        for (int i = 0; i < AtlasMarkers.COUNT; i++) {
            // Six icons per row, 46 px apart, rows 38 px apart; the colour row below is placed as
            // if the grid were two rows tall.
            double cx = x + (i % 6) * 46;
            double cy = gy + 11 + (i / 6) * 38;
            boolean hot = ui.hover(cx, cy, 44, 36);
            if (ui.click(cx, cy, 44, 36)) {
                icon = i;
            }
            ui.bevel(cx, cy, 44, 36, i == icon ? AtlasUi.color("selected")
                            : AtlasUi.color(hot ? "button_hover" : "button"),
                    i == icon || hot ? AtlasUi.color("accent") : AtlasUi.color("border"));
            atlas.markers().draw(ui, cx + 22, cy + 31, i, colour, false, 1.2);
            if (hot) {
                ui.tooltip(AtlasMarkers.NAMES[i]);
            }
        }

        double py = gy + 11 + 2 * 38 + 8;
        ui.text("Цвет", x, py, dim);
        for (int i = 0; i < AtlasMarkers.PALETTE.length; i++) {
            // A swatch shows as selected when its RGB matches, ignoring alpha.
            if (ui.swatch(AtlasMarkers.PALETTE[i], x + 2 + i * 23, py + 12, 15,
                    (colour & 0xFFFFFF) == (AtlasMarkers.PALETTE[i] & 0xFFFFFF))) {
                setColour(AtlasMarkers.PALETTE[i]);
            }
        }

        double sy = py + 36;
        // The sliders start each frame from the current channels; r 255, g 128, b 0 give
        // 0xFFFF8000.
        int r = (int) ui.slider("mr", "Красный", x, sy, 176, colour >> 16 & 255, 0, 255, 1, "%.0f");
        int g = (int) ui.slider("mg", "Зелёный", x, sy + 24, 176, colour >> 8 & 255, 0, 255, 1, "%.0f");
        int b = (int) ui.slider("mb", "Синий", x, sy + 48, 176, colour & 255, 0, 255, 1, "%.0f");
        int mixed = 0xFF000000 | r << 16 | g << 8 | b;
        // Only a real change is applied, so the hex box is not reset every frame.
        if (mixed != colour) {
            setColour(mixed);
        }

        // Large preview of the mark.
        double px = x + 192;
        ui.fill(px, sy - 2, px + 84, sy + 48, AtlasUi.color("field_background"));
        ui.outline(px, sy - 2, 84, 50, AtlasUi.color("border"));
        atlas.markers().draw(ui, px + 42, sy + 44, icon, colour, false, 2.0);
        hex.render(ui, px, sy + 52, 84);

        // The live-world visibility — a mark on the atlas always exists;
        // this only decides whether it hangs over its place in the game.
        inWorld = ui.toggle("Показывать в мире", x, sy + 76, 276, inWorld);
        if (ui.hover(x, sy + 76, 276, 12)) {
            ui.tooltip("Метка над этим местом прямо в игре, с расстоянием"
                    + " (клавиша P скрывает все)");
        }

        // The buttons sit 26 px above the dialog's bottom edge.
        double fy = this.y + height() - 26;
        // Sends the mark's x and z to the server, then returns so nothing more is drawn for a
        // closed dialog.
        if (ui.button("Удалить", x, fy, 76, 18, AtlasUi.Kind.DANGER)) {
            PacketDistributor.sendToServer(
                    new MapMarkPayload(false, MapMarksPayload.x(mark),
                            MapMarksPayload.z(mark)),
                    new CustomPacketPayload[0]);
            close();
            return;
        }
        if (ui.button("Отмена", x + 276 - 168, fy, 80, 18, AtlasUi.Kind.NORMAL)) {
            close();
            return;
        }
        if (ui.button("Сохранить", x + 276 - 80, fy, 80, 18, AtlasUi.Kind.PRIMARY)) {
            save();
        }
    }

    private void setColour(int c) {
        colour = c | 0xFF000000;
        // The text is not replaced while focused, so typing in it is not disturbed.
        if (!hex.box.isFocused()) {
            hex.box.setValue(hexOf(colour));
        }
    }

    @Override
    void enter(Field field) {
        // Enter in the hex field only commits the colour; Enter anywhere else saves.
        if (field != hex) {
            save();
        }
    }

    private void save() {
        // Visibility is stored locally even when the server cannot take the appearance.
        ClientMarks.setInWorld(mark, inWorld);
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        // A server without MapMarkerEditPayload registered gets a toast instead of a packet.
        if (atlas.hasMarker(mark) && connection != null
                && connection.hasChannel(MapMarkerEditPayload.TYPE)) {
            PacketDistributor.sendToServer(new MapMarkerEditPayload(mark, icon, colour,
                    name.value().strip()), new CustomPacketPayload[0]);
            atlas.toast("Метка сохранена");
        } else {
            atlas.toast("Сервер не принимает оформление меток");
        }
        close();
    }
}
