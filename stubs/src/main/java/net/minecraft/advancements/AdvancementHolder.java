// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.advancements;

import net.minecraft.resources.ResourceLocation;

/** An advancement with its id. */
public record AdvancementHolder(ResourceLocation id) {}
