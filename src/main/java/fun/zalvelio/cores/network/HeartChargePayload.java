/*
 * Tells a client to start the heart activation effect for a block position and tier through
 * ActivationEffects.startHeart. The composite codec writes the position, then the tier as a
 * VarInt, so a tier below 128 takes one byte.
 */
package fun.zalvelio.cores.network;

import fun.zalvelio.cores.ZalveLioCores;
import fun.zalvelio.cores.client.ActivationEffects;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record HeartChargePayload(BlockPos pos, int tier) implements CustomPacketPayload {
    public static final Type<HeartChargePayload> TYPE = new Type<>(ZalveLioCores.id("heart_charge_v2"));
    public static final StreamCodec<ByteBuf, HeartChargePayload> STREAM_CODEC =
            StreamCodec.composite(BlockPos.STREAM_CODEC, HeartChargePayload::pos,
                    ByteBufCodecs.VAR_INT, HeartChargePayload::tier, HeartChargePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    static void handle(HeartChargePayload value, IPayloadContext context) {
        // Nothing runs unless this is a client distribution. enqueueWork moves the effect call off
        // the network thread onto the main thread.
        if (FMLEnvironment.dist.isClient()) context.enqueueWork(() -> ActivationEffects.startHeart(value.pos, value.tier));
    }
}
