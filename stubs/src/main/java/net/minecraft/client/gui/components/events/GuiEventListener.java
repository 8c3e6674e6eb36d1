// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client.gui.components.events;

/** Something on a screen that takes input. */
public interface GuiEventListener {}
