// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private final ItemStack item;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(level);
        this.item = item;
        moveTo(x, y, z, 0, 0);
    }

    public ItemStack getItem() { return item; }

    public void setDefaultPickUpDelay() {}
    public void setExtendedLifetime() {}
    /**
     * Always 0 here, while Minecraft counts the item's age in ticks.
     */
    public int getAge() { return 0; }
}
