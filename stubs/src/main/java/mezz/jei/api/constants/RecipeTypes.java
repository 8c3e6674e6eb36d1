// Stand-in for JEI: only what this project calls; no game logic.
package mezz.jei.api.constants;

import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.vanilla.IJeiIngredientInfoRecipe;

public final class RecipeTypes {
    public static final RecipeType<IJeiIngredientInfoRecipe> INFORMATION = new RecipeType<>("jei", "information");

    private RecipeTypes() {}
}
