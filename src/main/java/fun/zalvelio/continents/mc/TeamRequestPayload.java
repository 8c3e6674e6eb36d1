package fun.zalvelio.continents.mc;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Client asks the server for its team ({@link TeamPayload}). Carries no data: the team is worked out on
 * the server, and only the player's own team is sent back to them.
 */
public record TeamRequestPayload() implements CustomPacketPayload {

    public static final TeamRequestPayload INSTANCE = new TeamRequestPayload();

    public static final Type<TeamRequestPayload> TYPE = new Type<>(ModRegistries.id("team_request"));

    /**
     * A unit codec writes no bytes, and every decode yields the shared INSTANCE. The record has no
     * fields, so one instance does for all requests.
     */
    public static final StreamCodec<FriendlyByteBuf, TeamRequestPayload> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

}
