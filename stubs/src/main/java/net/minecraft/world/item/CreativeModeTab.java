// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.item;

/** A creative inventory tab. */
public class CreativeModeTab {
    public interface Output {
        void accept(net.minecraft.world.level.ItemLike item);
    }
}
