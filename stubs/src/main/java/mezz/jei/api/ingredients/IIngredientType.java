// Stand-in for JEI: only what this project calls; no game logic.
package mezz.jei.api.ingredients;

/** The type of an ingredient, e.g. item stacks. */
public interface IIngredientType<T> {
    Class<? extends T> getIngredientClass();
}
