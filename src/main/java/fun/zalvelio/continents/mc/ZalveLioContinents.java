/*
 * Entry point that NeoForge builds once with the mod's own event bus and container; it wires
 * everything else during that construction and does no work of its own afterwards. Registration,
 * data pack and config hooks go on the mod bus, while gameplay, client and optional-mod listeners
 * go on the game bus NeoForge.EVENT_BUS. Two private handlers finish the job: addPack supplies the
 * built-in server data pack, and selfCheck runs once the server has started. selfCheck logs
 * whether the continents layout is in effect, then starts the world map data on a background
 * thread and times the sea storm placement.
 */
package fun.zalvelio.continents.mc;

import com.mojang.logging.LogUtils;

import fun.zalvelio.continents.core.ContinentParams;
import fun.zalvelio.continents.mc.client.AcidRainClient;
import fun.zalvelio.continents.mc.client.ClientMap;
import fun.zalvelio.continents.mc.client.ClientTeam;
import fun.zalvelio.continents.mc.client.ClientTitles;
import fun.zalvelio.continents.mc.client.ColdClient;
import fun.zalvelio.continents.mc.client.CursedClient;
import fun.zalvelio.continents.mc.client.GasClient;
import fun.zalvelio.continents.mc.client.HeatClient;
import fun.zalvelio.continents.mc.client.Minimap;
import fun.zalvelio.continents.mc.client.MoonClient;
import fun.zalvelio.continents.mc.client.QuakeClient;
import fun.zalvelio.continents.mc.client.StormClient;
import fun.zalvelio.continents.mc.client.WindClient;
import fun.zalvelio.continents.mc.client.WorldMarkers;

import java.util.Optional;

import net.minecraft.Util;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DataPackRegistryEvent;

import org.slf4j.Logger;

/**
 * Taken Realm Continents: mod entry point. Registers the registries, the
 * built-in data pack, the configs, the network payloads and all event
 * listeners, and checks on server start whether the continents are active.
 */
@Mod(ZalveLioContinents.MOD_ID)
public final class ZalveLioContinents {
	public static final String MOD_ID = "zalvelio_continents";
	private static final Logger LOGGER = LogUtils.getLogger();

	public ZalveLioContinents(IEventBus modBus, ModContainer container) {
		LOGGER.info("{} loading (core {})", "Taken Realm Continents", 2);

		// Attached to modBus inside the constructor so that they take part in the mod bus's
		// registration, which happens after construction.
		ModRegistries.DENSITY_FUNCTION_TYPES.register(modBus);
		ModRegistries.FEATURES.register(modBus);

		// Makes SETTINGS a registry whose entries are read from data packs and decoded with
		// SETTINGS_CODEC.
		modBus.addListener((DataPackRegistryEvent.NewRegistry event) ->
				event.dataPackRegistry(ModRegistries.SETTINGS, ModRegistries.SETTINGS_CODEC));
		// Our built-in data pack, see addPack.
		modBus.addListener(ZalveLioContinents::addPack);

		// Common config; its spec is the one the Loading listener below watches for.
		container.registerConfig(ModConfig.Type.COMMON, Config.SPEC);
		// Client-side settings.
		container.registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC);
		// Migrate old values of the common config when it loads.
		modBus.addListener((ModConfigEvent.Loading event) -> {
			// Loading fires for each config this mod registers, the client one too, so the spec
			// comparison limits migration to the common config. Loading covers only the first
			// load, not a later reload.
			if (event.getConfig().getSpec() == Config.SPEC) Config.migrate();
		});

