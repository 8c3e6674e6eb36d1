// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.inventory;

import net.minecraft.world.item.crafting.RecipeHolder;

/** The result slot's container. */
public class ResultContainer implements RecipeCraftingHolder {
    private RecipeHolder<?> recipeUsed;

    @Override public void setRecipeUsed(RecipeHolder<?> recipe) { recipeUsed = recipe; }
}
