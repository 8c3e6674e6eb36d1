// Stand-in for NeoForge: only what this project calls; no game logic.
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted per creative tab; listeners add the items the tab shows. */
public class BuildCreativeModeTabContentsEvent extends Event implements IModBusEvent, CreativeModeTab.Output {
    private final ResourceKey<CreativeModeTab> tabKey;
    /**
     * One plain list with no visibility per stack; NeoForge keeps separate parent-tab and
     * search-tab entries.
     */
    private final List<ItemStack> entries = new ArrayList<>();

    public BuildCreativeModeTabContentsEvent(ResourceKey<CreativeModeTab> tabKey) { this.tabKey = tabKey; }

    public ResourceKey<CreativeModeTab> getTabKey() { return tabKey; }

    public List<ItemStack> getEntries() { return entries; }

    @Override public void accept(ItemLike item) { entries.add(new ItemStack(item)); }

    public void accept(ItemStack stack) { entries.add(stack); }
}
