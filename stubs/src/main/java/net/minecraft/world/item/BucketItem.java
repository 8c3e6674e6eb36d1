// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.item;

public class BucketItem extends Item {
    public BucketItem(Properties properties) { super(properties); }
}
