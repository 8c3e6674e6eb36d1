// Stand-in for Minecraft (brigadier): only what this project calls; no game logic.
package com.mojang.brigadier.arguments;

/** The type of a command argument. */
public interface ArgumentType<T> {}
