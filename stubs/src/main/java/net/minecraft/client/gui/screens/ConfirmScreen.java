// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** A yes/no question. */
public class ConfirmScreen extends Screen {
    public ConfirmScreen(Component title) { super(title); }
}
