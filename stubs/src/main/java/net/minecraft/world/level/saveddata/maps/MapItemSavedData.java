// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;

public class MapItemSavedData {
    /** Adds a marker at the position to the map stack (no map data here). */
    public static void addTargetDecoration(ItemStack map, BlockPos target, String type, Holder<MapDecorationType> decoration) {}
}
