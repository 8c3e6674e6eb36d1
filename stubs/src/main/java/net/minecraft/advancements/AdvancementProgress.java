// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.advancements;

import java.util.HashSet;
import java.util.Set;

/** Which criteria of an advancement are done. */
public class AdvancementProgress {
    private final Set<String> done = new HashSet<>();

    public boolean grant(String criterion) { return done.add(criterion); }

    /**
     * Any granted criterion counts; Minecraft checks requirements.
     */
    public boolean isDone() { return !done.isEmpty(); }
    public boolean revoke(String criterion) { return done.remove(criterion); }
}
