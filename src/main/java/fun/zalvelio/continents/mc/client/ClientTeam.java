package fun.zalvelio.continents.mc.client;

import fun.zalvelio.continents.mc.TeamPayload;
import fun.zalvelio.continents.mc.TeamRequestPayload;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The team as the client knows it. The roster is polled only while the atlas or the minimap
 * is on screen.
 */
public final class ClientTeam {
    /** How often the roster is asked for while the atlas is open. */
    private static final int ASK_TICKS = 20;

    /** How often the roster is asked for while only the minimap is shown. */
    private static final int MINIMAP_ASK_TICKS = 40;

    /**
     * Written in enqueued work or by devSet, and read by the renderers through team().
     */
    private static volatile TeamPayload team = TeamPayload.NONE;

    /** Whether a reply has arrived since the last world. */
    private static volatile boolean answered;

    private static int ticks;

    /** The dev builder owns the team while it runs: replies must not overwrite its fake roster. */
    static boolean frozen;

    private ClientTeam() {}

    public static void init() {
        NeoForge.EVENT_BUS.addListener(ClientTeam::onClientTick);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> {
            team = TeamPayload.NONE;
            answered = false;
            ticks = 0;
        });
    }

    public static void handle(TeamPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Frozen drops every reply. Logout does not reset frozen.
            if (!frozen) {
                team = payload;
                answered = true;
            }
        });
    }

    public static TeamPayload team() {
        return team;
    }

    /** DevShot: a scripted team that replies do not overwrite. */
    static void devSet(TeamPayload payload) {
        frozen = true;
        team = payload;
        answered = true;
    }

    /** Polls the roster while the atlas or the minimap is on screen. */
    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        boolean map = mc.screen instanceof AtlasScreen;
        // The minimap counts only while the atlas is closed, so the atlas rate wins.
        boolean minimap = !map && Minimap.shown();
        if ((!map && !minimap) || mc.player == null || frozen) {
            ticks = 0; // the first look at the map asks at once
            return;
        }
        ClientPacketListener connection = mc.getConnection();
        // Fires at counts 0, N, 2N…: every 20 ticks for the atlas, every 40 for the minimap. The
        // count is not reset when switching between the two.
        if (ticks++ % (map ? ASK_TICKS : MINIMAP_ASK_TICKS) == 0
                && connection != null && connection.hasChannel(TeamRequestPayload.TYPE)) {
            PacketDistributor.sendToServer(TeamRequestPayload.INSTANCE);
        }
    }

    /** The mate's skin from the connection's player list; the default skin if the mate is not listed. */
    static PlayerSkin skin(UUID id) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        PlayerInfo info = connection == null ? null : connection.getPlayerInfo(id);
        // The default skin is chosen from the UUID, so an unlisted mate still gets a stable look.
        return info != null ? info.getSkin() : DefaultPlayerSkin.get(id);
    }

    /** A negative team colour means none: the fallback is used instead. */
    static int colour(int fallback) {
        int c = team.color();
        // The colour is made opaque: 0x00AA00 becomes 0xFF00AA00.
        return c < 0 ? fallback : 0xFF000000 | c;
    }

    /** The mate's whereabouts as the list line shows it — the distance in metres when in this world. */
    static String where(TeamPayload.Mate m, double fromX, double fromZ) {
        // Code 0 is this world, 1 to 3 are other worlds, and any other value means offline.
        return switch (m.where()) {
            // Horizontal distance only, rounded: dx 30 and dz 40 give 50.
            case TeamPayload.OVERWORLD -> Math.round(Math.hypot(m.x() - fromX, m.z() - fromZ)) + " м";
            case TeamPayload.NETHER -> "в Незере";
            case TeamPayload.END -> "в Энде";
            case TeamPayload.OTHER -> "в другом мире";
            default -> "не в сети";
        };
    }
}
