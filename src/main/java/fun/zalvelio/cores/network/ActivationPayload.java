/*
 * Defines the packet that starts the activation effect on a client, and registers every payload of
 * the mod's network package in one place. register runs on the handler registration event and
 * binds each payload's type, codec and handler to a direction. playToClient is for
 * server-to-client packets, and playToServer is for the skip, summon, text edit and confirm
 * requests coming from players. This packet's own handler checks the physical side and queues
 * ActivationEffects.start with the decoded position.
 */
package fun.zalvelio.cores.network;

import fun.zalvelio.cores.ZalveLioCores;
import fun.zalvelio.cores.client.ActivationEffects;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The position is the only field, so the wire form of this packet is exactly one BlockPos.
 */
public record ActivationPayload(BlockPos pos) implements CustomPacketPayload {

    /**
     * Both sides look the payload up by this id. Renaming it changes the channel and breaks
     * compatibility with peers still using the old id.
     */
    public static final Type<ActivationPayload> TYPE =
            new Type<>(ZalveLioCores.id("activate"));

    /**
     * Writes pos. On decode it reads a position and passes it to the constructor, so the getter
     * and the constructor must both refer to that single field.
     */
    public static final StreamCodec<ByteBuf, ActivationPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC,
            ActivationPayload::pos,
            ActivationPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /** Registers the mod's network packets explicitly—there is no
     *  annotation scanning. */
    public static void register(RegisterPayloadHandlersEvent event) {
        // Bump this string on any breaking wire change—a stale client will
        // then be refused instead of silently misreading packets.
        PayloadRegistrar registrar = event.registrar("1");

        // Optional: a client without this mod joins normally and simply
        // hears nothing, rather than being kicked for the missing channel.
        registrar.optional().playToClient(
                HeartChargePayload.TYPE, HeartChargePayload.STREAM_CODEC,
                (payload, context) -> HeartChargePayload.handle(payload, context));

        // Each optional() call returns a registrar whose later registrations in this chain are
        // optional, so a peer missing those channels is not refused. The activation start and
        // quake packets come before the first optional() in the chain and are registered as
        // required.
        registrar
                .playToClient(TYPE, STREAM_CODEC, (payload, context) -> handle(payload, context))
                .playToClient(QuakePayload.TYPE, QuakePayload.STREAM_CODEC,
                        (payload, context) -> QuakePayload.handle(payload, context))
                .optional()
                .playToClient(CollapsePayload.TYPE, CollapsePayload.STREAM_CODEC,
                        (payload, context) -> CollapsePayload.handle(payload, context))
                .optional()
                .playToClient(ActivationWatchPayload.TYPE, ActivationWatchPayload.STREAM_CODEC,
                        (payload, context) -> ActivationWatchPayload.handle(payload, context))
                .playToClient(ActivationEndPayload.TYPE, ActivationEndPayload.STREAM_CODEC,
                        (payload, context) -> ActivationEndPayload.handle(payload, context))
                .playToServer(ActivationSkipPayload.TYPE, ActivationSkipPayload.STREAM_CODEC,
                        (payload, context) -> ActivationSkipPayload.handle(payload, context))
                .optional()
                .playToClient(UnlocksPayload.TYPE, UnlocksPayload.STREAM_CODEC,
                        (payload, context) -> UnlocksPayload.handle(payload, context))
                .playToClient(UnlockToastPayload.TYPE, UnlockToastPayload.STREAM_CODEC,
                        (payload, context) -> UnlockToastPayload.handle(payload, context))
                .optional()
                .playToClient(AtlasOpenPayload.TYPE, AtlasOpenPayload.STREAM_CODEC,
                        (payload, context) -> AtlasOpenPayload.handle(payload, context))
                .optional()
                .playToClient(EnderKeeperPayload.TYPE, EnderKeeperPayload.STREAM_CODEC,
                        (payload, context) -> EnderKeeperPayload.handle(payload, context))
                .optional()
                .playToClient(EnderDialogPayload.TYPE, EnderDialogPayload.STREAM_CODEC,
                        (payload, context) -> EnderDialogPayload.handle(payload, context))
                .playToServer(EnderSummonPayload.TYPE, EnderSummonPayload.STREAM_CODEC,
                        (payload, context) -> EnderSummonPayload.handle(payload, context))
                .playToClient(DragonStatePayload.TYPE, DragonStatePayload.STREAM_CODEC,
                        (payload, context) -> DragonStatePayload.handle(payload, context))
                .optional()
                .playToClient(HeartTauntPayload.TYPE, HeartTauntPayload.STREAM_CODEC,
                        (payload, context) -> HeartTauntPayload.handle(payload, context))
                .optional()
                .playToClient(EchoPayload.TYPE, EchoPayload.STREAM_CODEC,
                        (payload, context) -> EchoPayload.handle(payload, context))
                .optional()
                .playToClient(HeartTextSyncPayload.TYPE, HeartTextSyncPayload.STREAM_CODEC,
                        (payload, context) -> HeartTextSyncPayload.handle(payload, context))
                .playToServer(HeartTextEditPayload.TYPE, HeartTextEditPayload.STREAM_CODEC,
                        (payload, context) -> HeartTextEditPayload.handle(payload, context))
                .optional()
                .playToClient(HeartDialogPayload.TYPE, HeartDialogPayload.STREAM_CODEC,
                        (payload, context) -> HeartDialogPayload.handle(payload, context))
                .playToClient(HeartStagePayload.TYPE, HeartStagePayload.STREAM_CODEC,
                        (payload, context) -> HeartStagePayload.handle(payload, context))
                .playToServer(HeartSkipPayload.TYPE, HeartSkipPayload.STREAM_CODEC,
                        (payload, context) -> HeartSkipPayload.handle(payload, context))
                .playToServer(HeartConfirmPayload.TYPE, HeartConfirmPayload.STREAM_CODEC,
                        (payload, context) -> HeartConfirmPayload.handle(payload, context))
                .optional()
                .playToClient(AuraPayload.TYPE, AuraPayload.STREAM_CODEC,
                        (payload, context) -> AuraPayload.handle(payload, context))
                .playToClient(AtmospherePayload.TYPE, AtmospherePayload.STREAM_CODEC,
                        (payload, context) -> AtmospherePayload.handle(payload, context))
                .playToClient(StormWeatherPayload.TYPE, StormWeatherPayload.STREAM_CODEC,
                        (payload, context) -> StormWeatherPayload.handle(payload, context));
    }

    /**
     * Reached only through the lambda passed to playToClient in register, since the method is
     * private.
     */
    private static void handle(ActivationPayload payload, IPayloadContext context) {
        // Common code also runs on the dedicated server, which must never
        // reference client classes, so the physical side guards the
        // client-only class below.
        if (!FMLEnvironment.dist.isClient()) return;
        // enqueueWork defers the call from the network thread to the client's main game thread,
        // where effects and world state may be touched. The effect then starts at the received
        // position.
        context.enqueueWork(() -> ActivationEffects.start(payload.pos()));
    }
}
