// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.item.crafting;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;


/** A recipe. */
public interface Recipe<I> {

    default boolean isSpecial() { return false; }

    ItemStack getResultItem(HolderLookup.Provider registries);
}
