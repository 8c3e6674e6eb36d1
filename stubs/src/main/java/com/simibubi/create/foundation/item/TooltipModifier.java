// Stand-in for Create: only what this project calls; no game logic.
package com.simibubi.create.foundation.item;

import com.simibubi.create.api.registry.SimpleRegistry;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/** Adds lines to an item's tooltip. */
@FunctionalInterface
public interface TooltipModifier {
    SimpleRegistry<Item, TooltipModifier> REGISTRY = new SimpleRegistry<>();

    void modify(ItemTooltipEvent context);

    default TooltipModifier andThen(TooltipModifier after) {
        return e -> {
            modify(e);
            after.modify(e);
        };
    }
}
