package fun.zalvelio.continents.mc;

import com.mojang.logging.LogUtils;

import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.border.WorldBorder;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;

/** Server handlers for world map requests and map marker changes. */
final class MapRequests {
    private static final Logger LOGGER = LogUtils.getLogger();

    private MapRequests() {}

    /**
     * Opens the discovery-masked map, or the whole map for operators who ask for it.
     *
     * @param payload request sent by the client
     * @param context server packet context
     */
    static void handle(MapRequestPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player))
                return;
            // The whole-map flag needs permission level 2. For other players it is ignored and the
            // masked map opens.
            boolean whole = payload.whole() && player.hasPermissions(2);
            open(player, !whole, false, payload.cachedMapId());
        });
    }

    /**
     * Builds the map payload in the background and sends it with the marker styles to the player.
     *
     * @param player requester
     * @param discovery whether the map is limited to the owner's discovery
     * @param oil whether the oil overlay image is included
     * @param cachedMapId id already held by the client, or the warm-up sentinel
     */
    static void open(ServerPlayer player, boolean discovery, boolean oil, long cachedMapId) {
        MinecraftServer server = player.server;
        // Warm-up requests return silently when the map is unavailable and never message the
        // player.
        boolean warm = cachedMapId == MapRequestPayload.WARM;
        ContinentsAccess.Found found = ContinentsAccess.find(server.overworld());
        // The map also counts as unavailable when the client has not registered the map channel.
        if (found == null || !player.connection.hasChannel(MapPayload.TYPE)) {
            if (warm)
                return;
            if (ContinentsAccess.flatWorld(server.overworld())) {
                player.displayClientMessage(Component.literal(
                        "Карта мира не работает в плоском мире").withStyle(ChatFormatting.GRAY), true);
            } else {
                player.sendSystemMessage(Component.literal(
                        "Карта мира недоступна на этом сервере.").withStyle(ChatFormatting.GRAY));
            }
            return;
        }
        // Owner state, marks, the limit, the border and the permission are read here, before the
        // hand-off, and the background task uses these captured values.
        Discovery d = Discovery.get(server);
        if (d == null)
            return;
        Discovery.Owner owner = Discovery.Owner.of(player);
        Discovery.Snapshot snap = discovery ? d.snapshot(owner) : null;
        long[] marks = d.marks(owner);
        int maxMarks = Discovery.limit(owner);
        WorldBorder wb = server.overworld().getWorldBorder();
        double[] border = {wb.getMinX(), wb.getMinZ(), wb.getMaxX(), wb.getMaxZ()};
        boolean op = player.hasPermissions(2);
        Util.backgroundExecutor().execute(() -> {
            try {
                MapService.Base base = MapService.base(server.overworld(), found);
                byte[] oilPng = oil ? MapService.oilPng(found, base) : new byte[0];
                // The second argument is true when the id the client holds differs from the
                // current base id.
                MapPayload p = MapService.payload(base, cachedMapId != base.id(), oilPng,
                        snap, true, op, border, marks, maxMarks);
                // The build runs off-thread, so sending happens back on the server thread. The
                // result is dropped if the player left in the meantime.
                server.execute(() -> {
                    if (player.hasDisconnected())
                        return;
                    PacketDistributor.sendToPlayer(player, p);
                    if (Payloads.canSend(player, MapMarkerStylesPayload.TYPE))
                        PacketDistributor.sendToPlayer(player, d.styles(owner));
                });
            } catch (Exception e) {
                // Any failure is logged, and its text is shown to the player on the server thread.
                LOGGER.error("Taken Realm Continents: world map failed", e);
                server.execute(() -> player.sendSystemMessage(Component.literal(
                        "Не удалось собрать карту: " + e)));
            }
        });
    }

    /**
     * Adds or removes a map mark for the player's owner and resends the marker book.
     *
     * @param payload requested mutation
     * @param context server packet context
     */
    static void mark(MapMarkPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player))
                return;
            Discovery d = Discovery.get(player.server);
            if (d == null)
                return;
            Discovery.Owner owner = Discovery.Owner.of(player);
            boolean changed = d.mark(owner, payload.add(), payload.x(), payload.z(), Discovery.limit(owner));
            // The sender always gets the book back; the whole team only when something changed.
            sendBook(player, d, owner, changed, true);
        });
    }

    /**
     * Applies a marker style edit and sends the updated styles to the team when it took effect.
     *
     * @param payload requested visual edit
     * @param context server packet context
     */
    static void editMarker(MapMarkerEditPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player))
                return;
            Discovery d = Discovery.get(player.server);
            if (d == null)
                return;
            Discovery.Owner owner = Discovery.Owner.of(player);
            // A style edit leaves the mark list unchanged, so only the styles go out, to the whole
            // team. Nothing is sent when the edit had no effect.
            if (d.style(owner, payload.mark(), payload.icon(), payload.color(), payload.name()))
                sendBook(player, d, owner, true, false);
        });
    }

    /**
     * This sends to every owner member, or only to the sender when toTeam is false. Offline
     * members are skipped. The mark list goes only when marks is true; the styles always go. Each
     * is sent only to clients that registered its channel.
     */
    static void sendBook(ServerPlayer player, Discovery d, Discovery.Owner owner, boolean toTeam, boolean marks) {
        MapMarksPayload list = new MapMarksPayload(d.marks(owner));
        MapMarkerStylesPayload looks = d.styles(owner);
        for (UUID id : toTeam ? owner.members() : Set.of(player.getUUID())) {
            ServerPlayer p = id.equals(player.getUUID()) ? player : player.server.getPlayerList().getPlayer(id);
            if (p != null && marks && Payloads.canSend(p, MapMarksPayload.TYPE))
                PacketDistributor.sendToPlayer(p, list);
            if (p != null && Payloads.canSend(p, MapMarkerStylesPayload.TYPE))
                PacketDistributor.sendToPlayer(p, looks);
        }
    }
}
