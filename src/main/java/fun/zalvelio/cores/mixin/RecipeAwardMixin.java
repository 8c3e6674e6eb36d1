/*
 * At the head of ServerPlayer.awardRecipes, swaps the recipe collection argument for whatever
 * CoreUnlocks.filterRecipes returns. The rest of the method only ever sees the recipes the filter
 * kept.
 */
package fun.zalvelio.cores.mixin;

import fun.zalvelio.cores.unlock.CoreUnlocks;

import java.util.Collection;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Recipes whose result is locked for the player are not learnt, whether they come from recipe
 * advancements, knowledge books or commands.
 */
@Mixin(ServerPlayer.class)
public abstract class RecipeAwardMixin {

    /**
     * argsOnly limits the capture to the method's parameters, so the Collection being replaced is
     * the recipes argument itself and not a local.
     */
    @ModifyVariable(method = "awardRecipes", at = @At("HEAD"), argsOnly = true)
    private Collection<RecipeHolder<?>> trcores$filter(Collection<RecipeHolder<?>> recipes) {
        return CoreUnlocks.filterRecipes((ServerPlayer) (Object) this, recipes);
    }
}
