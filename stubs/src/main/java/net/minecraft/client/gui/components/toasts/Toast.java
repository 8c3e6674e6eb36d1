// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.GuiGraphics;

/** A popup in the corner of the screen. */
public interface Toast {
    enum Visibility { SHOW, HIDE }

    Visibility render(GuiGraphics graphics, ToastComponent toasts, long time);

    default int width() { return 160; }
    default int height() { return 32; }
}
