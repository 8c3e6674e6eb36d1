/*
 * Carries an edit of one heart text entry from a client to the server: a key, a new value and a
 * reset flag. HeartAdmin.edit receives the whole payload together with the sending player. The key
 * is written and read with a limit of 128, the value with 1024, so an oversized string fails on
 * either side.
 */
package fun.zalvelio.cores.network;

import fun.zalvelio.cores.ZalveLioCores;
import fun.zalvelio.cores.heart.HeartAdmin;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record HeartTextEditPayload(String key, String value, boolean reset) implements CustomPacketPayload {
    public static final Type<HeartTextEditPayload> TYPE = new Type<>(ZalveLioCores.id("heart_text_edit_v1"));
    public static final StreamCodec<FriendlyByteBuf, HeartTextEditPayload> STREAM_CODEC = StreamCodec.of((b, p) -> { b.writeUtf(p.key, 128); b.writeUtf(p.value, 1024); b.writeBoolean(p.reset); }, b -> new HeartTextEditPayload(b.readUtf(128), b.readUtf(1024), b.readBoolean()));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    static void handle(HeartTextEditPayload p, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The payload goes over whole, so the value and reset flag reach the editor together.
            // A context without a ServerPlayer is ignored.
            if (context.player() instanceof ServerPlayer player) HeartAdmin.edit(player, p);
        });
    }
}
