// Stand-in for JEI: only what this project calls; no game logic.
package mezz.jei.api.recipe;

public interface IFocus<V> {
    RecipeIngredientRole getRole();
}
