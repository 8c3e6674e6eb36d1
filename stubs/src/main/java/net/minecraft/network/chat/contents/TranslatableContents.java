// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

/** A text looked up by its translation key. */
public record TranslatableContents(String getKey) implements ComponentContents {}
