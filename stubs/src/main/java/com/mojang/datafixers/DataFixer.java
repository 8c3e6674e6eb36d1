// Stand-in for Minecraft (DataFixerUpper): only what this project calls; no game logic.
package com.mojang.datafixers;

public interface DataFixer {
}
