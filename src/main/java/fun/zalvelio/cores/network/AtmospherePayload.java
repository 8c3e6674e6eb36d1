/*
 * Syncs one core's storm weather to the client. Position, dimension, a long activation value and
 * three ints travel in one packet. After its side check, the handler passes the whole record to
 * StormWeather.accept on the main thread.
 */
package fun.zalvelio.cores.network;

import fun.zalvelio.cores.ZalveLioCores;
import fun.zalvelio.cores.client.StormWeather;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Syncs a core's storm weather state to the client. */
public record AtmospherePayload(BlockPos pos, ResourceLocation dimension, long activation,
        int ticks, int elapsed, int palette)
        implements CustomPacketPayload {

    public static final Type<AtmospherePayload> TYPE = new Type<>(ZalveLioCores.id("core_atmosphere_v2"));

    /**
     * Fields go out in the listed order as variable-length numbers, and decode reads them back in
     * that same order. Small non-negative values are short: ticks of 100 fits in one byte, while a
     * negative int takes five bytes.
     */
    public static final StreamCodec<ByteBuf, AtmospherePayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, AtmospherePayload::pos,
            ResourceLocation.STREAM_CODEC, AtmospherePayload::dimension,
            ByteBufCodecs.VAR_LONG, AtmospherePayload::activation,
            ByteBufCodecs.VAR_INT, AtmospherePayload::ticks,
            ByteBufCodecs.VAR_INT, AtmospherePayload::elapsed,
            ByteBufCodecs.VAR_INT, AtmospherePayload::palette,
            AtmospherePayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    static void handle(AtmospherePayload payload, IPayloadContext context) {
        if (!FMLEnvironment.dist.isClient()) return;
        context.enqueueWork(() -> StormWeather.accept(payload));
    }
}
