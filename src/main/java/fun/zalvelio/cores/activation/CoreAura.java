/*
 * Keeps each running frost or desert activation aura in a static list; start registers one and
 * tells nearby clients that have the aura channel, and the server tick measures each aura's
 * progress from game time against its duration. Frost auras then freeze players, fire each spike's
 * one-time hit, and place and later remove barrier shells around grown spikes. Every way an aura
 * ends (stop, expiry, level unload, server stopping) releases its shells through cleanupShells
 * before the entry goes. Barrier blocks are reference-counted per dimension in COLLISION_REFS, so
 * shells that overlap share a block and only the last release removes it.
 */
package fun.zalvelio.cores.activation;

import fun.zalvelio.cores.ActivationClock;
import fun.zalvelio.cores.ActivationStyle;
import fun.zalvelio.cores.block.CoreBlock;
import fun.zalvelio.cores.network.AuraPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server side of a core's activation aura. Frost freezes nearby players and
 * raises ground spikes that hurt when they emerge and then stand as temporary
 * barrier collision. Desert has no server-side effect beyond notifying clients.
 */
public final class CoreAura {
    /**
     * Used both as the packet send range in start, where it is squared, and as the freeze reach in
     * freeze.
     */
    public static final double RADIUS = 10.0;
    private static final float SPIKE_DAMAGE = 4.0f;

    /**
     * One entry per running aura; every loop that drops entries does so through its iterator.
     */
    private static final List<Active> ACTIVE = new ArrayList<>();
    /**
     * Per dimension, barrier position to number of shell claims; a dimension's inner map is
     * dropped once its last position is released.
     */
    private static final Map<ResourceKey<Level>, Map<BlockPos, Integer>> COLLISION_REFS = new HashMap<>();

    /**
     * shellPlaced, shellRemoved and shellBlocks are indexed in step with spikes; emerged counts
     * spikes whose hit has already fired, taken in list order.
     */
    private static final class Active {
        final ResourceKey<Level> dimension;
        final BlockPos pos;
        final long start;
        final int ticks;
        final boolean frost;
        final double groundY;
        final List<Spikes.Spike> spikes;
        final boolean[] shellPlaced;
        final boolean[] shellRemoved;
        final List<Set<BlockPos>> shellBlocks;
        int emerged;

        Active(ServerLevel level, BlockPos pos, int ticks, boolean frost, double groundY, List<Spikes.Spike> spikes) {
            dimension = level.dimension();
            this.pos = pos.immutable();
            // Progress is measured from this game time, so it keeps counting across ticks where
            // the level is not processed.
            start = level.getGameTime();
            this.ticks = ticks;
            this.frost = frost;
            this.groundY = groundY;
            this.spikes = spikes;
            shellPlaced = new boolean[spikes.size()];
            shellRemoved = new boolean[spikes.size()];
            shellBlocks = new ArrayList<>(spikes.size());
            for (int i = 0; i < spikes.size(); i++) shellBlocks.add(new HashSet<>());
        }
    }

    private CoreAura() {
    }

    public static void start(ServerLevel level, BlockPos pos, CoreBlock core) {
        var style = core.color().style(core.size());
        boolean frost = style == ActivationStyle.FROST;
        // Any other style registers nothing and sends no packet.
        if (!frost && style != ActivationStyle.DESERT) return;

        int ticks = core.color().style(core.size()).ticks(core.size());
        // Desert entries get an empty spike list, so spike and shell steps have nothing to do for
        // them.
        ACTIVE.add(new Active(level, pos, ticks, frost, Spikes.groundY(level, pos, core.size()),
                frost ? Spikes.generate(pos, core.size()) : List.of()));

        var payload = new AuraPayload(pos.immutable(), frost, ticks);
        var center = Vec3.atCenterOf(pos);
        // Compares squared distances, so 10 blocks becomes 100.
        double range = RADIUS * RADIUS;
        for (ServerPlayer player : level.players()) {
            // Players whose connection lacks the aura channel are skipped rather than sent a
            // payload they cannot read.
            if (player.distanceToSqr(center) <= range && player.connection.hasChannel(AuraPayload.TYPE)) {
                PacketDistributor.sendToPlayer(player, payload, new CustomPacketPayload[0]);
            }
        }
    }

    public static void stop(ServerLevel level, BlockPos pos) {
        Iterator<Active> it = ACTIVE.iterator();
        while (it.hasNext()) {
            Active a = it.next();
            // Removes every entry at this dimension and position, releasing its barriers first so
            // none are left standing.
            if (a.dimension.equals(level.dimension()) && a.pos.equals(pos)) {
                cleanupShells(level, a);
                it.remove();
            }
        }
    }

