package fun.zalvelio.continents.mc;

import com.mojang.logging.LogUtils;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.PlayerTeam;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * The player list name: an optional rank prefix, the name, then a row of
 * icons for the dimension and the player's status.
 *
 * The icons are glyphs of their own font ({@link #FONT}). Everything here
 * runs on the server.
 */
public final class TabNames {
	private static final Logger LOGGER = LogUtils.getLogger();

	/** Our icon font. */
	public static final ResourceLocation FONT = ModRegistries.id("tab_icons");

	/** The player is in the overworld. */
	public static final String OVERWORLD = "\uE000",
			/** The player is in the End. */
			END = "\uE001",
			/** The player has not moved in a while. */
			AWAY = "\uE002",
			/** The player is knocked down (PlayerRevive). */
			DOWNED = "\uE003";

	/** Away after three minutes without any activity, in milliseconds. */
	static final long AWAY_AFTER = 3 * 60 * 1000;

	/** Names are refreshed once every this many ticks. */
	private static final int REFRESH = 20;

	/** Someone's last motion, and since when nothing changed about them. */
	static final class Activity {
		/**
		 * Last seen head rotation, compared on the next update to detect looking around.
		 */
		private float yRot;
		private float xRot;
		private long action;
		/**
		 * Below zero means never updated, so the first update always counts as activity.
		 */
		private long activeAt = -1;
		private boolean away;

		/** True whenever the player is away. */
		boolean update(ServerPlayer player, long now) {
			// Turns under half a degree are ignored, so tiny drift in rotation does not keep
			// someone active.
			var moved = Math.abs(player.getYRot() - this.yRot) > 0.5f
					|| Math.abs(player.getXRot() - this.xRot) > 0.5f;
			// Any turn or new action restarts the idle clock.
			if (this.activeAt < 0 || moved || player.getLastActionTime() != this.action)
				this.activeAt = now;
			this.yRot = player.getYRot();
			this.xRot = player.getXRot();
			this.action = player.getLastActionTime();
			// Away once idle for AWAY_AFTER or longer: 3 * 60 * 1000 = 180000 ms. Updates run
			// every REFRESH ticks, so the icon may appear up to one refresh late.
			this.away = now - this.activeAt >= AWAY_AFTER;
			return this.away;
		}
	}

	/**
	 * One entry per online player, added on their first refresh tick and removed on logout (see
	 * init).
	 */
	private static final Map<UUID, Activity> ACTIVITY = new ConcurrentHashMap<>();

	private TabNames() {}

	static void init() {
		NeoForge.EVENT_BUS.addListener(TabNames::onTabName);
		NeoForge.EVENT_BUS.addListener(TabNames::onServerTick);
		NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event)
				-> ACTIVITY.remove(event.getEntity().getUUID()));
	}

	/** The row of icons after a name: dimension, then status. */
	public static Component icons(ResourceKey<Level> dimension,
								  boolean away, boolean downed) {
		var s = new StringBuilder();
		// Only the overworld and the End get a dimension icon; any other dimension shows none.
		if (dimension == Level.OVERWORLD) s.append(OVERWORLD);
		else if (dimension == Level.END) s.append(END);
		if (away) s.append(AWAY);
		if (downed) s.append(DOWNED);
		// The font and colour sit on this component only, so the prefix and name keep their own
		// style.
		return Component.literal(s.toString())
				.setStyle(Style.EMPTY.withFont(FONT).withColor(ChatFormatting.WHITE));
	}

	/**
	 * The rank prefix (if any), the name, and the icons (if any), separated
	 * by spaces.
	 */
	public static Component name(@Nullable String prefix, Component name,
								 Component icons) {
		var out = Component.empty();
		// A null or blank prefix adds nothing, so the name never starts with a stray space.
		if (prefix != null && !prefix.isBlank()) out.append(Ranks.parse(prefix)).append(" ");
		out.append(name);
		// With no icons (other dimension, active, not downed) no trailing space is added.
		if (!icons.getString().isEmpty()) out.append(" ").append(icons);
		return out;
	}

	private static void onTabName(PlayerEvent.TabListNameFormat event) {
		// Only server players are handled; other players keep the name the event already has.
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		// LuckPermsRanks is called only when LuckPerms is loaded.
		var prefix = ModList.get().isLoaded("luckperms") ? LuckPermsRanks.prefix(player) : null;
		// Null until the first refresh tick after login; that counts as not away.
		var activity = ACTIVITY.get(player.getUUID());
		// A display name set by an earlier listener is kept; otherwise the team-formatted profile
		// name is used.
		var name = event.getDisplayName() != null ? event.getDisplayName()
				: PlayerTeam.formatNameForTeam(player.getTeam(),
						Component.literal(player.getGameProfile().getName()));
		event.setDisplayName(name(prefix, name,
				icons(player.level().dimension(),
						activity != null && activity.away, downed(player))));
	}

	/** Activity tracking, then refreshed names. */
	private static void onServerTick(ServerTickEvent.Post event) {
		var server = event.getServer();
		// Runs only every REFRESH ticks, so at 20 ticks a second this is once a second.
		if (server.getTickCount() % REFRESH != 0) return;
		var now = Util.getMillis();
		for (var player : server.getPlayerList().getPlayers()) {
			ACTIVITY.computeIfAbsent(player.getUUID(), unused -> new Activity())
					.update(player, now);
			// Refreshing fires TabListNameFormat, so onTabName runs with the activity just
			// updated.
			player.refreshTabListName();
		}
	}

	/** PlayerRevive's knocked-down check, looked up once by reflection. */
	@Nullable private static MethodHandle bleeding;
	/**
	 * Set on the first call even if the lookup fails, so the lookup is never retried.
	 */
	private static boolean bleedingLooked;

	static boolean downed(Player player) {
		if (!bleedingLooked) {
			bleedingLooked = true;
			if (ModList.get().isLoaded("playerrevive")) {
				try {
					bleeding = MethodHandles.publicLookup().findStatic(
							Class.forName("team.creative.playerrevive.server.PlayerReviveServer"),
							"isBleeding",
							MethodType.methodType(boolean.class, Player.class));
				} catch (ReflectiveOperationException | LinkageError e) {
					LOGGER.warn("{}: PlayerRevive is installed, but its isBleeding is not there: no knocked-down icon", "Taken Realm Continents", e);
				}
			}
		}
		if (bleeding == null) return false;
		try {
			// invokeExact needs the exact declared types: a Player argument and a boolean result
			// cast.
			return (boolean) bleeding.invokeExact(player);
		} catch (Throwable e) {
			// Any failure of the call counts as not downed.
			return false;
		}
	}
}
