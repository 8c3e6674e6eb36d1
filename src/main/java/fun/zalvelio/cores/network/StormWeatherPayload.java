/*
 * Sends storm weather state from server to client. The stream codec writes and reads position,
 * dimension, activation, tick length and elapsed ticks in that order. The handler passes the
 * decoded record on to the client storm weather.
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

/**
 * Storm weather state sent to clients: where it is, in which dimension, when it activated, how long
 * it lasts and how far along it is.
 */
public record StormWeatherPayload(BlockPos pos, ResourceLocation dimension, long activation,
        int ticks, int elapsed) implements CustomPacketPayload {

    public static final Type<StormWeatherPayload> TYPE = new Type<>(ZalveLioCores.id("storm_weather"));

    /**
     * The field order here is the wire order, so both sides must run the same layout.
     * Variable-length ints keep small counts short: an elapsed value of 100 takes one byte.
     */
    public static final StreamCodec<ByteBuf, StormWeatherPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, StormWeatherPayload::pos,
            ResourceLocation.STREAM_CODEC, StormWeatherPayload::dimension,
            ByteBufCodecs.VAR_LONG, StormWeatherPayload::activation,
            ByteBufCodecs.VAR_INT, StormWeatherPayload::ticks,
            ByteBufCodecs.VAR_INT, StormWeatherPayload::elapsed,
            StormWeatherPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    static void handle(StormWeatherPayload payload, IPayloadContext context) {
        // Only a physical client forwards the payload. The work is queued so that the storm state
        // changes on the main thread, not the network thread.
        if (FMLEnvironment.dist.isClient()) {
            context.enqueueWork(() -> StormWeather.accept(payload));
        }
    }
}
