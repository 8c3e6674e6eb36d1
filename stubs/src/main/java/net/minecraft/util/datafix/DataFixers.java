// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.util.datafix;

import com.mojang.datafixers.DataFixer;

public final class DataFixers {
    /**
     * Builds a new empty fixer on each call, unlike Minecraft, which returns one shared fixer.
     */
    public static DataFixer getDataFixer() { return new DataFixer() {}; }
}
