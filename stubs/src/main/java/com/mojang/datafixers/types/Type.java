// Stand-in for Minecraft (DataFixerUpper): only what this project calls; no game logic.
package com.mojang.datafixers.types;

/** A data-fixer type; mods pass null. */
public abstract class Type<A> {}
