// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;

/** The loaded advancements. */
public class ServerAdvancementManager {
    private final Map<ResourceLocation, AdvancementHolder> advancements = new HashMap<>();

    /**
     * Always null, since nothing ever fills the map, unlike Minecraft, which returns the loaded
     * advancement.
     */
    public AdvancementHolder get(ResourceLocation id) { return advancements.get(id); }
}
