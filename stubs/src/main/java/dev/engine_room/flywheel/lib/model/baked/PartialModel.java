// Stand-in for Flywheel: only what this project calls; no game logic.
package dev.engine_room.flywheel.lib.model.baked;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.resources.ResourceLocation;

/** An extra model baked with the block models; partials are collected when created. */
public final class PartialModel {
    private static final List<PartialModel> ALL = new ArrayList<>();
    private final ResourceLocation modelLocation;

    private PartialModel(ResourceLocation modelLocation) { this.modelLocation = modelLocation; }

    public static PartialModel of(ResourceLocation location) {
        // A repeated location adds a second partial here; Flywheel returns the existing one.
        PartialModel p = new PartialModel(location);
        ALL.add(p);
        return p;
    }

    public ResourceLocation modelLocation() { return modelLocation; }

    public static List<PartialModel> all() { return Collections.unmodifiableList(ALL); }
}
