// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;

/** A block state property: a name and its possible values. */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> type;

    protected Property(String name, Class<T> type) {
        this.name = name;
        this.type = type;
    }

    public String getName() { return name; }

    public abstract Collection<T> getPossibleValues();

    /**
     * No equals or hashCode here, so properties compare by identity, unlike Minecraft, which
     * compares them by type and name.
     */
    @Override public String toString() { return name; }
}
