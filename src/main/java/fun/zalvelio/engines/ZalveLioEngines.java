package fun.zalvelio.engines;

import com.simibubi.create.AllCreativeModeTabs;
import com.simibubi.create.api.stress.BlockStressValues;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;

/**
 * Mod entry point: registers content, the server config and the mod bus listeners.
 */
@Mod(ZalveLioEngines.MOD_ID)
public final class ZalveLioEngines {

    public static final String MOD_ID = "zalvelio_engines";

    public ZalveLioEngines(IEventBus modBus, ModContainer container) {
        ModContent.register(modBus);
        // A server config is read per world. Until it loads, baguaCapacity holds BAGUA_DEFAULT.
        container.registerConfig(ModConfig.Type.SERVER, EnginesConfig.SPEC);
        modBus.addListener(EnginesConfig::onLoad);
        modBus.addListener(EnginesConfig::onReload);
        modBus.addListener(ZalveLioEngines::setup);
        modBus.addListener(ZalveLioEngines::creativeTab);
    }

    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }

    /** Registers the engine's stress capacity with Create, read from the cached config value. */
    private static void setup(FMLCommonSetupEvent e) {
        // enqueueWork moves the registration onto the main thread, since common setup runs in
        // parallel across mods. The supplier reads the cache on every call, so a reload takes
        // effect without registering again.
        e.enqueueWork(() ->
            BlockStressValues.CAPACITIES.register(ModContent.BAGUA_ENGINE.get(), () -> EnginesConfig.baguaCapacity));
    }

    /** Adds the engine item to Create's base creative tab. */
    private static void creativeTab(BuildCreativeModeTabContentsEvent e) {
        if (e.getTabKey() == AllCreativeModeTabs.BASE_CREATIVE_TAB.getKey())
            e.accept(ModContent.BAGUA_ENGINE_ITEM.get());
    }

    // True if the config event belongs to this mod's spec.
    static boolean ours(ModConfigEvent e) { return e.getConfig().getSpec() == EnginesConfig.SPEC; }
}
