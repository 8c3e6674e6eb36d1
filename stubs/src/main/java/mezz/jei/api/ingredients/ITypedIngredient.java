// Stand-in for JEI: only what this project calls; no game logic.
package mezz.jei.api.ingredients;

/** An ingredient with its type. */
public interface ITypedIngredient<T> {}
