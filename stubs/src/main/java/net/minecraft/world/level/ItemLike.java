// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item asItem();
}
