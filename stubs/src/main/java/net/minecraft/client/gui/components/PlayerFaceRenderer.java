// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.PlayerSkin;

/** Draws a player's face. */
public final class PlayerFaceRenderer {
    private PlayerFaceRenderer() {}

    /**
     * Draws nothing, unlike Minecraft.
     */
    public static void draw(GuiGraphics graphics, PlayerSkin skin, int x, int y, int size) {}
}
