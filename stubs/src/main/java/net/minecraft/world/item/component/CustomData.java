// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.item.component;

import net.minecraft.nbt.CompoundTag;

/** Free-form data a mod keeps on an item stack. */
public final class CustomData {
    public static final CustomData EMPTY = new CustomData(new CompoundTag());
    private final CompoundTag tag;

    private CustomData(CompoundTag tag) { this.tag = tag; }

    public static CustomData of(CompoundTag tag) { return new CustomData(tag.copy()); }


    public boolean contains(String key) { return tag.contains(key); }
}
