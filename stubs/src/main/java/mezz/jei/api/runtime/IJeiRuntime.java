// Stand-in for JEI: only what this project calls; no game logic.
package mezz.jei.api.runtime;

import mezz.jei.api.helpers.IJeiHelpers;

public interface IJeiRuntime {
    IRecipesGui getRecipesGui();

    IJeiHelpers getJeiHelpers();

    mezz.jei.api.recipe.IRecipeManager getRecipeManager();

    IIngredientManager getIngredientManager();
}
