// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.advancements;

import net.minecraft.network.chat.Component;

/** How an advancement shows: its title. */
public record DisplayInfo(Component getTitle) {}
