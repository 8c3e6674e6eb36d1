// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.item.alchemy;

import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Holds only the potion, not Minecraft's custom colour or effects.
 */
public record PotionContents(Optional<Holder<Potion>> potion) {
    public boolean is(Holder<Potion> p) { return potion.isPresent() && potion.get().equals(p); }
    public static ItemStack createItemStack(Item item, Holder<Potion> potion) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.POTION_CONTENTS, new PotionContents(Optional.of(potion)));
        return stack;
    }
}
