// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    private final Properties properties;

    public Item(Properties properties) { this.properties = properties; }

    @Override public Item asItem() { return this; }


    public String getDescriptionId() {
        var id = BuiltInRegistries.ITEM.getKey(this);
        // Unregistered items give "item.unregistered" here; Minecraft's defaulted item registry
        // never returns null.
        return id == null ? "item.unregistered" : "item." + id.getNamespace() + "." + id.getPath();
    }

    @Override public String toString() {
        var id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? getClass().getSimpleName() : id.toString();
    }

    public static class Properties {
        Rarity rarity = Rarity.COMMON;

        public Properties rarity(Rarity r) { rarity = r; return this; }
    }
}
