// Stand-in for JEI: only what this project calls; no game logic.
package mezz.jei.api.recipe;

import java.util.List;

/** JEI's recipes: lookups, additions and hiding. */
public interface IRecipeManager {
    IRecipeCategoriesLookup createRecipeCategoryLookup();
    <R> IRecipeLookup<R> createRecipeLookup(RecipeType<R> type);
    <T> void addRecipes(RecipeType<T> type, List<T> recipes);
    void hideRecipes(RecipeType<?> type, List<?> recipes);
    void unhideRecipes(RecipeType<?> type, List<?> recipes);
}
