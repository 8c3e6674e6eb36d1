package fun.zalvelio.continents.mc;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Sent to a player with their FTB team: its name and colour, and the online state, dimension, position
 * and facing of everyone else on it.
 *
 * <p>If FTB Teams isn't loaded there's nothing to build this from, so we send {@link #NONE}. A player
 * without a team gets an available payload with an empty name and no mates.</p>
 *
 * @param available whether team data could be read (false = FTB Teams isn't loaded)
 * @param name      the team's name, or empty if teamless
 * @param color     the team's colour, or -1 for none
 * @param mates     the other members, online players first
 */
public record TeamPayload(boolean available, String name, int color, List<Mate> mates) implements CustomPacketPayload {

    /**
     * One team member: their name, which dimension they are in ({@link #OVERWORLD} to {@link #OFFLINE}),
     * their block position and which way they face.
     */
    public record Mate(UUID id, String name, byte where, int x, int z, float yaw) {

        /** Whether they're currently on the server. */
        public boolean online() {
            return where != OFFLINE;
        }
    }

    /**
     * The writer sends at most this many mates and the reader rejects a larger count, so a bad
     * count from the wire fails decoding instead of sizing a large list.
     */
    public static final int MAX_MATES = 64;

    /**
     * Values of Mate.where. TeamService.where returns 0 to 3 to match them, and only OFFLINE
     * counts as not online.
     */
    public static final byte OVERWORLD = 0;
    public static final byte NETHER = 1;
    public static final byte END = 2;
    public static final byte OTHER = 3;

    /** Not on the server: no position is sent. */
    public static final byte OFFLINE = 4;

    /** No team data: FTB Teams isn't loaded. */
    public static final TeamPayload NONE = new TeamPayload(false, "", -1, List.of());

    public static final Type<TeamPayload> TYPE = new Type<>(ModRegistries.id("team"));

    public static final StreamCodec<FriendlyByteBuf, TeamPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                buffer.writeBoolean(payload.available);
                // The read side uses the same limits, 128 for the team name and 32 for a mate
                // name, so each pair must stay equal.
                buffer.writeUtf(payload.name, 128);
                buffer.writeInt(payload.color);
                // Mates past MAX_MATES are dropped here. The count written is the count the loop
                // sends.
                int n = Math.min(payload.mates.size(), MAX_MATES);
                buffer.writeVarInt(n);
                for (int i = 0; i < n; i++) {
                    Mate mate = payload.mates.get(i);
                    // Field order must match the reads in the decoder exactly.
                    buffer.writeUUID(mate.id);
                    buffer.writeUtf(mate.name, 32);
                    buffer.writeByte(mate.where);
                    buffer.writeInt(mate.x);
                    buffer.writeInt(mate.z);
                    buffer.writeFloat(mate.yaw);
                }
            },
            buffer -> {
                boolean available = buffer.readBoolean();
                String name = buffer.readUtf(128);
                int color = buffer.readInt();
                int n = buffer.readVarInt();
                // Checked before the list is allocated. A negative value is rejected too.
                if (n < 0 || n > MAX_MATES) {
                    throw new IllegalArgumentException("Invalid team size " + n);
                }
                List<Mate> mates = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    UUID id = buffer.readUUID();
                    String mateName = buffer.readUtf(32);
                    byte where = buffer.readByte();
                    int x = buffer.readInt();
                    int z = buffer.readInt();
                    float yaw = buffer.readFloat();
                    mates.add(new Mate(id, mateName, where, x, z, yaw));
                }
                // The decoded list is unmodifiable, like the lists TeamService builds.
                return new TeamPayload(available, name, color, List.copyOf(mates));
            });

    /** Whether the player with this id is among the listed mates. */
    public boolean has(UUID player) {
        for (Mate mate : mates) {
            if (mate.id.equals(player)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

}
