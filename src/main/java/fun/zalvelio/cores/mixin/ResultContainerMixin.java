/*
 * Gives the crafting result slot its own setRecipeUsed, so a recipe whose result CoreUnlocks
 * reports as locked for the player is refused before any other check.
 */
package fun.zalvelio.cores.mixin;

import fun.zalvelio.cores.unlock.CoreUnlocks;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.RecipeCraftingHolder;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ResultContainer.class)
public abstract class ResultContainerMixin implements RecipeCraftingHolder {

    @Override
    public boolean setRecipeUsed(Level level, ServerPlayer player, RecipeHolder<?> recipe) {
        if (CoreUnlocks.locked(player, recipe.value().getResultItem(level.registryAccess()))) {
            return false;
        }
        // Special recipes skip this check; otherwise, with limited crafting on, a recipe missing
        // from the player's book is refused.
        if (!recipe.value().isSpecial()
                && level.getGameRules().getBoolean(GameRules.RULE_LIMITED_CRAFTING)
                && !player.getRecipeBook().contains(recipe)) {
            return false;
        }
        // Calls the one-argument overload, which records the recipe in the container.
        this.setRecipeUsed(recipe);
        return true;
    }
}
