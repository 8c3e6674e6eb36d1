// Stand-in for JEI: only what this project calls; no game logic.
package mezz.jei.api.recipe.vanilla;

import java.util.List;
import mezz.jei.api.ingredients.ITypedIngredient;
import net.minecraft.network.chat.FormattedText;

public interface IJeiIngredientInfoRecipe {

    public default List<ITypedIngredient<?>> getIngredients() { return List.of(); }
    public default List<FormattedText> getDescription() { return List.of(); }
}
