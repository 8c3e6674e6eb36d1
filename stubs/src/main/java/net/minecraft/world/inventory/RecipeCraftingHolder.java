// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.inventory;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;

/** A container that remembers the recipe that made its result. */
public interface RecipeCraftingHolder {
    void setRecipeUsed(RecipeHolder<?> recipe);

    /** Marks the recipe used; false refuses the result. */
    default boolean setRecipeUsed(Level level, ServerPlayer player, RecipeHolder<?> recipe) {
        // Always true here; Minecraft can refuse recipes the player does not know.
        setRecipeUsed(recipe);
        return true;
    }
}
