// Stand-in for Sable: only what this project calls; no game logic.
package dev.ryanhcode.sable.companion.math;

/** A read-only block box. */
public interface BoundingBox3ic {}
