// Stand-in for JEI: only what this project calls; no game logic.
package mezz.jei.api.recipe;

/** A kind of recipe, named by namespace and path. */
public record RecipeType<T>(String namespace, String path) {}
