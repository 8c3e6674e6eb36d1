package fun.zalvelio.continents.mc;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server side of the team view. The client asks ({@link TeamRequestPayload}); we build its team's roster
 * ({@link TeamPayload}) and send it back to that player.
 */
final class TeamService {

    /** Ten server ticks between answered requests. */
    private static final int MIN_TICKS = 10;

    /**
     * Key in the player's persistent NBT that holds the server tick of their last answered
     * request.
     */
    private static final String LAST = "zalvelio_team_request_tick";

    private TeamService() {
    }

    static void handle(TeamRequestPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The request is dropped if the client can't receive a TeamPayload.
            if (!(context.player() instanceof ServerPlayer player) || !Payloads.canSend(player, TeamPayload.TYPE)) {
                return;
            }
            long now = player.server.getTickCount();

            CompoundTag state = player.getPersistentData();
            // getLong gives 0 when the key is missing, so 0 means there has been no earlier
            // request. If the tick count is below the stored tick, the request is answered and not
            // blocked.
            long last = state.getLong(LAST);
            // For example, with last = 100 a request at now = 105 is dropped and one at now = 110
            // is answered.
            if (last != 0 && now >= last && now - last < MIN_TICKS) {
                return;
            }
            // Only answered requests are stamped, so repeated requests don't push the window
            // further out.
            state.putLong(LAST, now);

            PacketDistributor.sendToPlayer(player, build(player));
        });
    }

    /**
     * The payload for {@code player}: their team's name and colour and the other members' state, who is
     * online, where each is, and which way they face. If they have no team this is an empty team (still
     * {@code available}). If FTB Teams isn't loaded, {@link TeamPayload#NONE}.
     */
    static TeamPayload build(ServerPlayer player) {
        if (!FtbTeams.loaded()) {
            return TeamPayload.NONE;
        }
        FtbTeams.Team team = FtbTeams.teamOf(player);
        if (team == null) {
            return new TeamPayload(true, "", -1, List.of());
        }

        MinecraftServer server = player.server;

        List<TeamPayload.Mate> mates = new ArrayList<>();
        for (UUID id : team.members()) {
            // members() includes the requester, who is left out.
            if (id.equals(player.getUUID())) {
                continue; // only the others are listed
            }
            ServerPlayer mate = server.getPlayerList().getPlayer(id);
            if (mate != null) {
                mates.add(new TeamPayload.Mate(id, mate.getGameProfile().getName(), where(mate),
                        mate.getBlockX(), mate.getBlockZ(), mate.getYRot()));
            } else {
                // Not online: send only the name from the profile cache. We don't keep where
                // teammates last were.
                String name = server.getProfileCache() == null ? null
                        : server.getProfileCache().get(id).map(GameProfile::getName).orElse(null);
                // "?" stands in when the cache has no name, so a mate name is never null when it
                // is written.
                mates.add(new TeamPayload.Mate(id, name == null ? "?" : name, TeamPayload.OFFLINE,
                        0, 0, 0F));
            }
        }
        // Online first, then alphabetical.
        mates.sort(Comparator.comparing((TeamPayload.Mate mate) -> !mate.online())
                .thenComparing(mate -> mate.name().toLowerCase(Locale.ROOT)));
        // The cut comes after the sort, so the mates dropped are offline ones and the last
        // alphabetically.
        if (mates.size() > TeamPayload.MAX_MATES) {
            mates = mates.subList(0, TeamPayload.MAX_MATES);
        }

        return new TeamPayload(true, team.name(), team.color(), List.copyOf(mates));
    }

    /** Which dimension a player is in (any other than the vanilla three is {@link TeamPayload#OTHER}). */
    private static byte where(ServerPlayer player) {
        ResourceKey<Level> level = player.level().dimension();
        if (level == Level.OVERWORLD) {
            // These return values match TeamPayload.OVERWORLD, NETHER, END and OTHER.
            return TeamPayload.OVERWORLD;
        }
        if (level == Level.NETHER) {
            return TeamPayload.NETHER;
        }
        return level == Level.END ? TeamPayload.END : TeamPayload.OTHER;
    }

}
