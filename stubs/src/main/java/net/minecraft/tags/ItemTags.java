// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class ItemTags {
    public static final TagKey<Item> FREEZE_IMMUNE_WEARABLES = TagKey.create(Registries.ITEM, ResourceLocation.withDefaultNamespace("freeze_immune_wearables"));
}
