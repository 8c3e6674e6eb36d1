/*
 * Runs a per-tick state machine in the End that moves the Ender core through a dragon's death, a
 * return to its station above the exit portal, a vanilla respawn and the new dragon's arrival.
 * onLevelTick reads the vanilla fight through the accessor, sorts the fight's dragon into dying or
 * alive, and advances Data.phase by the ticks elapsed since Data.start. Every phase change goes
 * through begin, which resets the start tick and rift point, marks the saved data dirty and sends
 * the state to clients. EnderSummon starts a tiered respawn through summon, and the tick then
 * follows the vanilla respawn stage until the dragon appears.
 */
package fun.zalvelio.cores.activation;

import fun.zalvelio.cores.CoreRegistry;
import fun.zalvelio.cores.DragonTier;
import fun.zalvelio.cores.EnderKeeperSequence;
import fun.zalvelio.cores.block.CoreBlock;
import fun.zalvelio.cores.mixin.EndDragonFightAccessor;
import fun.zalvelio.cores.network.EnderKeeperPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.end.DragonRespawnAnimation;
import net.minecraft.world.level.dimension.end.EndDragonFight;
import net.minecraft.world.level.levelgen.feature.SpikeFeature;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Drives the Ender Core through the dragon fight. Each phase is timed from
 * its start on the game clock.
 */
public final class EnderKeeper {
    /** Keeper phases. */
    static final int P_IDLE = 0;
    /**
     * These values are stored in saved data and sent in the payload, so changing them alters how
     * stored and received phases are read.
     */
    static final int P_DEATH = 1;
    static final int P_OPENING = 2;
    static final int P_STATION = 3;
    static final int P_RESPAWN = 4;
    static final int P_DESCENT = 5;

    private EnderKeeper() {
    }

