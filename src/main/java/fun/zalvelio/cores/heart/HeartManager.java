/*
 * Runs heart core activations, keyed by dimension and block position in a static map, from a
 * player's use through a dialog, a charging phase and a HeartTrial to a rest period written to
 * HeartData. onUse checks for a running activation and for cooldown, then opens the dialog;
 * onConfirm checks again and calls start, which registers a Run, notifies nearby players and
 * shakes the area. onServerTick moves each Run forward: it drops runs whose block is gone, turns a
 * charge into a trial once chargeEnd passes, keeps mobs away while charging, and records the rest
 * when the trial finishes. Which tiers a player may start comes from their advancements.
 */
package fun.zalvelio.cores.heart;

import fun.zalvelio.cores.ActivationStyle;
import fun.zalvelio.cores.CoreSize;
import fun.zalvelio.cores.HeartProtocol;
import fun.zalvelio.cores.ZalveLioCores;
import fun.zalvelio.cores.activation.CoreActivation;
import fun.zalvelio.cores.activation.Spikes;
import fun.zalvelio.cores.activation.StormAtmosphere;
import fun.zalvelio.cores.api.CoreActivatedEvent;
import fun.zalvelio.cores.block.HeartCoreBlock;
import fun.zalvelio.cores.network.HeartChargePayload;
import fun.zalvelio.cores.network.HeartDialogPayload;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class HeartManager {
    /** Base reach for confirming an activation. */
    public static final double REACH = 16.0;
    /** Players within this radius are told an activation is starting. */
    public static final double SHOW_RADIUS = 96.0;
    /** Rest after a finished trial, in ticks (ten minutes). */
    public static final int COOLDOWN = 20 * 60 * 10;
    /**
     * Value key for RUNS; record equality compares dimension and position, so a fresh key built
     * from the same coordinates finds the run.
     */
    private record Key(ResourceKey<Level> dimension, BlockPos pos) {
    }

    /**
     * One activation in progress. trial stays null while charging, and initiator is null when a
     * command started it.
     */
    static final class Run {
        final ServerLevel level;
        final BlockPos pos;
        final long start;
        final Integer seed;
        final int tier;
        final UUID initiator;
        long chargeEnd;
        HeartTrial trial;
        /**
         * NaN means the ground height has not been measured yet; the tick loop fills it in the
         * first time it is needed.
         */
        double floor = Double.NaN;

        Run(ServerLevel level, BlockPos pos, long start, Integer seed, int tier, ServerPlayer player) {
            this.level = level;
            this.pos = pos;
            this.start = start;
            this.seed = seed;
            this.tier = tier;
            this.initiator = player == null ? null : player.getUUID();
            this.chargeEnd = start + ActivationStyle.HEART.ticks(CoreSize.HEART);
        }
    }

    private static final Map<Key, Run> RUNS = new HashMap<>();

    private HeartManager() {
    }

    /** {@code true} once the heart_trial advancement is done. */
    public static boolean unlocked(ServerPlayer player) {
        return done(player, "heart_trial");
    }

    /** Whether the advancement with the given id is done for this player. */
    public static boolean passed(ServerPlayer player, String id) {
        return done(player, id);
    }

    /** Tier 1 is open to all; tier 2 needs {@code heart_trial}, tier 3 also
     *  {@code heart_trial_hard}. */
    public static boolean eligible(ServerPlayer player, int tier) {
        // Tier 1 or lower is always allowed; tier 2 needs heart_trial; tier 3 needs both
        // heart_trial and heart_trial_hard.
        return tier <= 1
                || done(player, "heart_trial") && (tier <= 2 || done(player, "heart_trial_hard"));
    }

    private static boolean done(ServerPlayer player, String id) {
        AdvancementHolder advancement = player.server.getAdvancements().get(ZalveLioCores.id(id));
        // An id with no loaded advancement counts as not done.
        return advancement != null && player.getAdvancements().getOrStartProgress(advancement).isDone();
    }

    /** The highest tier the player has unlocked. */
    public static int tier(ServerPlayer player) {
        // heart_trial_hard is checked first, so having it alone already gives tier 3.
        return done(player, "heart_trial_hard") ? 3 : done(player, "heart_trial") ? 2 : 1;
    }

    /** Skips the charge: the trial begins twelve ticks later at most. */
    public static void skip(ServerPlayer player, BlockPos pos) {
        Run run = RUNS.get(new Key(player.serverLevel().dimension(), pos));
        // Skipping only applies while charging (trial still null) and only to a living player.
        if (run == null || run.trial != null || !player.isAlive()) return;
        // Compares squared distances, so the limit is 40 blocks from the block centre.
        if (player.distanceToSqr(Vec3.atCenterOf(pos)) > 40.0 * 40.0) return;
        // Only the player who started the run may skip; a run started by command has no initiator
        // and needs permission level 2.
        if (run.initiator != null ? !run.initiator.equals(player.getUUID())
                : !player.hasPermissions(2)) return;
        // The min means a skip never makes the charge longer: with chargeEnd at 1000 and game time
        // 500, it becomes 512.
        run.chargeEnd = Math.min(run.chargeEnd, run.level.getGameTime() + 12);
    }

    public static boolean busy(ServerLevel level, BlockPos pos) {
        return RUNS.containsKey(new Key(level.dimension(), pos));
    }

    public static void onUse(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        if (busy(level, pos)) {
            player.displayClientMessage(Component.translatable("message.trcores.heart_busy"), true);
            return;
        }
        // When cooldowns are turned off, rest is zero and the stored cooldown is ignored.
        long rest = HeartSettings.of(level.getServer()).cooldown()
                ? HeartData.of(level).cooldownLeft(pos, level.getGameTime()) : 0;
        if (rest > 0) {
            // Rounds ticks up to whole seconds, then splits them into minutes and zero-padded
            // seconds: 1250 ticks gives 63 seconds, shown as 1 and "03".
            long seconds = (rest + 19) / 20;
            player.displayClientMessage(Component.translatable("message.trcores.heart_resting",
                    seconds / 60, String.format("%02d", seconds % 60)), true);
            return;
        }
        // The reply to this dialog arrives through onConfirm.
        PacketDistributor.sendToPlayer(player, new HeartDialogPayload(pos.immutable(), tier(player)));
    }

    public static void onConfirm(ServerPlayer player, BlockPos pos, boolean accept, boolean hard) {
        ServerLevel level = player.serverLevel();
        // The reply can come in after the block was removed or unloaded, so both are checked again
        // first.
        if (!level.isLoaded(pos) || !(level.getBlockState(pos).getBlock() instanceof HeartCoreBlock block)) return;
        // The dialog reply is not trusted: the distance is checked again here.
        if (player.position().distanceTo(net.minecraft.world.phys.Vec3.atCenterOf(pos))
                > REACH + 4) return;
        if (!accept) {
            player.displayClientMessage(Component.translatable("message.trcores.heart_declined"), true);
            return;
        }
        // Another player may have started the core between the dialog opening and this reply.
        if (busy(level, pos)) {
            player.displayClientMessage(Component.translatable("message.trcores.heart_busy"), true);
            return;
        }
        if (HeartSettings.of(level.getServer()).cooldown()
                && HeartData.of(level).cooldownLeft(pos, level.getGameTime()) > 0) {
            // Reuses onUse to show the resting message; busy was just checked, so onUse reaches
            // its cooldown branch.
            onUse(player, pos);
            return;
        }
        // The tier comes from the player's advancements, not from the dialog reply.
        start(level, pos, block, player, null, tier(player));
    }

    static void start(ServerLevel level, BlockPos pos, HeartCoreBlock block, ServerPlayer player, Integer seed, int tier) {
        BlockPos at = pos.immutable();
        // put replaces any run already at this key, so callers check busy or remove the old run
        // first.
        RUNS.put(new Key(level.dimension(), at), new Run(level, at, level.getGameTime(), seed, tier, player));
        // Sent to players within SHOW_RADIUS of the block centre; the null means no player is left
        // out.
        PacketDistributor.sendToPlayersNear(level, null, at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5,
                SHOW_RADIUS, new HeartChargePayload(at, tier));
        CoreActivation.quake(level, at, block);
        // The activation event is posted only for starts made by a player; command starts pass
        // null and post nothing.
        if (player != null) NeoForge.EVENT_BUS.post(new CoreActivatedEvent(player, at, block));
    }

    public static boolean command(ServerLevel level, BlockPos pos, boolean start, Integer seed) {
        if (!(level.getBlockState(pos).getBlock() instanceof HeartCoreBlock block)) return false;
        // Ends any current run first: a running trial is aborted and a charge still in progress is
        // cancelled.
        Run run = RUNS.remove(new Key(level.dimension(), pos.immutable()));
        if (run != null && run.trial != null) run.trial.abort();
        else if (run != null) HeartTrial.cancel(level, pos);
        // Records a rest that ends at the current tick, so a restart from the command does not
        // wait out a cooldown.
        HeartData.of(level).rest(pos, level.getGameTime());
        // Without a seed the run is tier 1; with one, HeartProtocol derives the tier from it.
        if (start) start(level, pos, block, null, seed, seed == null ? 1 : HeartProtocol.tier(seed));
        return true;
    }

    public static boolean next(ServerLevel level, BlockPos pos) {
        Run run = RUNS.get(new Key(level.dimension(), pos.immutable()));
        if (run == null) return false;
        // While charging, the charge is pulled in to end on the next tick; during a trial the call
        // is passed on to the trial.
        if (run.trial == null) run.chargeEnd = Math.min(run.chargeEnd, level.getGameTime() + 1);
        else run.trial.next();
        return true;
    }

    public static void onServerTick(ServerTickEvent.Post event) {
        if (RUNS.isEmpty()) return;
        ActivationStyle.HEART.ticks(CoreSize.HEART);
        Iterator<Run> it = RUNS.values().iterator();
        while (it.hasNext()) {
            Run run = it.next();
            // An unloaded chunk or a replaced block ends the run; removing through the iterator
            // avoids a ConcurrentModificationException on the map.
            boolean gone = !run.level.isLoaded(run.pos)
                || !(run.level.getBlockState(run.pos).getBlock() instanceof HeartCoreBlock);
            if (gone) {
                if (run.trial != null) run.trial.abort();
                else HeartTrial.cancel(run.level, run.pos);
                StormAtmosphere.stop(run.level, run.pos);
                it.remove();
                continue;
            }
            long age = run.level.getGameTime() - run.start;
            // The storm effect is stopped as the charge turns into the trial, so it only plays
            // during the charge.
            if (run.trial == null && run.level.getGameTime() >= run.chargeEnd) {
                StormAtmosphere.stop(run.level, run.pos);
                run.trial = new HeartTrial(run.level, run.pos, run.seed, run.tier);
            }
            if (run.trial == null) {
                // The ground height is measured once per run and reused each tick to push mobs
                // away from the core centre.
                if (Double.isNaN(run.floor)) run.floor = Spikes.groundY(run.level, run.pos, CoreSize.HEART);
                HeartTrial.repelMobs(run.level, run.pos.getX() + 0.5, run.pos.getZ() + 0.5, run.floor, null);
            }
            if (run.trial != null) {
                run.trial.tick();
                if (run.trial.finished()) {
                    // The rest ends COOLDOWN ticks (12000) from now, or now when cooldowns are
                    // off, and then the run is dropped.
                    HeartData.of(run.level).rest(run.pos, run.level.getGameTime()
                        + (HeartSettings.of(run.level.getServer()).cooldown() ? COOLDOWN : 0));
                    it.remove();
                }
            }
        }
    }

    public static void onServerStopping(ServerStoppingEvent event) {
        // Only trials get aborted; runs still charging are simply dropped with the map.
        for (Run run : RUNS.values()) if (run.trial != null) run.trial.abort();
        RUNS.clear();
    }

    public static void onServerStarted(ServerStartedEvent event) {
        // At startup RUNS is empty, and each loaded level's HeartData has clearCovers called on
        // it.
        for (ServerLevel level : event.getServer().getAllLevels()) HeartData.of(level).clearCovers(level);
    }
}