		// Network payloads, protocol version "17".
		modBus.addListener((RegisterPayloadHandlersEvent event) -> event
				.registrar("17")
				.optional() // clients without the mod may still connect
				.playToClient(AreaTitlePayload.TYPE, AreaTitlePayload.STREAM_CODEC,
						(payload, context) -> ClientTitles.handle(payload, context))
				.playToClient(MapPayload.TYPE, MapPayload.STREAM_CODEC,
						(payload, context) -> ClientMap.handle(payload, context))
				.playToClient(StormPayload.TYPE, StormPayload.STREAM_CODEC,
						(payload, context) -> StormClient.handle(payload, context))
				.playToClient(ColdPayload.TYPE, ColdPayload.STREAM_CODEC,
						(payload, context) -> ColdClient.handle(payload, context))
				.playToClient(HeatPayload.TYPE, HeatPayload.STREAM_CODEC,
						(payload, context) -> HeatClient.handle(payload, context))
				.playToClient(WindGustPayload.TYPE, WindGustPayload.STREAM_CODEC,
						(payload, context) -> WindClient.handle(payload, context))
				.playToClient(QuakePayload.TYPE, QuakePayload.STREAM_CODEC,
						(payload, context) -> QuakeClient.handle(payload, context))
				.playToClient(MapMarksPayload.TYPE, MapMarksPayload.STREAM_CODEC,
						(payload, context) -> ClientMap.handleMarks(payload, context))
				.playToServer(MapRequestPayload.TYPE, MapRequestPayload.STREAM_CODEC,
						MapRequests::handle)
				.playToClient(MapMarkerStylesPayload.TYPE, MapMarkerStylesPayload.STREAM_CODEC,
						(payload, context) -> ClientMap.handleMarkerStyles(payload, context))
				.playToServer(MapMarkerEditPayload.TYPE, MapMarkerEditPayload.STREAM_CODEC,
						MapRequests::editMarker)
				.playToServer(MapMarkPayload.TYPE, MapMarkPayload.STREAM_CODEC,
						MapRequests::mark)
				.playToClient(MoonPayload.TYPE, MoonPayload.STREAM_CODEC,
						(payload, context) -> MoonClient.handle(payload, context))
				// Teams.
				.playToServer(TeamRequestPayload.TYPE, TeamRequestPayload.STREAM_CODEC,
						TeamService::handle)
				.playToClient(TeamPayload.TYPE, TeamPayload.STREAM_CODEC,
						(payload, context) -> ClientTeam.handle(payload, context))
				.playToClient(AcidRainPayload.TYPE, AcidRainPayload.STREAM_CODEC,
						(payload, context) -> AcidRainClient.handle(payload, context))
				.playToClient(GasPayload.TYPE, GasPayload.STREAM_CODEC,
						(payload, context) -> GasClient.handle(payload, context)));

		// The island moons.
		IslandMoons.init();
		// Game-bus listeners grouped by feature. Each addListener takes its event type from the
		// method reference's parameter, so a wrong signature fails here at construction.
		NeoForge.EVENT_BUS.addListener(IslandMoons::onPlayerTick);
		NeoForge.EVENT_BUS.addListener(IslandMoons::onLogout);
		NeoForge.EVENT_BUS.addListener(IslandMoons::onFinalizeSpawn);
		NeoForge.EVENT_BUS.addListener(IslandMoons::onServerTick);

		// The acid rain.
		NeoForge.EVENT_BUS.addListener(AcidRain::onServerTick);
		NeoForge.EVENT_BUS.addListener(AcidRain::onLogout);

		// The island gas.
		NeoForge.EVENT_BUS.addListener(IslandGas::onServerTick);
		NeoForge.EVENT_BUS.addListener(IslandGas::onLogout);

		// Island protection.
		NeoForge.EVENT_BUS.addListener(IslandGuard::onBreak);
		NeoForge.EVENT_BUS.addListener(IslandGuard::onPlace);
		NeoForge.EVENT_BUS.addListener(IslandGuard::onRightClickBlock);
		NeoForge.EVENT_BUS.addListener(IslandGuard::onRightClickItem);
		NeoForge.EVENT_BUS.addListener(IslandGuard::onEntityInteract);
		NeoForge.EVENT_BUS.addListener(IslandGuard::onEntityInteractSpecific);
		NeoForge.EVENT_BUS.addListener(IslandGuard::onAttack);
		NeoForge.EVENT_BUS.addListener(IslandGuard::onProjectile);
		NeoForge.EVENT_BUS.addListener(IslandGuard::onTrample);
		NeoForge.EVENT_BUS.addListener(IslandGuard::onExplosion);
		NeoForge.EVENT_BUS.addListener(IslandGuard::onGrief);
		NeoForge.EVENT_BUS.addListener(IslandGuard::onEntityJoin);
		NeoForge.EVENT_BUS.addListener(IslandGuard::onLogout);

		// The cursed island.
		NeoForge.EVENT_BUS.addListener(CursedIsland::onLevelLoad);
		NeoForge.EVENT_BUS.addListener(CursedIsland::onServerStopped);

		NeoForge.EVENT_BUS.addListener(SpawnHandler::onCreateSpawn);

