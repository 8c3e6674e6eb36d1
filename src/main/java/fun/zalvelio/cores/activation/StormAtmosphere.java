package fun.zalvelio.cores.activation;

import fun.zalvelio.cores.ActivationStyle;
import fun.zalvelio.cores.block.CoreBlock;
import fun.zalvelio.cores.network.AtmospherePayload;
import fun.zalvelio.cores.network.StormWeatherPayload;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Tracks the atmosphere effect started when a core is activated, for as many ticks as the
 * activation style lasts, and notifies nearby players about it. Players that support
 * {@link AtmospherePayload} get the full effect with its palette; others fall back to the
 * plain {@link StormWeatherPayload}, which only exists for the storm style.
 */
@EventBusSubscriber(modid = "trcores")
public final class StormAtmosphere {

    /** Blocks around the core the effect reaches. */
    public static final double RADIUS = 40.0D;

    /** Block range within which players are sent the effect. */
    private static final double SEND_RADIUS = RADIUS + 24.0D;

    /**
     * Entries leave this list only on expiry or invalidation in onTick, through stop, when their
     * dimension unloads, or when the server stops.
     */
    private static final List<Active> ACTIVE = new ArrayList<>();

    /**
     * One running effect. The notified set holds the players last sent the effect, so stop packets
     * go only to them.
     */
    private static final class Active {
        final ResourceKey<Level> dimension;
        final BlockPos pos;
        final long start;
        final int ticks;
        final ActivationStyle style;
        final int palette;
        final Set<UUID> notified = new HashSet<>();

        Active(ServerLevel level, BlockPos pos, CoreBlock core) {
            this.dimension = level.dimension();
            this.pos = pos.immutable();
            this.start = level.getGameTime();
            this.style = core.color().style(core.size());
            // The duration is fixed at start from the style and size. If the block later changes
            // to another style, onTick ends the entry instead of rescaling it.
            this.ticks = style.ticks(core.size());
            this.palette = palette(style);
        }
    }

    private StormAtmosphere() {
    }

    /** Starts the atmosphere for {@code core} and notifies the players in range. */
    public static void start(ServerLevel level, BlockPos pos, CoreBlock core) {
        // Styles without an atmosphere palette (the echo) get no effect.
        if (palette(core.color().style(core.size())) < 0) {
            return;
        }
        // A second start at the same position, dimension and game tick is ignored, so a double
        // trigger in one tick makes one entry. A start on a later tick adds a separate entry.
        for (Active active : ACTIVE) {
            if (active.dimension.equals(level.dimension())
                    && active.pos.equals(pos)
                    && active.start == level.getGameTime()) {
                return;
            }
        }
        Active active = new Active(level, pos, core);
        ACTIVE.add(active);
        notifyNearby(level, active, 0);
    }

    /** Palette index sent to the client for {@code style}, or -1 when it has no atmosphere. */
    private static int palette(ActivationStyle style) {
        return switch (style) {
            case STORM -> 0;
            case FROST -> 1;
            case DESERT -> 2;
            case VERDANT -> 3;
            case RESONANCE -> 4;
            case CLASSIC -> 5;
            case SILENCE -> 6;
            case MATRIX -> 7;
            case FORGE -> 8;
            case ENDER -> 9;
            case PRISM -> 10;
            case ENCHANT -> 11;
            case HEART -> 12;
            case ECHO -> -1;
        };
    }

    /** Ends the atmosphere at {@code pos} early and tells the notified players to stop it. */
    public static void stop(ServerLevel level, BlockPos pos) {
        ACTIVE.removeIf(active -> {
            if (active.dimension.equals(level.dimension()) && active.pos.equals(pos)) {
                for (ServerPlayer player : level.players()) {
                    if (active.notified.contains(player.getUUID())) {
                        // A duration and age of zero is the stop signal. It goes to every notified
                        // player still in this level.
                        send(player, active, 0, 0);
                    }
                }
                return true;
            }
            return false;
        });
    }

    /** Sends over the best channel {@code player} supports. */
    private static void send(ServerPlayer player, Active active, int durationTicks, int ageTicks) {
        if (player.connection.hasChannel(AtmospherePayload.TYPE)) {
            PacketDistributor.sendToPlayer(player, new AtmospherePayload(
                    active.pos, active.dimension.location(), active.start, durationTicks, ageTicks, active.palette));
        } else if (active.style == ActivationStyle.STORM
                && player.connection.hasChannel(StormWeatherPayload.TYPE)) {
            PacketDistributor.sendToPlayer(player, new StormWeatherPayload(
                    active.pos, active.dimension.location(), active.start, durationTicks, ageTicks));
        }
    }

    /**
     * Sends {@code active} to every player now within {@link #SEND_RADIUS} of the core
     * that supports one of the channels, and drops from the audience those who have
     * since walked out of that range or left the level.
     */
    private static void notifyNearby(ServerLevel level, Active active, int ageTicks) {
        for (ServerPlayer player : level.players()) {
            // Squared distances avoid a square root. With SEND_RADIUS 64, the limit is 4096.
            if (player.distanceToSqr(Vec3.atCenterOf(active.pos)) <= SEND_RADIUS * SEND_RADIUS
                    && (player.connection.hasChannel(AtmospherePayload.TYPE)
                    || player.connection.hasChannel(StormWeatherPayload.TYPE))) {
                active.notified.add(player.getUUID());
                send(player, active, active.ticks, ageTicks);
            } else {
                // This covers players out of range and players with neither channel, so neither
                // gets stop packets later.
                active.notified.remove(player.getUUID());
            }
        }
        // Players who left the level are not in players(), so the loop above never removes them.
        // This pass does.
        active.notified.removeIf(id -> level.getPlayerByUUID(id) == null);
    }

    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post event) {
        Iterator<Active> it = ACTIVE.iterator();
        while (it.hasNext()) {
            Active active = it.next();
            ServerLevel level = event.getServer().getLevel(active.dimension);
            if (level == null) {
                it.remove();
                continue;
            }
            int age = (int) (level.getGameTime() - active.start);
            // The chunk check comes first, so an unloaded core is treated as gone and ends the
            // effect with a stop packet.
            boolean valid = level.hasChunkAt(active.pos)
                    && level.getBlockState(active.pos).getBlock() instanceof CoreBlock core
                    && core.color().style(core.size()) == active.style;
            // Reaching the duration removes the entry without sending anything. Only a missing or
            // changed core sends the stop signal.
            if (age >= active.ticks || !valid) {
                if (!valid) {
                    for (ServerPlayer player : level.players()) {
                        if (active.notified.contains(player.getUUID())) {
                            send(player, active, 0, 0);
                        }
                    }
                }
                it.remove();
                continue;
            }
            // Re-notify periodically so players walking into range pick it up, and
            // players walking away drop out. The ten-tick grain also keeps the
            // iteration cheap.
            if (age % 10 == 0) {
                notifyNearby(level, active, age);
            }
        }
    }

    /** Ends any effect in a dimension that unloaded. */
    @SubscribeEvent
    public static void onUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // Unloading drops the dimension's entries without stop packets.
            ACTIVE.removeIf(active -> active.dimension.equals(level.dimension()));
        }
    }

    /** Discards every active entry when the server stops, without sending stop packets. */
    @SubscribeEvent
    public static void onStop(ServerStoppingEvent event) {
        ACTIVE.clear();
    }
}
