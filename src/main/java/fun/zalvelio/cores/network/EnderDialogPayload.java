/*
 * Carries a dialog's block position, a state code, three health values and three lists of reward
 * stacks, and opens a client screen with them when received. The hand-written codec writes and
 * reads one layout in one order: the position, one state byte, then for each of three slots a
 * float, a count capped at 64, and that many optional item stacks. handle queues the screen onto
 * the main thread, and only on a client distribution.
 */
package fun.zalvelio.cores.network;

import fun.zalvelio.cores.ZalveLioCores;
import fun.zalvelio.cores.client.EnderDialogScreen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record EnderDialogPayload(BlockPos pos, int state, float[] health, List<List<ItemStack>> rewards)
        implements CustomPacketPayload {
    /**
     * State codes travel as a single byte, and readByte sign-extends it, so only values in
     * -128..127 come back unchanged; 0 through 3 are all in that range.
     */
    public static final int READY = 0;
    public static final int AWAY = 1;
    public static final int BUSY = 2;
    public static final int RESTING = 3;
    public static final Type<EnderDialogPayload> TYPE =
            new Type<>(ZalveLioCores.id("ender_dialog_v1"));
    public static final StreamCodec<RegistryFriendlyByteBuf, EnderDialogPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override public EnderDialogPayload decode(RegistryFriendlyByteBuf b) {
                    BlockPos pos = BlockPos.STREAM_CODEC.decode(b);
                    int state = b.readByte();
                    float[] health = new float[3];
                    List<List<ItemStack>> rewards = new ArrayList<>();
                    for (int i = 0; i < 3; i++) {
                        health[i] = b.readFloat();
                        // This cap matches the encoder, which never writes more than 64 stacks per
                        // slot, so the decoder never builds a longer list.
                        int n = Math.min(b.readVarInt(), 64);
                        List<ItemStack> list = new ArrayList<>();
                        for (int k = 0; k < n; k++) {
                            list.add(ItemStack.OPTIONAL_STREAM_CODEC.decode(b));
                        }
                        rewards.add(list);
                    }
                    return new EnderDialogPayload(pos, state, health, rewards);
                }
                @Override public void encode(RegistryFriendlyByteBuf b, EnderDialogPayload p) {
                    BlockPos.STREAM_CODEC.encode(b, p.pos);
                    b.writeByte(p.state);
                    for (int i = 0; i < 3; i++) {
                        b.writeFloat(p.health[i]);
                        // A rewards list shorter than three is padded with empty slots, so a
                        // payload with one list still encodes three counts, the last two zero. The
                        // health array is indexed directly and needs at least three entries.
                        List<ItemStack> list = i < p.rewards.size() ? p.rewards.get(i) : List.of();
                        b.writeVarInt(Math.min(list.size(), 64));
                        for (int k = 0; k < Math.min(list.size(), 64); k++) {
                            ItemStack.OPTIONAL_STREAM_CODEC.encode(b, list.get(k));
                        }
                    }
                }
            };
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    static void handle(EnderDialogPayload p, IPayloadContext context) {
        if (FMLEnvironment.dist.isClient()) context.enqueueWork(() -> EnderDialogScreen.open(p));
    }
}
