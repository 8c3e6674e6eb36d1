// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.stats;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeHolder;

/** The recipes a player knows. */
public class ServerRecipeBook {
    private final Set<ResourceLocation> known = new HashSet<>();

    /**
     * Always false, since nothing is ever added to known.
     */
    public boolean contains(RecipeHolder<?> recipe) { return known.contains(recipe.id()); }
}
