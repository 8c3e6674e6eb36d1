package fun.zalvelio.continents.mc.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * A small modal window drawn over the map, using the atlas UI's own window frame and colours.
 */
abstract class AtlasDialog {
    /** Whatever shows the dialog; closes it on request. */
    interface Host {
        void closeDialog();
    }

    /**
     * May be null; close() then only runs removed().
     */
    Host host;

    double x;
    double y;
    private final List<Field> fields = new ArrayList<>();

    abstract String title();

    abstract int width();

    abstract int height();

    /** Draw the dialog body below the title bar; coordinates are the body's top-left. */
    abstract void body(AtlasUi ui, double bx, double by);

    /** Draw the (already centred) window: title bar, close tab, then the subclass body. */
    final void render(AtlasUi ui) {
        int w = width();
        int h = height();
        // Floored to a whole pixel and kept at least 2 from the top-left edge when the screen is
        // smaller than the window.
        x = Math.max(2, Math.floor((ui.width - w) / 2.0));
        y = Math.max(2, Math.floor((ui.height - h) / 2.0));
        ui.window(x, y, w, h, title());
        // Returns right after closing so the body is not drawn for a dialog that is gone.
        if (ui.iconButton(AtlasIcons.CLOSE, x + w - 19, y + 4, 15, 14, false, "Закрыть")) {
            close();
            return;
        }
        // The body starts 10 in from the left and 30 down, below the title bar.
        body(ui, x + 10, y + 30);
    }

    /** Closes the dialog through its host. */
    void close() {
        // removed() runs before the host is told, and also when there is no host.
        removed();
        if (host != null) {
            host.closeDialog();
        }
    }

    /** Hook called when the dialog is closed. */
    void removed() {}

    /** Keyboard goes to a focused field (or closes the window); Enter ends focus / fires {@link #enter}. */
    boolean keyPressed(int key, int scan, int mods) {
        // Only the first focused field gets the key.
        for (Field f : fields) {
            if (f.box.isFocused()) {
                // Escape in a field only drops focus; a second Escape closes the window.
                if (key == GLFW.GLFW_KEY_ESCAPE) {
                    f.box.setFocused(false);
                    return true;
                }
                if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
                    f.box.setFocused(false);
                    // Focus is cleared first, so typing() is false while enter() runs.
                    enter(f);
                    return true;
                }
                if (f.box.keyPressed(key, scan, mods)) {
                    return true;
                }
                return true; // a focused field eats every key so A..Z never reach the map
            }
        }
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            close();
            return true;
        }
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            // Enter with no field focused passes null to enter().
            enter(null);
            return true;
        }
        return false;
    }

    /** Enter in a field (or in the body) - the default action; a no-op for dialogs with no inputs. */
    void enter(Field field) {}

    boolean charTyped(char c, int mods) {
        for (Field f : fields) {
            if (f.box.isFocused()) {
                // Unlike keyPressed, a character the box refuses is not swallowed.
                return f.box.charTyped(c, mods);
            }
        }
        return false;
    }

    /** Click inside the window body: focus whichever field was hit, or defocus them all. */
    void pressed(double ux, double uy, int button) {
        for (Field f : fields) {
            boolean over = f.box.isMouseOver(ux, uy);
            // Every field is set, so a click outside all of them defocuses each one.
            f.box.setFocused(over);
            if (over) {
                f.box.mouseClicked(ux, uy, button);
            }
        }
    }

    void scrolled(double ux, double uy, double dy) {}

    /** True while any of this dialog's inputs holds focus. */
    boolean typing() {
        return fields.stream().anyMatch(f -> f.box.isFocused());
    }

    /** A single-line text input drawn in the atlas colours, wrapping an {@link EditBox}. */
    final class Field {
        final EditBox box;

        Field(int maxLength, String value, String hint) {
            box = new EditBox(Minecraft.getInstance().font, 0, 0, 100, 12, Component.literal(hint));
            box.setBordered(false);
            box.setMaxLength(maxLength);
            box.setValue(value);
            box.setHint(Component.literal(hint).withColor(AtlasUi.color("text_dim") & 0xFFFFFF));
            box.setTextColor(AtlasUi.color("text"));
            // Registers itself with the enclosing dialog and is never removed, so create fields
            // once per dialog.
            fields.add(this);
        }

        String value() {
            return box.getValue();
        }

        void render(AtlasUi ui, double fx, double fy, double fw) {
            boolean focus = box.isFocused();
            ui.fill(fx, fy, fx + fw, fy + 16, AtlasUi.color("field_background"));
            ui.outline(fx, fy, fw, 16, focus ? AtlasUi.color("accent") : AtlasUi.color("border"));
            ui.claim(fx, fy, fw, 16);
            // Repositioned every frame inside the frame, 5 in from the left and 4 down, 10
            // narrower than the frame.
            box.setX((int) Math.round(fx + 5));
            box.setY((int) Math.round(fy + 4));
            box.setWidth((int) Math.round(fw - 10));
            box.setHeight(10);
            box.render(ui.g, (int) ui.mx, (int) ui.my, 0);
        }
    }
}
