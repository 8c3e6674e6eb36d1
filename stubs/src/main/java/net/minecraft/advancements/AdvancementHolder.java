// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.advancements;

import net.minecraft.resources.ResourceLocation;

/** An advancement with its id. */
public record AdvancementHolder(ResourceLocation id, Advancement value) {
    /**
     * Not in Minecraft; gives an empty advancement.
     */
    public AdvancementHolder(ResourceLocation id) { this(id, new Advancement(java.util.Optional.empty(), java.util.Map.of())); }
}
