// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.item.trading;

import java.util.Optional;
import net.minecraft.world.item.ItemStack;

/** One trade of a villager. */
public class MerchantOffer {
    private final ItemCost baseCost;
    private final Optional<ItemCost> costB;
    private final ItemStack result;

    /**
     * The uses, xp and price multiplier are dropped here.
     */
    public MerchantOffer(ItemCost baseCost, Optional<ItemCost> costB, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this.baseCost = baseCost;
        this.costB = costB;
        this.result = result;
    }

    public ItemStack getResult() { return result; }
}
