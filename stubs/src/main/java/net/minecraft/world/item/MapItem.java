// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.item;

import net.minecraft.world.level.Level;

public class MapItem extends Item {
    public MapItem(Properties properties) { super(properties); }

    /** A filled map centred on the position (here a plain map stack). */
    public static ItemStack create(Level level, int x, int z, byte scale, boolean trackPosition, boolean unlimitedTracking) {
        return new ItemStack(Items.FILLED_MAP);
    }

    /**
     * Draws nothing here.
     */
    public static void renderBiomePreviewMap(net.minecraft.server.level.ServerLevel level, ItemStack map) {}
}
