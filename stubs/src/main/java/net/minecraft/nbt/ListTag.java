// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.nbt;

import java.util.ArrayList;

/** A list of tags. */
public class ListTag extends ArrayList<Tag> implements Tag {

    /**
     * A negative index throws here; Minecraft's returns an empty tag.
     */
    public CompoundTag getCompound(int i) { return i < size() && get(i) instanceof CompoundTag c ? c : new CompoundTag(); }
    public double getDouble(int i) { return i < size() && get(i) instanceof DoubleTag d ? d.getAsDouble() : 0; }
}
