// Stand-in for Create: only what this project calls; no game logic.
package com.simibubi.create;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class AllCreativeModeTabs {
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> BASE_CREATIVE_TAB =
        DeferredHolder.create(Registries.CREATIVE_MODE_TAB, ResourceLocation.fromNamespaceAndPath("create", "base"));

    static {
        // Fills the tab in when the class loads; Create registers it through a DeferredRegister.
        BuiltInRegistries.CREATIVE_MODE_TAB.register(BASE_CREATIVE_TAB.getId(), new CreativeModeTab());
    }

    private AllCreativeModeTabs() {}
}
