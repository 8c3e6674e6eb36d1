// Stand-in for GeckoLib: only what this project calls; no game logic.
package software.bernie.geckolib.animation;

import java.util.ArrayList;
import java.util.List;

/** A sequence of named animations, each played once or looped. */
public final class RawAnimation {
    private final List<String> stages = new ArrayList<>();

    private RawAnimation() {}

    public static RawAnimation begin() { return new RawAnimation(); }

    public RawAnimation thenPlay(String name) { stages.add("play " + name); return this; }

    public RawAnimation thenLoop(String name) { stages.add("loop " + name); return this; }

    @Override public String toString() { return stages.toString(); }
}