    public static void onServerTick(ServerTickEvent.Post event) {
        if (ACTIVE.isEmpty()) return;

        Iterator<Active> it = ACTIVE.iterator();
        while (it.hasNext()) {
            Active a = it.next();
            ServerLevel level = event.getServer().getLevel(a.dimension);
            // The level is gone, so there is nothing to release the barriers into and the entry is
            // just dropped.
            if (level == null) {
                it.remove();
                continue;
            }

            float p = ActivationClock.progress(level.getGameTime() - a.start, a.ticks);
            // Only progress past 1 ends the aura, so a tick at exactly 1 still runs the frost
            // steps.
            if (p > 1f) {
                cleanupShells(level, a);
                it.remove();
                continue;
            }

            // Desert entries are only timed here.
            if (!a.frost) continue;
            freeze(level, a);
            spikeHazard(level, a, p);
            updateCollisionShells(level, a, p);
        }
    }

    public static void onLevelUnload(LevelEvent.Unload event) {
        // Client levels and an empty list need no work.
        if (!(event.getLevel() instanceof ServerLevel level) || ACTIVE.isEmpty()) return;
        Iterator<Active> it = ACTIVE.iterator();
        while (it.hasNext()) {
            Active a = it.next();
            if (a.dimension.equals(level.dimension())) {
                cleanupShells(level, a);
                it.remove();
            }
        }
    }

    public static void onServerStopping(ServerStoppingEvent event) {
        // Releases shells only in levels that still exist, then clears both stores so no claim
        // outlives the server.
        for (Active a : ACTIVE) {
            ServerLevel level = event.getServer().getLevel(a.dimension);
            if (level != null) cleanupShells(level, a);
        }
        ACTIVE.clear();
        COLLISION_REFS.clear();
    }

    /**
     * Adds two frozen ticks per server tick, beyond the game's own thaw, to
     * vulnerable players within RADIUS, capped at the amount needed to be
     * fully frozen.
     */
    private static void freeze(ServerLevel level, Active a) {
        var center = Vec3.atCenterOf(a.pos);
        for (ServerPlayer player : level.players()) {
            if (!vulnerable(player)) continue;
            if (player.position().distanceTo(center) > RADIUS) continue;
            // The cap keeps freezing from building past full. Leaving the radius thaws from at
            // most that amount.
            // Outside powder snow the game thaws two ticks per tick, so that amount is added on top.
            int gain = player.isInPowderSnow ? 2 : 4;
            player.setTicksFrozen(Math.min(player.getTicksFrozen() + gain, player.getTicksRequiredToFreeze()));
        }
    }

    /**
     * Each spike hurts and knocks back nearby players once, when it is half
     * grown.
     */
    private static void spikeHazard(ServerLevel level, Active a, float p) {
        // Desert entries and frost auras without spikes end here.
        if (a.spikes.isEmpty()) return;

        double cx = a.pos.getX() + 0.5;
        double cz = a.pos.getZ() + 0.5;
        // Stops at the first spike not yet due, so a later spike fires only after the ones before
        // it; with emerge 0.2 and grow 0.1 a spike fires once p reaches 0.25.
        while (a.emerged < a.spikes.size()) {
            Spikes.Spike spike = a.spikes.get(a.emerged);
            if (p < spike.emerge() + spike.grow() * 0.5f) break;
            a.emerged++;

            // The spike stands on a circle of spike.radius around the core's block center.
            double sx = cx + Mth.cos(spike.angle()) * spike.radius();
            double sz = cz + Mth.sin(spike.angle()) * spike.radius();
            for (ServerPlayer player : level.players()) {
                if (!vulnerable(player)) continue;
                double dx = player.getX() - sx;
                double dz = player.getZ() - sz;
                double dy = player.getY() - a.groundY;
                // Horizontal hit reach is the spike's half width plus one block, so half 1.5
                // reaches 2.5 blocks from its axis.
                if (dx * dx + dz * dz > Mth.square(spike.half() + 1.0f)) continue;
                // Vertical band runs from one block below the ground to one block above the
                // spike's tip.
                if (dy < -1.0 || dy > spike.height() + 1.0) continue;

                player.hurt(level.damageSources().freeze(), SPIKE_DAMAGE);
                double len = Math.sqrt(dx * dx + dz * dz);
                // When the player stands almost on the axis, the push falls back to the spike's
                // outward angle instead of dividing by a near-zero length.
                double ox = len > 0.01 ? dx / len : Mth.cos(spike.angle());
                double oz = len > 0.01 ? dz / len : Mth.sin(spike.angle());
                Vec3 motion = player.getDeltaMovement();
                // Adds 0.8 sideways along the push direction and lifts at least 0.5, keeping any
                // upward speed the player already has.
                player.setDeltaMovement(motion.x + ox * 0.8, Math.max(motion.y, 0.0) + 0.5, motion.z + oz * 0.8);
                player.hurtMarked = true;
            }
        }
    }

