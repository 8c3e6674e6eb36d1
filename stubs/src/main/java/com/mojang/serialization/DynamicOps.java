// Stand-in for Minecraft (DataFixerUpper): only what this project calls; no game logic.
package com.mojang.serialization;

public interface DynamicOps<T> {
}
