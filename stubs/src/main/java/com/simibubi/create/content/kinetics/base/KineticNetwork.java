// Stand-in for Create: only what this project calls; no game logic.
package com.simibubi.create.content.kinetics.base;

import java.util.ArrayList;
import java.util.List;

/** Connected kinetic blocks and their summed capacity and stress. */
public class KineticNetwork {
    final List<KineticBlockEntity> members = new ArrayList<>();

    public float calculateCapacity() {
        float sum = 0;
        for (KineticBlockEntity be : members) sum += be.calculateAddedStressCapacity() * Math.abs(be.getSpeed());
        return sum;
    }

    public float calculateStress() {
        float sum = 0;
        for (KineticBlockEntity be : members) sum += be.calculateStressApplied() * Math.abs(be.getSpeed());
        return sum;
    }

    public int getSize() { return members.size(); }
}