    /**
     * Does nothing outside the server End or without a dragon fight. A dragon that has just
     * started dying forces the death phase from any other phase; after that, each phase acts on t.
     */
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || level.dimension() != Level.END)
            return;
        EndDragonFight fight = level.getDragonFight();
        if (fight == null) return;
        EndDragonFightAccessor vanilla = (EndDragonFightAccessor) fight;
        Data data = Data.of(level);
        long now = level.getGameTime();
        EnderDragon dying = null;
        EnderDragon alive = null;
        // Only the dragon whose UUID matches the fight's counts, so other dragons never drive the
        // keeper; a positive dragonDeathTime marks the death animation.
        for (EnderDragon dragon : level.getEntities(EntityType.ENDER_DRAGON, e -> true)) {
            if (dragon.isRemoved() || !dragon.getUUID().equals(fight.getDragonUUID())) continue;
            if (dragon.dragonDeathTime > 0) dying = dragon;
            else alive = dragon;
        }
        // The phase check lets a death start the sequence only once. The start is back-dated by
        // dragonDeathTime so t matches the animation: a dragon first seen at death tick 30 gives t
        // = 30 on this same tick.
        if (dying != null && data.phase != P_DEATH) {
            removeCore(level, data);
            data.tier = EnderSummon.tierOf(dying);
            // Takes 0.1 block per elapsed death tick off the height to estimate where the death
            // began; the rift is set 34 blocks above that point.
            Vec3 at = dying.position().subtract(0, 0.1 * dying.dragonDeathTime, 0);
            begin(level, data, P_DEATH, now - dying.dragonDeathTime, at.add(0, 34.0, 0), dying.getId());
            // Cleared so that pull records the dragon's position afresh for this death.
            data.pulled = null;
        }
        int t = (int) (now - data.start);
        switch (data.phase) {
            case P_DEATH -> {
                // Pulls only while the dying dragon still exists; once it is gone, the phase just
                // waits for ARRIVE_END.
                if (dying != null) pull(dying, data, t);
                if (t >= EnderKeeperSequence.ARRIVE_END) station(level, data, now);
            }
            case P_OPENING -> {
                if (t >= EnderKeeperSequence.DESCEND_END) station(level, data, now);
            }
            case P_STATION -> {
                // A vanilla respawn may start by any means, not only through summon. The start is
                // back-dated by the tick that summonTick derives from the vanilla stage and its
                // timer, so the respawn phase joins at the matching point.
                DragonRespawnAnimation stage = vanilla.trcores$respawnStage();
                if (stage != null) {
                    removeCore(level, data);
                    BlockPos station = BlockPos.of(data.station);
                    int summon = EnderKeeperSequence.summonTick(stage.ordinal(), vanilla.trcores$respawnTime());
                    begin(level, data, P_RESPAWN, now - summon, spawnPoint(vanilla), -1);
                    data.station = station.asLong();
                } else if (t % 40 == 0 && level.isLoaded(BlockPos.of(data.station))
                        && level.getBlockState(BlockPos.of(data.station)).isAir()) {
                    place(level, BlockPos.of(data.station));
                }
            }
            case P_RESPAWN -> {
                DragonRespawnAnimation stage = vanilla.trcores$respawnStage();
                if (stage != null) {
                    int summon = EnderKeeperSequence.summonTick(stage.ordinal(), vanilla.trcores$respawnTime());
                    // Corrects a drift of more than 2 ticks from the vanilla timer and sends at
                    // once instead of waiting for the 20-tick broadcast.
                    if (Math.abs(summon - t) > 2) {
                        data.start = now - summon;
                        send(level, data);
                    }
                    signal(level, data);
                    // Only for a tier chosen through summon: once the summoning stage has run 100
                    // ticks, the respawn crystals are moved under the world.
                    if (data.pendingTier > 0
                            && stage == DragonRespawnAnimation.SUMMONING_DRAGON
                            && vanilla.trcores$respawnTime() >= 100) {
                        spare(level, vanilla);
                    }
                } else if (alive != null) {
                    EnderSummon.applyTier(level, alive, data.pendingTier);
                    data.tier = data.pendingTier;
                    data.pendingTier = 0;
                    begin(level, data, P_DESCENT, now, spawnPoint(vanilla), alive.getId());
                } else if (vanilla.trcores$dragonKilled()) {
                    data.pendingTier = 0;
                    station(level, data, now);
                }
            }
            case P_DESCENT -> {
                if (t >= EnderKeeperSequence.EMERGE_END) {
                    begin(level, data, P_IDLE, now, Vec3.ZERO, -1);
                }
            }
            default -> {
                // Idle: after an earlier kill, with no respawn and no dragon, this checks every 20
                // ticks of idle time whether a player is near. If one is, the opening starts with
                // its rift 30 blocks above the station.
                boolean afterFight = vanilla.trcores$dragonKilled() && fight.hasPreviouslyKilledDragon();
                if (afterFight && vanilla.trcores$respawnStage() == null && dying == null && alive == null
                        && t % 20 == 0 && playersNear(level, vanilla.trcores$origin())) {
                    BlockPos station = stationOf(level, vanilla.trcores$origin());
                    if (station != null) {
                        data.station = station.asLong();
                        begin(level, data, P_OPENING, now, Vec3.atCenterOf(station).add(0, 30.0, 0), -1);
                    }
                }
            }
        }
        // The animated phases rebroadcast every 20 ticks so that late or drifting clients resync.
        // Idle and station rely on the payload sent by begin.
        if (data.phase != P_IDLE && data.phase != P_STATION && (now - data.start) % 20 == 0)
            send(level, data);
    }

    /** Pulls a dying dragon toward the rift once the pull has started. */
    private static void pull(EnderDragon dragon, Data data, int t) {
        // The start position is fixed on the first pulled tick, so pull(t) is an absolute fraction
        // of the way from there to 2 blocks below the rift. Motion is zeroed so vanilla movement
        // adds nothing.
        if (t < EnderKeeperSequence.PULL_FROM)
            return;
        if (data.pulled == null)
            data.pulled = dragon.position();
        Vec3 into = new Vec3(data.riftX, data.riftY - 2f, data.riftZ);
        Vec3 at = data.pulled.lerp(into, EnderKeeperSequence.pull(t));
        dragon.setDeltaMovement(Vec3.ZERO);
        dragon.setPos(at.x, at.y, at.z);
    }

    /** Moves the respawn crystals far below the bottom of the world. */
    private static void spare(ServerLevel level, EndDragonFightAccessor fight) {
        List<EndCrystal> crystals = fight.trcores$respawnCrystals();
        if (crystals == null)
            return;
        for (EndCrystal crystal : crystals) {
            // Crystals already lower than 32 below the minimum height are skipped, so the call
            // each tick leaves moved ones alone. With a minimum of -64, a crystal goes to y -112.
            if (crystal.getY() > level.getMinBuildHeight() - 32) {
                crystal.setPos(crystal.getX(), level.getMinBuildHeight() - 48, crystal.getZ());
            }
        }
    }

    /** Points the beams of the crystals below the station at the station. */
    private static void signal(ServerLevel level, Data data) {
        BlockPos station = BlockPos.of(data.station);
        // The box is 11 by 29 by 11 blocks around the station. Only crystals at least 3 blocks
        // below it are aimed, and those already aimed are skipped.
        AABB around = new AABB(station).inflate(5, 14, 5);
        for (EndCrystal crystal : level.getEntitiesOfClass(EndCrystal.class, around)) {
            if (crystal.getY() > station.getY() - 3 || station.equals(crystal.getBeamTarget()))
                continue;
            crystal.setBeamTarget(station);
        }
    }

    /**
     * Places the Ender Core at the station and enters the station phase;
     * without a known station the keeper goes idle.
     */
    private static void station(ServerLevel level, Data data, long now) {
        EndDragonFight fight = level.getDragonFight();
        // Prefers a fresh bedrock search, and falls back to the stored station when the column is
        // unloaded or has no bedrock.
        BlockPos station = fight == null ? null : stationOf(level, ((EndDragonFightAccessor) fight).trcores$origin());
        if (station == null && data.station != Long.MIN_VALUE)
            station = BlockPos.of(data.station);
        if (station == null) {
            begin(level, data, P_IDLE, now, Vec3.ZERO, -1);
            return;
        }
        data.station = station.asLong();
        place(level, station);
        begin(level, data, P_STATION, now, Vec3.atCenterOf(station), -1);
    }

    /** Places the Ender Core at the station unless it is already there. */
    private static void place(ServerLevel level, BlockPos station) {
        // Flag 3 updates neighbours and clients. The block check keeps an existing core in place.
        BlockState core = CoreRegistry.CORES.get("core_large_ender").get().defaultBlockState();
        if (!level.getBlockState(station).is(core.getBlock()))
            level.setBlock(station, core, 3);
    }

    /** Removes the core block from the station if it is loaded. */
    private static void removeCore(ServerLevel level, Data data) {
        // The chunk is never loaded for this. Only a CoreBlock is replaced with air, so any other
        // block at the station stays.
        if (data.station == Long.MIN_VALUE)
            return;
        BlockPos station = BlockPos.of(data.station);
        if (!level.isLoaded(station))
            return;
        if (level.getBlockState(station).getBlock() instanceof CoreBlock)
            level.setBlock(station, Blocks.AIR.defaultBlockState(), 3);
    }

    /**
     * The station is six blocks above the highest bedrock in the origin's
     * column, searched from at most height 200 downward.
     */
    static BlockPos stationOf(ServerLevel level, BlockPos origin) {
        // Starts at height 200, or below the build limit if that is lower, so the first bedrock
        // found from the top decides the station. Returns null for an unloaded column. The loop
        // stops above the minimum height, so that layer is never checked.
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos(origin.getX(),
                Math.min(level.getMaxBuildHeight() - 1, 200), origin.getZ());
        if (!level.isLoaded(at))
            return null;
        while (at.getY() > level.getMinBuildHeight()) {
            if (level.getBlockState(at).is(Blocks.BEDROCK))
                return at.above(6).immutable();
            at.move(0, -1, 0);
        }
        return null;
    }

    /**
     * 128 blocks above the origin, centred on the block.
     */
    private static Vec3 spawnPoint(EndDragonFightAccessor fight) {
        BlockPos o = fight.trcores$origin();
        return new Vec3(o.getX() + 0.5, o.getY() + 128, o.getZ() + 0.5);
    }

    /** True when any player is near the origin. */
    private static boolean playersNear(ServerLevel level, BlockPos origin) {
        for (ServerPlayer player : level.players())
            if (player.distanceToSqr(Vec3.atCenterOf(origin)) < 25_600) // 160
                return true;
        return false;
    }

    /**
     * A dragon id of -1 means no dragon. The rift is stored as floats, the form in which the
     * payload carries it.
     */
    private static void begin(ServerLevel level, Data data, int phase, long start, Vec3 rift, int dragon) {
        data.phase = phase;
        data.start = start;
        data.riftX = (float) rift.x;
        data.riftY = (float) rift.y;
        data.riftZ = (float) rift.z;
        data.dragon = dragon;
        // Looks the station up again; the respawn phase keeps the stored one.
        if (phase == P_RESPAWN || phase == P_DESCENT || data.station == Long.MIN_VALUE) {
            EndDragonFight fight = level.getDragonFight();
            BlockPos station = fight == null ? null : stationOf(level, ((EndDragonFightAccessor) fight).trcores$origin());
            if (station != null && phase != P_RESPAWN)
                data.station = station.asLong();
        }
        data.setDirty();
        send(level, data);
    }

    /** Sends the keeper state to players with the channel; the respawn phase includes the spike tops. */
    private static void send(ServerLevel level, Data data) {
        // During respawn each spike adds three ints: centre x, the height plus one, and centre z.
        // Other phases send an empty array.
        int[] spikes = new int[0];
        if (data.phase == P_RESPAWN) {
            List<Integer> tops = new ArrayList<>();
            for (SpikeFeature.EndSpike spike : SpikeFeature.getSpikesForLevel(level)) {
                tops.add(spike.getCenterX());
                tops.add(spike.getHeight() + 1);
                tops.add(spike.getCenterZ());
            }
            spikes = tops.stream().mapToInt(i -> i).toArray();
        }
        // An unknown station is sent as the zero position. The tier sent is the pending one during
        // respawn and the current one otherwise.
        BlockPos station = data.station == Long.MIN_VALUE ? BlockPos.ZERO : BlockPos.of(data.station);
        int tier = data.phase == P_RESPAWN ? data.pendingTier : data.tier;
        EnderKeeperPayload payload = new EnderKeeperPayload(data.phase, data.start, station,
                data.riftX, data.riftY, data.riftZ, data.dragon, spikes, tier);
        for (ServerPlayer player : level.players())
            if (player.connection.hasChannel(EnderKeeperPayload.TYPE))
                PacketDistributor.sendToPlayer(player, payload);
    }

    /** Describes the keeper state for debugging. */
    public static String status(ServerLevel level) {
        Data data = Data.of(level);
        EndDragonFight fight = level.getDragonFight();
        String respawn = fight == null ? "-" : String.valueOf(((EndDragonFightAccessor) fight).trcores$respawnStage());
        return "phase " + data.phase + ", t " + (level.getGameTime() - data.start)
                + ", station " + (data.station == Long.MIN_VALUE ? "?" : BlockPos.of(data.station).toShortString())
                + ", respawn " + respawn + ", tier " + data.tier + ", calling " + data.pendingTier;
    }

    /**
     * Places four crystals around the exit portal and starts the vanilla
     * respawn; the crystals are removed again if it does not start.
     */
    public static boolean respawn(ServerLevel level) {
        EndDragonFight fight = level.getDragonFight();
        if (fight == null)
            return false;
        BlockPos origin = ((EndDragonFightAccessor) fight).trcores$origin();
        BlockPos station = stationOf(level, origin);
        if (station == null)
            return false;
        // The portal position is 9 below the station, which is 3 below the bedrock found. One
        // crystal goes two blocks out in each horizontal direction, one block above that.
        BlockPos portal = station.below(9);
        List<EndCrystal> placed = new ArrayList<>();
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos at = portal.above().relative(d, 2);
            EndCrystal crystal = new EndCrystal(level, at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
            crystal.setShowBottom(false);
            level.addFreshEntity(crystal);
            placed.add(crystal);
        }
        fight.tryRespawn();
        // The crystals are discarded when the vanilla respawn does not start, so a failed call
        // leaves none behind.
        if (((EndDragonFightAccessor) fight).trcores$respawnStage() == null) {
            placed.forEach(Entity::discard);
            return false;
        }
        return true;
    }

    /** Starts a respawn for the given tier while the core waits on its station. */
    static boolean summon(ServerLevel level, int tier) {
        Data data = Data.of(level);
        // A tier can be called only while the core waits on its station.
        if (data.phase != P_STATION || !DragonTier.valid(tier))
            return false;
        // Set before respawn so that the next respawn ticks already see the chosen tier. It is
        // reset on failure so that a later respawn started another way is not tiered.
        data.pendingTier = tier;
        data.setDirty();
        if (!respawn(level)) {
            data.pendingTier = 0;
            return false;
        }
        return true;
    }

    static BlockPos station(ServerLevel level) {
        Data data = Data.of(level);
        return data.station == Long.MIN_VALUE ? null : BlockPos.of(data.station);
    }

    static int phase(ServerLevel level) {
        return Data.of(level).phase;
    }

    /** Removes the core and returns the keeper to idle. */
    public static void reset(ServerLevel level) {
        Data data = Data.of(level);
        removeCore(level, data);
        begin(level, data, P_IDLE, level.getGameTime(), Vec3.ZERO, -1);
    }

    /**
     * Keeper state stored once per End level under NAME. The dragon id and pulled are not saved,
     * so after a load they are -1 and null.
     */
    static final class Data extends SavedData {
        private static final String NAME = "trcores_ender_keeper";

        int phase;
        int dragon = -1;
        /** The tier of the dragon being called; cleared when it spawns. */
        int pendingTier;
        int tier;
        long start;
        /**
         * Long.MIN_VALUE means no known station; save then leaves the key out, and load maps a
         * missing key back to it.
         */
        long station = Long.MIN_VALUE;
        float riftX, riftY, riftZ;
        /** Server-side only: where the dying dragon stood when the pull began. */
        Vec3 pulled;

        Data() {
            phase = P_IDLE;
        }

        /**
         * Creates an idle record the first time, and otherwise returns the stored one, so every
         * caller shares one instance per level.
         */
        static Data of(ServerLevel level) {
            return level.getDataStorage().computeIfAbsent(
                    new Factory<>(Data::new, Data::load), NAME);
        }

        private static Data load(CompoundTag tag, HolderLookup.Provider registries) {
            Data data = new Data();
            // Missing keys read as 0, so an empty tag loads as idle.
            data.phase = tag.getInt("phase");
            data.start = tag.getLong("start");
            data.station = tag.contains("station") ? tag.getLong("station") : Long.MIN_VALUE;
            data.riftX = tag.getFloat("rift_x");
            data.riftY = tag.getFloat("rift_y");
            data.riftZ = tag.getFloat("rift_z");
            data.pendingTier = tag.getInt("pending_tier");
            data.tier = tag.getInt("tier");
            // A descent is not resumed after loading; it becomes idle.
            if (data.phase == P_DESCENT)
                data.phase = P_IDLE;
            return data;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            tag.putInt("phase", phase);
            tag.putLong("start", start);
            if (station != Long.MIN_VALUE)
                tag.putLong("station", station);
            tag.putFloat("rift_x", riftX);
            tag.putFloat("rift_y", riftY);
            tag.putFloat("rift_z", riftZ);
            tag.putInt("pending_tier", pendingTier);
            tag.putInt("tier", tier);
            return tag;
        }
    }
}
