// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.item;

/** A creative inventory tab. */
public class CreativeModeTab {
    public interface Output {
        void accept(net.minecraft.world.level.ItemLike item);
    }

    public static Builder builder() { return new Builder(); }

    public interface ItemDisplayParameters {}

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }

    /** Keeps the title, icon and item generator of the tab. */
    public static class Builder {
        private net.minecraft.network.chat.Component title;
        private java.util.function.Supplier<net.minecraft.world.item.ItemStack> icon;
        private DisplayItemsGenerator items;

        public Builder title(net.minecraft.network.chat.Component title) { this.title = title; return this; }
        public Builder icon(java.util.function.Supplier<net.minecraft.world.item.ItemStack> icon) { this.icon = icon; return this; }
        public Builder displayItems(DisplayItemsGenerator items) { this.items = items; return this; }
        /**
         * Builds a tab that keeps none of the builder's settings, unlike Minecraft.
         */
        public CreativeModeTab build() { return new CreativeModeTab(); }
    }
}
