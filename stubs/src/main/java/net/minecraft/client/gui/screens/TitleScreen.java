// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** The title screen. */
public class TitleScreen extends Screen {
    public TitleScreen() { super(Component.literal("")); }
}
