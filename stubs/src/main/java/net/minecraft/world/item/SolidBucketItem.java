// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.item;

public class SolidBucketItem extends BlockItem {
    public SolidBucketItem(net.minecraft.world.level.block.Block block, Properties properties) { super(block, properties); }
}