    private static void updateCollisionShells(ServerLevel level, Active a, float p) {
        double cx = a.pos.getX() + 0.5;
        double cz = a.pos.getZ() + 0.5;
        for (int i = 0; i < a.spikes.size(); i++) {
            Spikes.Spike spike = a.spikes.get(i);
            // A shell goes up once, after the spike is fully grown and before it sinks; if one
            // tick jumps from before full growth to past sink, that shell is never placed.
            if (!a.shellPlaced[i] && p >= spike.emerge() + spike.grow() && p < spike.sink()) {
                a.shellPlaced[i] = true;
                double sx = cx + Mth.cos(spike.angle()) * spike.radius();
                double sz = cz + Mth.sin(spike.angle()) * spike.radius();
                placeShell(level, a, i, spike, sx, sz);
            }
            // Removed once progress reaches the spike's sink point.
            if (a.shellPlaced[i] && !a.shellRemoved[i] && p >= spike.sink()) {
                removeShell(level, a, i);
            }
        }
    }

    /**
     * Only the hollow outer ring of each layer becomes barrier blocks; air is
     * filled, and barriers already claimed by another shell are shared.
     */
    private static void placeShell(ServerLevel level, Active a, int index, Spikes.Spike spike, double sx, double sz) {
        int baseX = Mth.floor(sx);
        int baseZ = Mth.floor(sz);
        // Shells start at the first whole block at or above the ground height.
        int baseY = Mth.ceil(a.groundY);
        int height = Math.max(1, Mth.ceil(spike.height()));
        // Both are at least 1, so even a tiny spike gets a one-block-tall ring.
        int half = Math.max(1, Mth.ceil(spike.half()));
        Set<BlockPos> placed = a.shellBlocks.get(index);

        for (int h = 0; h < height; h++) {
            for (int x = -half; x <= half; x++) {
                for (int z = -half; z <= half; z++) {
                    // Keeps cells whose larger offset equals half; half 1 gives the 8 cells around
                    // the center column in each layer.
                    if (Math.max(Math.abs(x), Math.abs(z)) != half) continue; // shell only, not a filled block
                    BlockPos pos = new BlockPos(baseX + x, baseY + h, baseZ + z).immutable();
                    BlockState state = level.getBlockState(pos);
                    boolean sharedClaim = isCollisionClaimed(level, pos);
                    // Air is turned into a barrier and claimed only if setBlock succeeds; a
                    // barrier already claimed by another shell gets one more claim without being
                    // set again; anything else, including an unclaimed barrier, is left alone.
                    if ((state.isAir() || (state.is(Blocks.BARRIER) && sharedClaim))
                            && (!state.isAir() || level.setBlock(pos, Blocks.BARRIER.defaultBlockState(), 3))) {
                        claimCollision(level, pos);
                        placed.add(pos);
                    }
                }
            }
        }
    }

    private static void removeShell(ServerLevel level, Active a, int index) {
        // A shell is released at most once, even if asked again.
        if (a.shellRemoved[index]) return;
        a.shellRemoved[index] = true;
        for (BlockPos pos : a.shellBlocks.get(index)) releaseCollision(level, pos);
        a.shellBlocks.get(index).clear();
    }

    private static void cleanupShells(ServerLevel level, Active a) {
        // Shells already removed were cleared then, so their blocks are not released a second
        // time.
        for (Set<BlockPos> blocks : a.shellBlocks) {
            for (BlockPos pos : blocks) releaseCollision(level, pos);
            blocks.clear();
        }
    }

    /**
     * Per-block reference count, so overlapping shells share a barrier and it
     * is only removed once the last claim on it is released.
     */
    private static void claimCollision(ServerLevel level, BlockPos pos) {
        COLLISION_REFS.computeIfAbsent(level.dimension(), ignored -> new HashMap<>()).merge(pos, 1, Integer::sum);
    }

    private static void releaseCollision(ServerLevel level, BlockPos pos) {
        Map<BlockPos, Integer> byDimension = COLLISION_REFS.get(level.dimension());
        if (byDimension == null) return;

        Integer count = byDimension.get(pos);
        // Positions never claimed are ignored.
        if (count == null) return;
        // Other shells still hold this block, so it only loses one claim.
        if (count > 1) {
            byDimension.put(pos, count - 1);
            return;
        }

        byDimension.remove(pos);
        if (byDimension.isEmpty()) COLLISION_REFS.remove(level.dimension());
        // Only removes the block if it is still a barrier, so something a player has put there
        // since is kept.
        if (level.getBlockState(pos).is(Blocks.BARRIER)) level.removeBlock(pos, false);
    }

    private static boolean isCollisionClaimed(ServerLevel level, BlockPos pos) {
        Map<BlockPos, Integer> byDimension = COLLISION_REFS.get(level.dimension());
        return byDimension != null && byDimension.getOrDefault(pos, 0) > 0;
    }

    private static boolean vulnerable(ServerPlayer player) {
        // Spectators, creative players and the dead are never frozen, hit or pushed.
        return player.isAlive() && !player.isSpectator() && !player.isCreative();
    }
}
