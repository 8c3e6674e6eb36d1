/*
 * Looks up a player's FTB Teams party or server team through reflection and flattens it into a
 * Team record holding id, plain name, RGB colour and member set. loaded() checks that the mod is
 * present, then bind() resolves the reflective Methods once under a class lock. After that first
 * attempt, ready or broken fixes the outcome for the rest of the run. teamOf routes each lookup
 * through those cached Methods and yields null on any absence or failure, and teammates builds its
 * answer on teamOf.
 */
package fun.zalvelio.continents.mc;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;

/** Soft bridge to FTB Teams. Optional: without it every player is solo. Reflective, so missing or changed API means teams are off, never a crash. */
final class FtbTeams {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Set only after every Method field below has been assigned, so true means all of them are
     * usable.
     */
    private static volatile boolean ready;
    /**
     * Latched on the first failed bind, so later calls skip reflection and the warning is logged
     * once.
     */
    private static boolean broken;

    private static Method api;
    private static Method managerLoaded;
    private static Method manager;
    private static Method teamForPlayer;
    private static Method party;
    private static Method server;
    private static Method teamId;
    private static Method name;
    private static Method coloredName;
    private static Method members;

    private FtbTeams() {}

    record Team(UUID id, String name, int color, Set<UUID> members) {}

    static boolean loaded() {
        // Short-circuits, so bind() and its Class.forName calls never run when the mod id is
        // absent.
        return ModList.get().isLoaded("ftbteams") && bind();
    }

    private static synchronized boolean bind() {
        // Any call after the first attempt just returns the cached result.
        if (ready || broken) {
            return ready;
        }
        try {
            Class<?> apiClass = Class.forName("dev.ftb.mods.ftbteams.api.FTBTeamsAPI");
            Class<?> apiIf = Class.forName("dev.ftb.mods.ftbteams.api.FTBTeamsAPI$API");
            Class<?> managerIf = Class.forName("dev.ftb.mods.ftbteams.api.TeamManager");
            Class<?> teamIf = Class.forName("dev.ftb.mods.ftbteams.api.Team");
            api = apiClass.getMethod("api");
            managerLoaded = apiIf.getMethod("isManagerLoaded");
            manager = apiIf.getMethod("getManager");
            teamForPlayer = managerIf.getMethod("getTeamForPlayer", ServerPlayer.class);
            party = teamIf.getMethod("isPartyTeam");
            server = teamIf.getMethod("isServerTeam");
            teamId = teamIf.getMethod("getId");
            name = teamIf.getMethod("getName");
            coloredName = teamIf.getMethod("getColoredName");
            members = teamIf.getMethod("getMembers");
            ready = true;
        } catch (ReflectiveOperationException | LinkageError error) {
            broken = true;
            LOGGER.warn("Taken Realm Continents: FTB Teams is installed but its api is not what we know, teams are off", error);
        }
        return ready;
    }

    @Nullable
    static Team teamOf(ServerPlayer player) {
        if (!loaded()) {
            return null;
        }
        try {
            // api is a static method, hence the null receiver.
            Object a = api.invoke(null);
            if (!(boolean) managerLoaded.invoke(a)) {
                return null;
            }
            @SuppressWarnings("unchecked")
            Optional<Object> found = (Optional<Object>) teamForPlayer.invoke(manager.invoke(a), player);
            if (found.isEmpty()) {
                return null;
            }
            Object t = found.get();
            // Only party or server teams count; any other kind of team yields null, the same as
            // having no team.
            if (!(boolean) party.invoke(t) && !(boolean) server.invoke(t)) {
                return null;
            }
            Component title = (Component) name.invoke(t);
            // The colour comes from the coloured name's style; if it has none, 0xFFFFFFFF is used,
            // otherwise alpha is masked off to 24-bit RGB.
            TextColor colour = ((Component) coloredName.invoke(t)).getStyle().getColor();
            @SuppressWarnings("unchecked")
            Collection<UUID> who = (Collection<UUID>) members.invoke(t);
            return new Team(
                    (UUID) teamId.invoke(t),
                    title.getString(),
                    colour == null ? 0xFFFFFFFF : (colour.getValue() & 0xFFFFFF),
                    Set.copyOf(who));
        } catch (ReflectiveOperationException | RuntimeException error) {
            // RuntimeException also catches ClassCastException from the casts above; logged at
            // debug only, so failed lookups stay quiet.
            LOGGER.debug("Taken Realm Continents: FTB Teams lookup failed", error);
            return null;
        }
    }

    static boolean teammates(ServerPlayer player, UUID other) {
        Team t = teamOf(player);
        // A player is never their own teammate even though they appear in members; no team means
        // false.
        return t != null && !other.equals(player.getUUID()) && t.members().contains(other);
    }
}
