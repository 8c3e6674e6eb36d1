/*
 * Sends a client a snapshot of a heart trial's stage. It carries a position, stage, start, seed,
 * player and alive counts, a flat float array of marks in groups of three, and the participant
 * UUIDs. The encoder trims and caps the marks. The decoder checks both lengths and throws
 * IllegalArgumentException on bad values, so a malformed packet fails to decode instead of
 * reaching HeartTrialClient.accept.
 */
package fun.zalvelio.cores.network;

import fun.zalvelio.cores.HeartProtocol;
import fun.zalvelio.cores.ZalveLioCores;
import fun.zalvelio.cores.client.HeartTrialClient;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record HeartStagePayload(BlockPos pos, int stage, long start, int seed, int players, int alive, float[] marks, List<UUID> participants) implements CustomPacketPayload {
    public static final Type<HeartStagePayload> TYPE = new Type<>(ZalveLioCores.id("heart_stage_v3"));
    /**
     * Counted in three-float marks, so at most 3072 floats go over the wire.
     */
    private static final int MAX_MARKS = 1024;
    public static final StreamCodec<FriendlyByteBuf, HeartStagePayload> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        buf.writeBlockPos(p.pos);
        buf.writeVarInt(p.stage);
        buf.writeVarLong(p.start);
        buf.writeInt(p.seed);
        buf.writeVarInt(p.players);
        buf.writeVarInt(p.alive);
        // Caps at 3072 floats, then rounds down to whole triples. For example, 7 floats become 6
        // and the seventh is dropped, while 4000 floats become 3072.
        int n = Math.min(p.marks.length, MAX_MARKS * 3) / 3 * 3;
        buf.writeVarInt(n);
        for (int i = 0; i < n; i++) buf.writeFloat(p.marks[i]);
        buf.writeVarInt(p.participants.size());
        for (UUID u : p.participants) buf.writeUUID(u);
    }, buf -> {
        BlockPos pos = buf.readBlockPos();
        int stage = buf.readVarInt();
        // Read widths must mirror the writer: a VarLong here, then a fixed four-byte int for the
        // seed.
        long start = buf.readVarLong();
        int seed = buf.readInt();
        int players = buf.readVarInt(), alive = buf.readVarInt();
        int n = buf.readVarInt();
        // Rejects any count the encoder could not have produced: negative, above 3072, or not a
        // whole number of triples.
        if (n < 0 || n > MAX_MARKS * 3 || n % 3 != 0) throw new IllegalArgumentException("Invalid marks");
        float[] marks = new float[n];
        for (int i = 0; i < n; i++) marks[i] = buf.readFloat();
        int count = buf.readVarInt();
        // The participant count is checked against HeartProtocol.MAX_PLAYERS only when reading. A
        // count of 0 is allowed and yields an empty list.
        if (count < 0 || count > HeartProtocol.MAX_PLAYERS) throw new IllegalArgumentException("Invalid participant count");
        List<UUID> participants = new ArrayList<>();
        for (int i = 0; i < count; i++) participants.add(buf.readUUID());
        return new HeartStagePayload(pos, stage, start, seed, players, alive, marks, participants);
    });

    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    static void handle(HeartStagePayload payload, IPayloadContext context) {
        if (FMLEnvironment.dist.isClient()) context.enqueueWork(() -> HeartTrialClient.accept(payload));
    }
}
