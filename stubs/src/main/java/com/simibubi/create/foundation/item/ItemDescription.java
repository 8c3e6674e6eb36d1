// Stand-in for Create: only what this project calls; no game logic.
package com.simibubi.create.foundation.item;

import net.createmod.catnip.lang.FontHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/** An item's description from its language keys. */
public final class ItemDescription {
    private ItemDescription() {}

    /** Adds the item's summary line (key "<description id>.tooltip.summary"). */
    public static class Modifier implements TooltipModifier {
        private final Item item;

        /**
         * The palette is ignored here; Create's modifier styles the text with it.
         */
        public Modifier(Item item, FontHelper.Palette palette) { this.item = item; }

        @Override
        public void modify(ItemTooltipEvent context) {
            context.getToolTip().add(Component.translatable(item.getDescriptionId() + ".tooltip.summary"));
        }
    }
}
