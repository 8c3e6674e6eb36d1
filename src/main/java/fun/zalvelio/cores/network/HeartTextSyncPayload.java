/*
 * Sends a client the heart text table for HeartTextClient.accept: an open flag, a revision number
 * and key-value pairs. Keys and values use the same 128 and 1024 limits as the edit packet. The
 * decoder caps the pair count at the size of HeartTextCatalog.DEFAULTS and keeps only pairs that
 * pass HeartTextCatalog.valid. It returns an unmodifiable copy of what it collected.
 */
package fun.zalvelio.cores.network;

import fun.zalvelio.cores.ZalveLioCores;
import fun.zalvelio.cores.client.HeartTextClient;
import fun.zalvelio.cores.heart.HeartTextCatalog;

import java.util.Map;
import java.util.TreeMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record HeartTextSyncPayload(boolean open, int revision, Map<String,String> values) implements CustomPacketPayload {
    public static final Type<HeartTextSyncPayload> TYPE = new Type<>(ZalveLioCores.id("heart_text_sync_v1"));
    public static final StreamCodec<FriendlyByteBuf, HeartTextSyncPayload> STREAM_CODEC = StreamCodec.of((b, p) -> {
        b.writeBoolean(p.open); b.writeVarInt(p.revision); b.writeVarInt(p.values.size());
        // Pairs go out in the sender map's iteration order. The decoder collects them into a
        // TreeMap, where a repeated key keeps its last value.
        p.values.forEach((k, v) -> { b.writeUtf(k, 128); b.writeUtf(v, 1024); });
    }, b -> {
        boolean open = b.readBoolean(); int rev = b.readVarInt(); int n = b.readVarInt();
        if (n < 0 || n > HeartTextCatalog.DEFAULTS.size()) throw new IllegalArgumentException("Invalid text count");
        Map<String,String> map = new TreeMap<>();
        // Both strings are read before validation, so a rejected pair is still consumed and the
        // next pair stays aligned. Rejected pairs are dropped without error, so the result can
        // hold fewer than n entries.
        for (int i = 0; i < n; i++) { String k = b.readUtf(128), v = b.readUtf(1024); if (HeartTextCatalog.valid(k, v)) map.put(k, v); }
        return new HeartTextSyncPayload(open, rev, Map.copyOf(map));
    });

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    static void handle(HeartTextSyncPayload p, IPayloadContext context) {
        if (FMLEnvironment.dist.isClient()) context.enqueueWork(() -> HeartTextClient.accept(p));
    }
}
