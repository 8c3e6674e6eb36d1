// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.chunk;

import net.minecraft.nbt.CompoundTag;

public class ProtoChunk extends ChunkAccess {
    /**
     * Drops the tag, unlike Minecraft, which keeps it with the chunk.
     */
    public void addEntity(CompoundTag tag) {}
}