		// Area titles and discovery.
		NeoForge.EVENT_BUS.addListener(AreaTitles::onPlayerTick);
		NeoForge.EVENT_BUS.addListener(Discovery::onChunkWatch);
		NeoForge.EVENT_BUS.addListener(Discovery::onPlayerTick);
		NeoForge.EVENT_BUS.addListener(Discovery::onLogin);
		// Storms.
		NeoForge.EVENT_BUS.addListener(StormService::onPlayerTick);
		NeoForge.EVENT_BUS.addListener(StormService::onStruck);
		NeoForge.EVENT_BUS.addListener(StormService::onLogout);
		// Cold.
		NeoForge.EVENT_BUS.addListener(ColdService::onPlayerTick);
		NeoForge.EVENT_BUS.addListener(ColdService::onDrink);
		// Heat.
		NeoForge.EVENT_BUS.addListener(HeatService::onPlayerTick);
		NeoForge.EVENT_BUS.addListener(HeatService::onDrink);
		// Wind gusts.
		NeoForge.EVENT_BUS.addListener(WindService::onPlayerTick);
		NeoForge.EVENT_BUS.addListener(WindService::onLogout);
		// Ender pearl restrictions.
		NeoForge.EVENT_BUS.addListener(PearlGuard::onPearl);
		// Quakes.
		NeoForge.EVENT_BUS.addListener(QuakeService::onPlayerTick);
		NeoForge.EVENT_BUS.addListener(QuakeService::onLogout);
		// Achievements.
		NeoForge.EVENT_BUS.addListener(Achievements::onPlayerTick);
		// LOWEST priority together with receiveCanceled true means Achievements sees each death
		// after every other listener, even one that another listener has canceled.
		NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, true,
				LivingDeathEvent.class, Achievements::onDeath);
		// True on the physical client, which includes singleplayer with its integrated server.
		// Client classes are set up only inside this branch, and some of them get modBus for their
		// mod-bus events.
		if (FMLEnvironment.dist.isClient()) {
			NeoForge.EVENT_BUS.addListener(ClientTitles::onClientTick);
			// The world map.
			ClientMap.init(modBus);
			// Teams on the client.
			ClientTeam.init();
			// The minimap and the world markers.
			Minimap.init(modBus);
			WorldMarkers.init(modBus);
			StormClient.init();
			ColdClient.init(modBus);
			HeatClient.init(modBus);
			WindClient.init();
			QuakeClient.init();
			MoonClient.init();
			CursedClient.init();
			AcidRainClient.init();
			GasClient.init();
		}
		// Registered outside the client branch, so it also runs on dedicated servers.
		NeoForge.EVENT_BUS.addListener(AreaTitles::onLogout);
		// Sable is optional.
		if (ModList.get().isLoaded("sable")) {
			// Registered only when a mod with the id sable is loaded.
			NeoForge.EVENT_BUS.addListener(StormAir::onServerTick);
			NeoForge.EVENT_BUS.addListener(StormAir::onServerStopped);
			SableTurbulence.init();
		}
		// LuckPerms is optional: the tab names show the rank in front
		TabNames.init();
		// TabNames registers its tab name, tick and logout listeners either way. It asks
		// LuckPermsRanks for a prefix only when luckperms is loaded, the same condition that
		// guards this init.
		if (ModList.get().isLoaded("luckperms")) LuckPermsRanks.init();

		// Lifecycle hooks for the imported island: before server start, on each level load and
		// after the server stops.
		NeoForge.EVENT_BUS.addListener(ImportedIsland::onServerAboutToStart);
		NeoForge.EVENT_BUS.addListener(ImportedIsland::onLevelLoad);
		NeoForge.EVENT_BUS.addListener(ImportedIsland::onServerStopped);

		// Runs every time the server builds its command dispatcher, so the command is added to
		// each new one.
		NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) ->
				ContinentsCommand.register(event.getDispatcher()));

		// Runs once the server has fully started, so the overworld and its generator exist.
		NeoForge.EVENT_BUS.addListener(ZalveLioContinents::selfCheck);

		// Only with the system property zalvelio_continents.selftest:
		// register the game tests and run the self test on server start.
		if (Boolean.getBoolean("zalvelio_continents.selftest")) {
			// Boolean.getBoolean is true only when the JVM property is set to "true", ignoring
			// case, for example -Dzalvelio_continents.selftest=true. Otherwise neither the game
			// tests nor the self test are registered.
			modBus.addListener((RegisterGameTestsEvent event) ->
					event.register(SelfTest.Placeholder.class));
			NeoForge.EVENT_BUS.addListener((ServerStartedEvent event) ->
					SelfTest.run(event.getServer()));
		}
	}

	/**
	 * Folder inside this mod's file that holds the built-in data pack.
	 */
	private static final String PACK_DIR = "zalvelio_continents_pack";

	/** Adds our built-in server data pack, always enabled, at the top. */
	private static void addPack(AddPackFindersEvent event) {
		// The event also fires for client resource packs; only server data gets the pack.
		if (event.getPackType() != PackType.SERVER_DATA) return;
		// Resolves the folder inside this mod's own file, found by MOD_ID.
		var path = ModList.get().getModFileById(MOD_ID).getFile()
				.findResource(PACK_DIR);
		// readMetaAndCreate reads the pack's metadata and gives null if that fails.
		// PackSelectionConfig(true, TOP, false) makes the pack required, so it is always enabled,
		// and places it on top so its files override lower packs. It is still movable, which is
		// why selfCheck's message asks whether it was moved below Tectonic's.
		var pack = Pack.readMetaAndCreate(
				new PackLocationInfo(MOD_ID,
						Component.literal("Taken Realm Continents"),
						PackSource.BUILT_IN, Optional.empty()),
				new PathPackResources.PathResourcesSupplier(path),
				PackType.SERVER_DATA,
				new PackSelectionConfig(true, Pack.Position.TOP, false));
		// With no pack, nothing is added; the server still starts, and selfCheck will then most
		// likely report NOT ACTIVE.
		if (pack == null) {
			LOGGER.error("{}: built-in pack {} could not be read", "Taken Realm Continents", path);
			return;
		}
		// The repository source hands this one pack to the repository each time it is queried.
		event.addRepositorySource(consumer -> consumer.accept(pack));
	}

	/**
	 * Logs whether our layout is active, with the continents seed and the
	 * number of continents and island groups, and starts the world map data.
	 */
	private static void selfCheck(ServerStartedEvent event) {
		var server = event.getServer();
		var overworld = server.overworld();

		// Per the error below, a null template means the tectonic:noise entry of that name is not
		// this mod's.
		var rawContinents = ContinentsAccess.template(overworld, ModRegistries.RAW_CONTINENTS);
		var rawIslands = ContinentsAccess.template(overworld, ModRegistries.RAW_ISLANDS);

		// Both templates are needed before going on. The log lists the selected pack ids so that
		// pack order can be checked.
		if (rawContinents == null || rawIslands == null) {
			LOGGER.error("{}: NOT ACTIVE - tectonic:noise/raw_continents or raw_islands is not ours (is Tectonic installed? was the '{}' data pack moved below Tectonic's?). Selected packs: {}", "Taken Realm Continents", MOD_ID, server.getPackRepository().getSelectedIds());
			return;
		}
		// Only logged; the check goes on, but island placement will not line up with the
		// continents.
		if (!rawContinents.settings().equals(rawIslands.settings()))
			LOGGER.error("{}: raw_continents and raw_islands use different continent_settings, islands will not match", "Taken Realm Continents");
		// Per the log line, null means the overworld generator is not noise based. Its class name
		// is logged, and nothing further starts.
		var found = ContinentsAccess.find(overworld);
		if (found == null) {
			LOGGER.info("{}: off in this world: its overworld is not generated from noise ({}), so it has no continents", "Taken Realm Continents", overworld.getChunkSource().getGenerator().getClass().getSimpleName());
			return;
		}
		// Compute the names here and log how long that took.
		var t0 = System.nanoTime();
		// Computing the names here, before the log line, is what makes the timing meaningful.
		// Integer division turns nanoseconds into whole milliseconds, for example 2_750_000 ns
		// gives 2 ms.
		var groups = ContinentsAccess.names(found).groups().size();
		LOGGER.info("{}: active, continents seed {}, {} continents and {} island groups in a {} block world (names in {} ms)", "Taken Realm Continents", found.seed(), found.generator().continents().size(), groups, found.generator().params().get(ContinentParams.P.WORLD_SIZE), (System.nanoTime() - t0) / 1_000_000);
		// The world map data is prepared on a background thread.
		Util.backgroundExecutor().execute(() -> {
			// Inside the background task a failure is caught and logged with the mod's name,
			// instead of being left to the executor.
			try {
				// Runs on Util.backgroundExecutor so that building the map data does not hold up
				// the server thread after start.
				MapService.base(overworld, found);
			} catch (Exception e) {
				LOGGER.error("{}: world map data failed", "Taken Realm Continents", e);
			}
		});
		// Sea storms, timed as well.
		t0 = System.nanoTime();
		// t0 was reset just before, so the logged time covers only sea storm placement, not the
		// map task's submission. When seaStorms gives null, nothing is logged.
		var seas = ContinentsAccess.seaStorms(found.generator());
		if (seas != null) LOGGER.info("{}: {} sea storms (placed in {} ms)", "Taken Realm Continents", seas.storms().size(), (System.nanoTime() - t0) / 1_000_000);
	}
}
