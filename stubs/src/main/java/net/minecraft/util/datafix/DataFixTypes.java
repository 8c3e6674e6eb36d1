// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.util.datafix;

import com.mojang.datafixers.DataFixer;
import net.minecraft.nbt.CompoundTag;

public enum DataFixTypes {
    CHUNK, ENTITY_CHUNK;
    /**
     * Returns the tag unchanged and applies no upgrade for the version.
     */
    public CompoundTag updateToCurrentVersion(DataFixer fixer, CompoundTag tag, int version) { return tag; }
}
