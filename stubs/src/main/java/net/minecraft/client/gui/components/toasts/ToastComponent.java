// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.Minecraft;

/** Shows toasts; none are shown here. */
public class ToastComponent {
    public void addToast(Toast toast) {}
    public Minecraft getMinecraft() { return Minecraft.getInstance(); }
    /**
     * Fixed at 1; Minecraft reads the notification time option.
     */
    public double getNotificationDisplayTimeMultiplier() { return 1; }
}
