/*
 * JEI plugin that adds an information page for the Bagua engine item, showing its configured
 * stress capacity. It keeps JEI's runtime in a static field from onRuntimeAvailable until
 * onRuntimeUnavailable, so that showRecipes, called by the dev check, can open the recipe view.
 */
package fun.zalvelio.engines.client;

import com.simibubi.create.foundation.utility.CreateLang;

import fun.zalvelio.engines.EnginesConfig;
import fun.zalvelio.engines.ModContent;
import fun.zalvelio.engines.ZalveLioEngines;

import javax.annotation.Nullable;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

@JeiPlugin
public final class EnginesJei implements IModPlugin {
	@Nullable
	private static IJeiRuntime runtime;

	@Override
	public ResourceLocation getPluginUid() {
		return ZalveLioEngines.id("jei");
	}

	@Override
	public void registerRecipes(IRecipeRegistration registration) {
		// The capacity number is formatted when JEI registers recipes, so the page keeps that
		// value until JEI registers again.
		registration.addItemStackInfo(new ItemStack(ModContent.BAGUA_ENGINE_ITEM.get()),
				Component.translatable("jei.zalvelio_engines.bagua_engine", CreateLang.number(EnginesConfig.baguaCapacity).component()));
	}

	@Override
	public void onRuntimeAvailable(IJeiRuntime jeiRuntime) {
		runtime = jeiRuntime;
	}

	@Override
	public void onRuntimeUnavailable() {
		runtime = null;
	}

	/// Opens JEI's recipe view for the item as an output. Returns false while
	/// the JEI runtime is not available.
	static boolean showRecipes(ItemStack stack) {
		// The field is read once into a local, so the null check and the call use the same
		// runtime.
		IJeiRuntime rt = runtime;
		if (rt == null) {
			return false;
		}
		rt.getRecipesGui().show(rt.getJeiHelpers().getFocusFactory()
				.createFocus(RecipeIngredientRole.OUTPUT, VanillaTypes.ITEM_STACK, stack));
		return true;
	}
}
