/*
 * Keeps the recipe browser in step with the local player's unlock state. Recipes that produce a
 * locked item are hidden, and each locked item gets an information page naming the core that locks
 * it. When the runtime starts, a change callback is registered on CoreUnlocks that queues refresh
 * on the client thread. Each refresh first restores every recipe it hid last time and then
 * recomputes. Information pages are created once per item and kept; later they are only shown or
 * hidden again.
 */
package fun.zalvelio.cores.client.compat;

import fun.zalvelio.cores.ZalveLioCores;
import fun.zalvelio.cores.unlock.CoreUnlocks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.vanilla.IJeiIngredientInfoRecipe;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

@JeiPlugin
public final class JeiUnlocks implements IModPlugin {

    private static final ResourceLocation UID = ZalveLioCores.id("unlocks");

    /**
     * Null whenever the recipe browser is not running, so readers copy it to a local and bail out
     * on null.
     */
    private static IJeiRuntime runtime;
    /** recipes hidden per category so they can be restored exactly */
    private static final Map<RecipeType<?>, List<Object>> HIDDEN = new HashMap<>();
    /** the description pages added to JEI, per item, to deduplicate */
    private static final Map<Item, Info> PAGES = new LinkedHashMap<>();

    /**
     * Information page for one locked item. Instances are cached so the same object can later be
     * unhidden or hidden.
     */
    private record Info(List<ITypedIngredient<?>> ingredients, List<FormattedText> description)
            implements IJeiIngredientInfoRecipe {

        @Override
        public List<ITypedIngredient<?>> getIngredients() {
            return ingredients;
        }

        @Override
        public List<FormattedText> getDescription() {
            return description;
        }
    }

    @Override
    public ResourceLocation getPluginUid() {
        return UID;
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime jeiRuntime) {
        runtime = jeiRuntime;
        HIDDEN.clear();
        PAGES.clear();
        // Unlock changes may arrive off the client thread, so refresh is queued on the client
        // executor.
        CoreUnlocks.clientChanged = () -> Minecraft.getInstance().execute(JeiUnlocks::refresh);
        refresh();
    }

    @Override
    public void onRuntimeUnavailable() {
        runtime = null;
        HIDDEN.clear();
        PAGES.clear();
        // Dropping the callback stops refreshes against a runtime that is gone.
        CoreUnlocks.clientChanged = null;
    }

    /** debug hook: open the recipe browser for this item id */
    public static void debugShow(String id) {
        IJeiRuntime jei = runtime;
        ResourceLocation key = ResourceLocation.tryParse(id.trim());
        if (jei == null || key == null || !BuiltInRegistries.ITEM.containsKey(key)) return;
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(key));
        jei.getRecipesGui().show(jei.getJeiHelpers().getFocusFactory()
                .createFocus(RecipeIngredientRole.OUTPUT, VanillaTypes.ITEM_STACK, stack));
    }

    private static void refresh() {
        IJeiRuntime jei = runtime;
        Player player = Minecraft.getInstance().player;
        // With no player, for example at the title screen, nothing changes and previously hidden
        // recipes stay hidden.
        if (jei == null || player == null) return;
        IRecipeManager recipes = jei.getRecipeManager();

        // Every recipe hidden last time is restored before recomputing, so items unlocked since
        // then reappear.
        for (var e : HIDDEN.entrySet()) recipes.unhideRecipes(e.getKey(), e.getValue());
        HIDDEN.clear();

        List<IFocus<ItemStack>> foci = new ArrayList<>();
        Map<Item, String> locked = new LinkedHashMap<>();
        // Checks one default stack per registered item. lockedBy gives a core name, or null when
        // the item is not locked.
        for (Item item : BuiltInRegistries.ITEM) {
            ItemStack stack = new ItemStack(item);
            String core = CoreUnlocks.lockedBy(player, stack);
            if (core == null) continue;
            locked.put(item, core);
            foci.add(jei.getJeiHelpers().getFocusFactory()
                    .createFocus(RecipeIngredientRole.OUTPUT, VanillaTypes.ITEM_STACK, stack));
        }
        // With nothing locked, the category scan is skipped. Its results would be empty anyway,
        // since every hidden recipe was just restored.
        if (!foci.isEmpty()) {
            for (IRecipeCategory<?> category : recipes.createRecipeCategoryLookup().get().toList()) {
                RecipeType<?> type = category.getRecipeType();
                // Information pages are left alone here so the lock pages added below are not
                // hidden.
                if (type.equals(RecipeTypes.INFORMATION)) continue;
                // Copied into a mutable list kept in HIDDEN, so the next refresh can unhide
                // exactly these recipes.
                List<Object> found = new ArrayList<>(
                        recipes.createRecipeLookup(type).limitFocus(foci).get().toList());
                if (found.isEmpty()) continue;
                recipes.hideRecipes(type, found);
                HIDDEN.put(type, found);
            }
        }

        List<IJeiIngredientInfoRecipe> add = new ArrayList<>();
        List<IJeiIngredientInfoRecipe> show = new ArrayList<>();
        List<IJeiIngredientInfoRecipe> hide = new ArrayList<>();
        for (var e : locked.entrySet()) {
            Info page = PAGES.get(e.getKey());
            if (page == null) {
                var typed = jei.getIngredientManager()
                        .createTypedIngredient(VanillaTypes.ITEM_STACK, new ItemStack(e.getKey()));
                // Items with no typed ingredient get no page and are skipped.
                if (typed.isEmpty()) continue;
                // The page body names the locking core through a translation key built from its
                // name.
                Component core = Component.translatable("block.trcores." + e.getValue());
                page = new Info(List.of(typed.get()), List.of(
                        Component.translatable("trcores.unlock.jei.title").withStyle(ChatFormatting.DARK_RED),
                        Component.translatable("trcores.unlock.jei.body", core)));
                PAGES.put(e.getKey(), page);
                add.add(page);
            } else {
                show.add(page);
            }
        }
        // Pages of items that are no longer locked are hidden rather than removed, so they can be
        // shown again later.
        for (var e : PAGES.entrySet()) {
            if (!locked.containsKey(e.getKey())) hide.add(e.getValue());
        }
        if (!add.isEmpty()) recipes.addRecipes(RecipeTypes.INFORMATION, add);
        if (!show.isEmpty()) recipes.unhideRecipes(RecipeTypes.INFORMATION, show);
        if (!hide.isEmpty()) recipes.hideRecipes(RecipeTypes.INFORMATION, hide);
    }
}
