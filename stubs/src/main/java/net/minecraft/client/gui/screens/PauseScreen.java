// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    /**
     * The showMenu flag is ignored here.
     */
    public PauseScreen(boolean showMenu) { super(Component.translatable("menu.game")); }
}
