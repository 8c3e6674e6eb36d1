// Stand-in for Sable: only what this project calls; no game logic.
package dev.ryanhcode.sable.companion.math;

/** A block box. */
public class BoundingBox3i implements BoundingBox3ic {
    /** The box around the blocks; empty here. */
    public static BoundingBox3i from(Iterable<?> blocks) { return new BoundingBox3i(); }
}
