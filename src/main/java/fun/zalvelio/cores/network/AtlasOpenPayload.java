package fun.zalvelio.cores.network;

import fun.zalvelio.cores.ZalveLioCores;
import fun.zalvelio.cores.client.CoreAtlasScreen;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Tells the client to open the Atlas on the given focus. */
public record AtlasOpenPayload(String focus) implements CustomPacketPayload {

    public static final Type<AtlasOpenPayload> TYPE =
            new Type<>(ZalveLioCores.id("atlas_open_v1"));

    /**
     * The focus string is capped at 64 characters. Encoding or decoding a longer one throws
     * instead of truncating, so callers must keep focus names within that limit.
     */
    public static final StreamCodec<ByteBuf, AtlasOpenPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(64), AtlasOpenPayload::focus, AtlasOpenPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    static void handle(AtlasOpenPayload p, IPayloadContext context) {
        if (!FMLEnvironment.dist.isClient()) return; // dist guard: common code must never reference client classes (dedicated server throws at classload)
        // A screen may only be opened on the client's main thread, hence enqueueWork.
        context.enqueueWork(() -> CoreAtlasScreen.open(p.focus()));
    }
}
