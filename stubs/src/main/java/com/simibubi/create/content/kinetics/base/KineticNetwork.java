// Stand-in for Create: only what this project calls; no game logic.
package com.simibubi.create.content.kinetics.base;

/** Connected kinetic blocks; without a game it holds none. */
public class KineticNetwork {
    public float calculateCapacity() { return 0; }

    public float calculateStress() { return 0; }

    public int getSize() { return 0; }
}
