// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.item.trading;

import net.minecraft.world.level.ItemLike;

/** What a villager asks for. */
public record ItemCost(ItemLike item, int count) {
    public ItemCost(ItemLike item) { this(item, 1); }
}
