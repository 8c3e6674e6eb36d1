/*
 * Sets the mod up when the loader constructs it. It registers the server config, the registries
 * and the network payload handler on the mod bus. It then attaches static tick, logout, damage,
 * unload and server lifecycle handlers to the global NeoForge bus. The Create guard waits until
 * common setup and runs only if Create is loaded.
 */
package fun.zalvelio.cores;

import com.mojang.logging.LogUtils;

import fun.zalvelio.cores.activation.CoreActivation;
import fun.zalvelio.cores.activation.CoreAura;
import fun.zalvelio.cores.activation.CoreCommands;
import fun.zalvelio.cores.activation.DragonAssault;
import fun.zalvelio.cores.activation.EnderKeeper;
import fun.zalvelio.cores.activation.EnderSummon;
import fun.zalvelio.cores.heart.HeartManager;
import fun.zalvelio.cores.network.ActivationPayload;
import fun.zalvelio.cores.protect.CreateGuard;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

/**
 * Punto d’ingresso della mod: configurazione, registri e listener degli eventi.
 */
@Mod("trcores")
public final class ZalveLioCores {
    public static final String MOD_ID = "trcores";
    public static final Logger LOGGER = LogUtils.getLogger();

    public ZalveLioCores(IEventBus modBus, ModContainer container) {
        // As a SERVER config, its values are loaded with each world's server rather than at game
        // start.
        container.registerConfig(ModConfig.Type.SERVER, CoresConfig.SPEC);
        CoreRegistry.register(modBus);
        // Listeners on modBus receive loading-time events, while those on NeoForge.EVENT_BUS
        // receive in-game events such as ticks, logouts and damage.
        modBus.addListener(ActivationPayload::register);
        NeoForge.EVENT_BUS.addListener(CoreCommands::register);
        NeoForge.EVENT_BUS.addListener(CoreActivation::onLogout);
        NeoForge.EVENT_BUS.addListener(CoreAura::onServerTick);
        NeoForge.EVENT_BUS.addListener(CoreAura::onLevelUnload);
        NeoForge.EVENT_BUS.addListener(CoreAura::onServerStopping);
        NeoForge.EVENT_BUS.addListener(HeartManager::onServerTick);
        NeoForge.EVENT_BUS.addListener(HeartManager::onServerStopping);
        NeoForge.EVENT_BUS.addListener(HeartManager::onServerStarted);
        NeoForge.EVENT_BUS.addListener(EnderKeeper::onLevelTick);
        NeoForge.EVENT_BUS.addListener(DragonAssault::onLevelTick);
        NeoForge.EVENT_BUS.addListener(DragonAssault::onDamage);
        NeoForge.EVENT_BUS.addListener(EnderSummon::onLogout);
        // La protezione per Create si registra solo se la mod è presente.
        modBus.addListener((FMLCommonSetupEvent event) -> {
            // enqueueWork defers registration to the main thread after parallel setup, and the
            // check keeps Create's classes untouched when the mod is absent.
            if (ModList.get().isLoaded("create"))
                event.enqueueWork(CreateGuard::register);
        });
    }

    /**
     * Every id is namespaced under MOD_ID, so id("core") gives trcores:core.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }
}
