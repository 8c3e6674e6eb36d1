/*
 * Sends a core-unlock notice to one client. The handler hands the core name, count and icons to
 * the client toast, and only on a physical client.
 */
package fun.zalvelio.cores.network;

import fun.zalvelio.cores.ZalveLioCores;
import fun.zalvelio.cores.client.UnlockToast;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * A core-unlock notice sent to a client: which core it is, a count, and up to eight icons to show.
 */
public record UnlockToastPayload(String core, int count, List<ItemStack> icons) implements CustomPacketPayload {

    public static final Type<UnlockToastPayload> TYPE = new Type<>(ZalveLioCores.id("unlock_toast_v1"));

    /**
     * The codec needs a registry-aware buffer because item stacks are encoded through registries.
     * list(8) makes a ninth icon fail with an exception when the list is written or read.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, UnlockToastPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, UnlockToastPayload::core,
            ByteBufCodecs.VAR_INT, UnlockToastPayload::count,
            ItemStack.STREAM_CODEC.apply(ByteBufCodecs.list(8)), UnlockToastPayload::icons,
            UnlockToastPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    static void handle(UnlockToastPayload payload, IPayloadContext context) {
        if (FMLEnvironment.dist.isClient()) {
            // The toast is shown from the queued main-thread task, not on the network thread.
            context.enqueueWork(() -> UnlockToast.show(payload.core(), payload.count(), payload.icons()));
        }
    }
}
