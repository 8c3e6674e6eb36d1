// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.core.component;

/** The type of a data component on an item stack. */
public final class DataComponentType<T> {}
