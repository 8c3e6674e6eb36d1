/*
 * Runs one heart trial at a fixed block. The constructor seats nearby eligible players, nearest
 * first and up to HeartProtocol.MAX_PLAYERS, and carries the rest out; each call to tick() then
 * advances the trial one game tick until finished() turns true. Each tick drops lost players and
 * keeps the dome closed to players, mobs, projectiles and elytra, then moves a stage machine from
 * INTRO through the plan's protocol stages to PASSED or FAILED and finally OVER. Protocol stages
 * test each seated player's position against seed-driven hazards from HeartProtocol, HeartExtreme
 * and HeartAbsolute, and damage them through hurt() or strike(). Shared per-stage state (the mark
 * triples, meters, shards, pylons and queued strikes) is reset by enter() and sent to nearby
 * clients as a HeartStagePayload.
 */
package fun.zalvelio.cores.heart;

import fun.zalvelio.cores.CoreRegistry;
import fun.zalvelio.cores.CoreSize;
import fun.zalvelio.cores.HeartAbsolute;
import fun.zalvelio.cores.HeartExtreme;
import fun.zalvelio.cores.HeartProtocol;
import fun.zalvelio.cores.ZalveLioCores;
import fun.zalvelio.cores.activation.Spikes;
import fun.zalvelio.cores.network.HeartStagePayload;
import fun.zalvelio.cores.network.HeartTauntPayload;
import fun.zalvelio.cores.unlock.CoreUnlocks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrownEnderpearl;
import net.minecraft.world.entity.projectile.windcharge.AbstractWindCharge;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.network.PacketDistributor;

final class HeartTrial {
    /**
     * Damage type used for every hit this trial deals, keyed under the mod's own id rather than a
     * vanilla type.
     */
    static final ResourceKey<DamageType> DAMAGE = ResourceKey.create(Registries.DAMAGE_TYPE,
        ZalveLioCores.id("heart"));

    // Stage numbers: 1-7 run the plan's protocols.
    static final int INTRO = 0;
    /**
     * PASSED and FAILED are the two closing stages; tick() holds each for HeartProtocol.OUTRO
     * ticks before entering OVER, and the dome guards treat any stage from PASSED up as not
     * running.
     */
    static final int PASSED = 8;
    static final int FAILED = 9;
    /**
     * OVER is negative, so every stage < 0 check treats it like the pre-start value -2: no
     * boundary, dome or protocol logic runs.
     */
    static final int OVER = -1;

    // Height of the dome above the floor.
    private static final double DOME_TOP = 30.0;

    /**
     * cx and cz are the centre of the heart block, and every rx, rz and feet value is measured
     * from cx, floor and cz.
     */
    private final ServerLevel level;
    private final BlockPos pos;
    private final double cx;
    private final double cz;
    /**
     * Ground height under the heart, taken once at construction; the dome top, feet heights and
     * beam height are all relative to it.
     */
    private final double floor;
    /**
     * Seed with the tier folded in by HeartProtocol.withTier; the plan and every per-stage layout
     * are derived from it, and HeartProtocol.tier(seed) reads the tier back.
     */
    private final int seed;
    /**
     * Protocol kind for each running stage: stage n runs plan[n - 1].
     */
    private final HeartProtocol.Kind[] plan;

    /**
     * Every seated player in seat order; entries are added only in the constructor and never
     * removed.
     */
    private final List<UUID> participants = new ArrayList<>();
    /**
     * Players still in the trial. Insertion order is seat order, which slot() and players() rely
     * on, so a player's slot shifts down when an earlier seat drops out.
     */
    private final Set<UUID> alive = new LinkedHashSet<>();
    /**
     * Game tick of each player's last hurt() hit, giving hurt() its ten-tick cooldown; cleared on
     * every stage entry.
     */
    private final Map<UUID, Long> lastHit = new HashMap<>();
    /**
     * Per player, the last four positions as x, y, z triples with the newest at index 0; filled by
     * track() each tick and read by moving(), markLead() and silent().
     */
    private final Map<UUID, double[]> trail = new HashMap<>();
    // Cover blocks placed by this trial, mapped to the index of their cover.
    private final Map<BlockPos, Integer> covers = new HashMap<>();
    /**
     * Marks sent to clients as flat triples (tag, x, z) with x and z relative to the centre; some
     * tags carry a meter value, a tick or a shard index in x instead of a position. Reset to empty
     * on each stage entry.
     */
    private float[] marks = new float[0];
    // -2 until the first stage is entered.
    private int stage = -2;
    /**
     * Game tick at which the current stage was entered; t and a in tick() count from it.
     */
    private long stageStart;
    // Taunt lines: 0-4 for a wounded player, 5-7 for a critical one.
    static final int TAUNTS = 5;
    /**
     * Critical lines take indexes TAUNTS up to TAUNTS + CRITICAL - 1.
     */
    static final int CRITICAL = 3;
    /**
     * Players who already had a wounded or critical line; they are heard again only after
     * recovering above 70% health.
     */
    private final Set<UUID> wounded = new HashSet<>();
    private final Set<UUID> critical = new HashSet<>();
    /**
     * Earliest game tick for the next taunt, and the index of the last line, which is never picked
     * twice in a row.
     */
    private long nextTaunt;
    private int lastTaunt = -1;
    /**
     * Alive count at stage entry, at least 1, passed to the layout helpers so that layouts chosen
     * from it do not change mid-stage when players drop out.
     */
    private int stagePlayers;
    /**
     * Set once the trial reaches OVER; tick() then returns at once.
     */
    private boolean finished;
    // Shards lying on the floor, and who carries which one since when.
    private final Map<Integer, float[]> floorShards = new HashMap<>();
    /**
     * Shard index each carrier holds, and the protocol tick a at which they picked it up, which
     * times the hunts.
     */
    private final Map<UUID, Integer> carrying = new HashMap<>();
    private final Map<UUID, Integer> carriedSince = new HashMap<>();
    /**
     * Hunt strikes already launched this stage, capped by HeartAbsolute.HUNTS.
     */
    private int hunts;
    // Absolute mode state: the lit pylons and the meltdown after the third one.
    private final boolean[] lit = new boolean[HeartAbsolute.PYLONS];
    /**
     * shardCount numbers the shards spawned this stage, nextShard is the earliest a for the next
     * spawn, and counter cycles the blink, sonic and burst tags.
     */
    private int shardCount;
    private int litCount;
    private int nextShard;
    private int counter;
    /**
     * Game tick the meltdown began, or -1; while it is set the protocol and shard logic stop, and
     * tick() ends the stage HeartAbsolute.BREAK_HOLD ticks later.
     */
    private long breakAt = -1;
    // Per-player meters (noise, heat, gaze), the nexus hold, and queued strikes.
    private final Map<UUID, float[]> meters = new HashMap<>();
    /**
     * Nexus hold fraction, capped at 1 and compared with HeartAbsolute.HOLD_NEED by verdict().
     */
    private float hold;
    /**
     * Each entry is {due game tick, tag, 1 if sonic else 0, radius}, added by later() and drained
     * by strikes().
     */
    private final List<float[]> pending = new ArrayList<>();
    /**
     * Kind and protocol tick of the running stage, set each tick before protocol(); drop() and
     * dropLost() need current to place a shard and do nothing with the shard while it is null.
     */
    private HeartProtocol.Kind current;
    private int currentA;
    /**
     * Set when put() or unmark() changes marks without broadcasting; tick() then broadcasts at its
     * end.
     */
    private boolean dirty;

    /**
     * Builds the trial and starts INTRO, or goes straight to OVER with finished set when no
     * eligible player is near. A null seed draws a random one, and the tier is folded in before
     * the plan is made from the combined seed.
     */
    HeartTrial(ServerLevel level, BlockPos pos, Integer seed, int tier) {
        this.level = level;
        this.pos = pos;
        this.cx = pos.getX() + 0.5;
        this.cz = pos.getZ() + 0.5;
        this.floor = Spikes.groundY(level, pos, CoreSize.HEART);
        int open = seed != null ? seed : level.random.nextInt();
        this.seed = HeartProtocol.withTier(open, tier);
        this.plan = HeartProtocol.plan(this.seed);

        // Players close to the heart and within the dome's height may take part.
        List<ServerPlayer> inside = new ArrayList<>();
        List<ServerPlayer> unready = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            // Only players within 26 blocks horizontally and less than DOME_TOP above or below the
            // floor count; dead, creative and spectator players are skipped.
            if (!canTakePart(player) || horizontal(player) > 26.0) {
                continue;
            }
            if (Math.abs(player.getY() - floor) >= DOME_TOP) {
                continue;
            }
            (HeartManager.eligible(player, HeartProtocol.tier(this.seed)) ? inside : unready).add(player);
        }
        // Players not eligible for this tier are carried out past the rim.
        for (ServerPlayer player : unready) {
            // Pushes the player out radially to 28.5 blocks: at distance 10, k = 2.85 and they
            // land 28.5 out on the same bearing. Within 0.1 of the centre the bearing is
            // undefined, so they go 28.5 blocks east instead.
            double d = horizontal(player);
            double k = 28.5 / Math.max(d, 0.1);
            double x = d < 0.1 ? cx + 26.0 + 2.5 : cx + (player.getX() - cx) * k;
            double z = d < 0.1 ? cz : cz + (player.getZ() - cz) * k;
            // Never placed below the floor; hurtMarked sends the zeroed velocity to the client.
            player.teleportTo(x, Math.max(player.getY(), floor), z);
            player.setDeltaMovement(Vec3.ZERO);
            player.hurtMarked = true;
            player.displayClientMessage(Component.translatable(HeartProtocol.tier(this.seed) >= 3
                ? "message.trcores.heart_tier_absolute" : "message.trcores.heart_tier_hard"), false);
        }
        // Four seats, nearest the heart first; the rest are carried out.
        inside.sort(Comparator.comparingDouble(this::horizontal));
        // Seated players go into both lists, and alive's insertion order becomes seat order.
        for (ServerPlayer player : inside.subList(0, Math.min(HeartProtocol.MAX_PLAYERS, inside.size()))) {
            participants.add(player.getUUID());
            alive.add(player.getUUID());
        }
        // Players beyond the seat limit are carried out the same way, with a message carrying the
        // limit.
        for (ServerPlayer player : inside.subList(Math.min(HeartProtocol.MAX_PLAYERS, inside.size()), inside.size())) {
            double d = horizontal(player);
            double k = 28.5 / Math.max(d, 0.1);
            double x = d < 0.1 ? cx + 26.0 + 2.5 : cx + (player.getX() - cx) * k;
            double z = d < 0.1 ? cz : cz + (player.getZ() - cz) * k;
            player.teleportTo(x, Math.max(player.getY(), floor), z);
            player.setDeltaMovement(Vec3.ZERO);
            player.hurtMarked = true;
            player.displayClientMessage(Component.translatable("message.trcores.heart_full",
                HeartProtocol.MAX_PLAYERS), false);
        }
        // Nobody seated: the trial is announced as empty, enters OVER (which broadcasts the end)
        // and finishes, so tick() never runs a stage.
        if (alive.isEmpty()) {
            near(Component.translatable("message.trcores.heart_no_one"));
            enter(OVER);
            finished = true;
            return;
        }
        // Entering INTRO broadcasts the stage with its start tick and seed.
        enter(INTRO);
    }

    boolean finished() {
        return finished;
    }

    private static boolean canTakePart(ServerPlayer player) {
        return player.isAlive() && !player.isSpectator() && !player.isCreative();
    }

    /**
     * Horizontal distance from the heart centre; height is ignored, so dome checks compare feet
     * height separately.
     */
    private double horizontal(ServerPlayer player) {
        double dx = player.getX() - cx;
        double dz = player.getZ() - cz;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Runs one game tick. Lost players drop out before the failure check, the dome is enforced and
     * positions tracked before hazards read them, and the broadcast comes last so it carries this
     * tick's marks.
     */
    void tick() {
        if (finished) {
            return;
        }
        long now = level.getGameTime();

        // Players who left, died or can no longer take part drop out.
        dropLost();
        // Nobody left: the trial fails.
        if (stage >= 0 && stage < PASSED && alive.isEmpty()) {
            clearCovers();
            enter(FAILED);
        }
        // The boundary stands only while a stage is running.
        if (stage >= 0 && stage < PASSED) {
            HeartBoundary.update(level, pos, floor, alive);
        } else {
            HeartBoundary.remove(level, pos);
        }
        // enforceDome, repelMobs and guardDome each return at once outside INTRO and the protocol
        // stages.
        enforceDome();
        repelMobs();
        guardDome();
        // track() runs on every tick, even in INTRO, so the trail is already filled when the first
        // hazard reads it.
        track();
        if (stage >= 1 && stage <= HeartProtocol.STAGES) {
            taunts(now);
        }

        // Ticks since the stage began; it drives the INTRO wait and the closing outro directly.
        int t = (int) (now - stageStart);
        if (stage == INTRO) {
            if (t >= HeartProtocol.INTRO) {
                enter(1);
            }
        } else if (stage >= 1 && stage <= HeartProtocol.STAGES) {
            HeartProtocol.Kind kind = plan[stage - 1];
            // a is the protocol tick: negative during the first HeartProtocol.ANNOUNCE ticks,
            // while the stage is only announced, then 0 up to length(kind) while hazards run.
            int a = t - HeartProtocol.ANNOUNCE;
            int was = stage;
            current = kind;
            currentA = a;
            // Hazards run only within the protocol window and stop once a meltdown has started.
            if (a >= 0 && a <= HeartProtocol.length(kind) && breakAt < 0) {
                protocol(kind, a, now);
            }
            // Queued strikes are drained on every tick of a protocol stage, so ones queued near
            // the end still land during the clearing ticks.
            strikes(now);
            if (breakAt >= 0) {
                // Third pylon lit: the meltdown ends the stage.
                if (now - breakAt >= HeartAbsolute.BREAK_HOLD) {
                    clearCovers();
                    enter(stage + 1);
                }
            } else if (HeartAbsolute.owns(kind) && a == HeartProtocol.length(kind)) {
                // Absolute kinds get one verdict on the last protocol tick, and a NEXUS verdict
                // may switch the stage to FAILED there.
                verdict(kind, a);
            }
            // stage == was stops a stage the verdict already changed from advancing again.
            // Otherwise the stage ends CLEAR ticks after its protocol, e.g. with a length of 600
            // and CLEAR of 40 it advances at a = 640, and the last stage leads to PASSED.
            if (stage == was && breakAt < 0 && a >= HeartProtocol.length(kind) + HeartProtocol.CLEAR) {
                clearCovers();
                enter(stage == HeartProtocol.STAGES ? PASSED : stage + 1);
            }
        } else if (stage == PASSED || stage == FAILED) {
            // Rewards go out only after the outro, to players still alive in the trial at that
            // moment.
            if (t >= HeartProtocol.OUTRO) {
                if (stage == PASSED) {
                    award();
                }
                enter(OVER);
                finished = true;
            }
        }

        // Re-sent whenever the marks change, and at a slow cadence so players
        // who walk into range learn of standing marks.
        if (!finished && ((now - stageStart) % 40 == 0 || dirty)) {
            broadcast();
        }
    }

    /**
     * Sends stage OVER with empty marks to everyone within 96 blocks of the heart, so clients can
     * be cleared with no trial object at hand.
     */
    static void cancel(ServerLevel level, BlockPos pos) {
        PacketDistributor.sendToPlayersNear(level, null, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 96.0,
            new HeartStagePayload(pos, OVER, level.getGameTime(), 0, 0, 0, new float[0], List.of()));
    }

    /**
     * Ends the trial at once: covers and boundary come down, OVER is broadcast, and no reward is
     * given.
     */
    void abort() {
        clearCovers();
        HeartBoundary.remove(level, pos);
        enter(OVER);
        finished = true;
    }

    /**
     * Skips to the next stage from INTRO or a protocol stage, clearing covers first; after the
     * last protocol stage it goes to PASSED. Does nothing before the start, in PASSED or FAILED,
     * or once finished.
     */
    void next() {
        if (finished || stage < 0 || stage > HeartProtocol.STAGES) {
            return;
        }
        clearCovers();
        enter(stage == HeartProtocol.STAGES ? PASSED : stage + 1);
    }

    /**
     * Switches stage, resets all per-stage state and broadcasts. Covers are not touched here, so
     * callers clear them first; the trail, taunt sets and maze throw map survive stage changes.
     */
    private void enter(int next) {
        stage = next;
        // Closing stages and OVER take the boundary down; tick() also removes it on each tick of
        // these stages.
        if (next < 0 || next >= PASSED) {
            HeartBoundary.remove(level, pos);
        }
        stageStart = level.getGameTime();
        // Fixed for the whole stage; Math.max keeps it from being 0 when FAILED or OVER is entered
        // with nobody left.
        stagePlayers = Math.max(1, alive.size());
        marks = new float[0];
        lastHit.clear();
        floorShards.clear();
        carrying.clear();
        carriedSince.clear();
        Arrays.fill(lit, false);
        hunts = 0;
        counter = 0;
        litCount = 0;
        shardCount = 0;
        // Shards may not spawn before HeartAbsolute.SHARD_FROM in the new stage.
        nextShard = HeartAbsolute.SHARD_FROM;
        breakAt = -1;
        meters.clear();
        hold = 0;
        pending.clear();
        broadcast();
    }

    /**
     * Sends the stage, start tick, seed, starting and current player counts, the marks and a copy
     * of the alive list to players within 96 blocks, and clears dirty.
     */
    private void broadcast() {
        dirty = false;
        PacketDistributor.sendToPlayersNear(level, null, cx, pos.getY() + 0.5, cz, 96.0,
            new HeartStagePayload(pos, stage, stageStart, seed, stagePlayers, alive.size(), marks,
                new ArrayList<UUID>(alive)));
    }

    /**
     * Grants the tier's advancement criterion passed to each player still alive in the trial. A
     * missing advancement is skipped, but the core unlock still happens for them at tier 3 and
     * above.
     */
    private void award() {
        // Each tier awards its own advancement; only Absolute also unlocks the core.
        String id = switch (HeartProtocol.tier(seed)) {
            case 3 -> "heart_trial_absolute";
            case 2 -> "heart_trial_hard";
            default -> "heart_trial";
        };
        AdvancementHolder advancement = level.getServer().getAdvancements().get(ZalveLioCores.id(id));
        for (ServerPlayer player : players()) {
            if (advancement != null) {
                player.getAdvancements().award(advancement, "passed");
            }
            if (HeartProtocol.tier(seed) >= 3) {
                CoreUnlocks.unlock(player, "core_heart");
            }
        }
    }

    /**
     * Resolves alive to online players in seat order, skipping any who are offline; lists built
     * here are what the protocol helpers index by slot.
     */
    private List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (UUID id : alive) {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(id);
            if (player != null) {
                out.add(player);
            }
        }
        return out;
    }

    /**
     * Removes players who are offline, in another dimension, dying, or now creative or spectator.
     * A dropped carrier's shard goes back to its spawn spot, and since slots shift, all carry
     * marks are cleared and rebuilt from the remaining carriers. Each loss is announced within 96
     * blocks.
     */
    private void dropLost() {
        boolean lost = false;
        Iterator<UUID> it = alive.iterator();
        while (it.hasNext()) {
            UUID id = it.next();
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(id);
            if (player == null || player.level() != level || player.isDeadOrDying() || !canTakePart(player)) {
                it.remove();
                trail.remove(id);
                Integer shard = carrying.remove(id);
                if (shard != null && current != null) {
                    // A carried shard returns to its spawn spot, and the
                    // remaining carriers' marks are rebuilt by slot.
                    float[] spot = HeartAbsolute.shardSpot(seed, current, shard);
                    floorShards.put(shard, spot);
                    put(HeartAbsolute.TAG_SHARD + shard, spot[0], spot[1]);
                    for (int s = 0; s < HeartProtocol.MAX_PLAYERS; s++) {
                        unmark(HeartAbsolute.TAG_CARRY + s);
                    }
                    // s counts every remaining alive player, carrier or not, so it matches slot()
                    // for the shifted order; if slot 0 drops, the carrier in old slot 2 is rebuilt
                    // as TAG_CARRY + 1.
                    int s = 0;
                    for (UUID other : alive) {
                        Integer n = carrying.get(other);
                        if (n != null) {
                            put(HeartAbsolute.TAG_CARRY + s, n, 0);
                        }
                        s++;
                    }
                }
                // A player who went offline has no name at hand, so ? is shown.
                Component name = player != null ? player.getDisplayName() : Component.literal("?");
                near(Component.translatable("message.trcores.heart_out", name));
                lost = true;
            }
        }
        // Rebroadcasts so clients see the shorter alive list at once; in a closing stage nothing
        // is sent.
        if (lost && stage >= 0 && stage < PASSED) {
            broadcast();
        }
    }

    // Mobs inside the arena are thrown out past the rim.
    private void repelMobs() {
        if (stage < 0 || stage >= PASSED) {
            return;
        }
        repelMobs(level, cx, cz, floor, alive);
    }

    /**
     * Mobs within 26.5 blocks horizontally, from 12 below the floor up to the dome top, are moved
     * to 28.5 blocks out on the same bearing with a 0.4 outward push. alive may be null, in which
     * case any player target is dropped; otherwise only targets in alive.
     */
    static void repelMobs(ServerLevel level, double cx, double cz, double floor, Set<UUID> alive) {
        double r = 26.5;
        AABB box = new AABB(cx - r, floor - 12.0, cz - r, cx + r, floor + DOME_TOP, cz + r);
        // Nothing happens unless all chunks under the search square are loaded.
        if (!level.hasChunksAt(Mth.floor(cx - r), Mth.floor(cz - r), Mth.floor(cx + r), Mth.floor(cz + r))) {
            return;
        }
        for (Mob mob : level.getEntitiesOfClass(Mob.class, box)) {
            double dx = mob.getX() - cx;
            double dz = mob.getZ() - cz;
            double d = Math.sqrt(dx * dx + dz * dz);
            // The search box is square, so mobs in its corners beyond the 26.5 radius are skipped,
            // as are mobs riding something.
            if (d > r || mob.isPassenger()) {
                continue;
            }
            double k = 28.5 / Math.max(d, 0.1);
            double x = d < 0.1 ? cx + 26.0 + 2.5 : cx + dx * k;
            double z = d < 0.1 ? cz : cz + dz * k;
            // Land on the ground outside, unless there is none to land on.
            int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(x), Mth.floor(z));
            // With ground in the column the mob lands on it but never more than 12 blocks below
            // where it was: a mob at 80 over ground at 60 lands at 68. A column with no ground
            // keeps the mob's height.
            double y = ground > level.getMinBuildHeight() + 1 ? Math.max(ground, mob.getY() - 12.0) : mob.getY();
            mob.ejectPassengers();
            mob.teleportTo(x, y, z);
            mob.setDeltaMovement(dx / Math.max(d, 0.1) * 0.4, 0.2, dz / Math.max(d, 0.1) * 0.4);
            mob.getNavigation().stop();
            // Clears the mob's target when it is a player in alive, or any player when alive is
            // null.
            if (mob.getTarget() instanceof ServerPlayer target
                && (alive == null || alive.contains(target.getUUID()))) {
                mob.setTarget(null);
            }
        }
    }

    // Projectiles crossing the dome shell are snuffed, and elytra flight is
    // cut at the shell.
    private void guardDome() {
        if (stage < 0 || stage >= PASSED) {
            return;
        }
        // Projectiles are searched in a 38-block square and 12 blocks past the dome vertically,
        // wider than the shell, so shots about to cross it are caught.
        double r = 38.0;
        AABB box = new AABB(cx - r, floor - 12.0, cz - r, cx + r, floor + DOME_TOP + 12.0, cz + r);
        // A projectile whose step crosses the shell, in either direction, is
        // snuffed; the step is sampled so fast shots cannot skip over the shell.
        for (Projectile p : level.getEntitiesOfClass(Projectile.class, box)) {
            Vec3 from = p.position();
            Vec3 step = p.getDeltaMovement();
            boolean in = HeartBoundary.shell(from.x - cx, from.y - floor, from.z - cz);
            boolean cross = false;
            // Samples the step every 0.4 blocks or less: a step of 3 blocks gives n = 1 + 8 = 9
            // points at q = 1/9 to 9/9, and any sample on the other side of the shell from the
            // start counts as a crossing.
            int n = 1 + (int) Math.ceil(step.length() / 0.4);
            for (int k = 1; k <= n && !cross; k++) {
                double q = (double) k / n;
                cross = HeartBoundary.shell(
                    from.x + step.x * q - cx,
                    from.y + step.y * q - floor,
                    from.z + step.z * q - cz) != in;
            }
            // Ender pearls and wind charges are snuffed while within the shell.
            boolean stray = in && (p instanceof ThrownEnderpearl || p instanceof AbstractWindCharge);
            if (!cross && !stray) {
                continue;
            }
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, from.x, from.y, from.z, 14, 0.2, 0.2, 0.2, 0.08);
            level.playSound(null, from.x, from.y, from.z, SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 0.9f, 1.4f);
            // The projectile is removed with a spark and shield sound at its position.
            p.discard();
        }
        // Elytra flight is cut for any gliding player who is neither creative nor spectator and
        // whose position passes the shell test, seated or not.
        for (ServerPlayer player : level.players()) {
            if (player.isFallFlying() && !player.isCreative() && !player.isSpectator()) {
                if (HeartBoundary.shell(
                    player.getX() - cx, player.getY() - floor, player.getZ() - cz)) {
                    player.stopFallFlying();
                    player.displayClientMessage(Component.translatable("trcores.heart.dome_guard"), true);
                }
            }
        }
    }

    // Seated challengers are kept inside the dome; anyone else is pushed back
    // out past the rim.
    private void enforceDome() {
        if (stage < 0 || stage >= PASSED) {
            return;
        }
        for (ServerPlayer player : level.players()) {
            // Spectators and creative players are left alone.
            if (player.isSpectator() || player.isCreative()) {
                continue;
            }
            double d = horizontal(player);
            // A seated challenger may roam the dome but is clamped within it;
            // anyone else is pushed back out once they come too close.
            boolean inGame = alive.contains(player.getUUID());
            if (!inGame) {
                // Outsiders are pushed only once within 24 blocks and less than DOME_TOP from the
                // floor; they land at 27.6 blocks at their own height, e.g. from 12 blocks k =
                // 2.3.
                if (d < 24.0 && Math.abs(player.getY() - floor) < DOME_TOP) {
                    double k = 27.6 / Math.max(d, 0.1);
                    double x = d < 0.1 ? cx + 26.0 + 1.6 : cx + (player.getX() - cx) * k;
                    double z = d < 0.1 ? cz : cz + (player.getZ() - cz) * k;
                    player.teleportTo(x, player.getY(), z);
                    player.setDeltaMovement(Vec3.ZERO);
                    player.hurtMarked = true;
                    player.displayClientMessage(Component.translatable("message.trcores.heart_dome_closed"), true);
                }
                continue;
            }
            double x = player.getX();
            double y = player.getY();
            double z = player.getZ();
            boolean moved = false;
            // Past the rim, draw them back inside.
            if (d > 28.0) {
                double k = 25.5 / d;
                x = cx + (player.getX() - cx) * k;
                z = cz + (player.getZ() - cz) * k;
                moved = true;
            }
            // Too high or too far below the floor: put them back at a
            // walkable height.
            if (y > floor + DOME_TOP || y < floor - 12.0) {
                // Clamped into floor to floor + DOME_TOP - 2: a player 35 above the floor lands 28
                // above it, and one 15 below lands at floor level.
                y = Math.max(floor, Math.min(y, floor + DOME_TOP - 2.0));
                moved = true;
            }
            if (moved) {
                player.teleportTo(x, y, z);
                player.setDeltaMovement(Vec3.ZERO);
                player.hurtMarked = true;
                player.displayClientMessage(Component.translatable("message.trcores.heart_dome"), true);
            }
        }
    }

    /**
     * Shifts each online alive player's trail one slot older and writes the current position at
     * the front; a new trail starts as four copies of the current position, so moving() reads the
     * player as still at first.
     */
    private void track() {
        for (ServerPlayer player : players()) {
            // The last four positions, newest first.
            double[] t = trail.computeIfAbsent(player.getUUID(), k -> {
                double[] fresh = new double[12];
                for (int s = 0; s < 4; s++) {
                    fresh[3 * s] = player.getX();
                    fresh[3 * s + 1] = player.getY();
                    fresh[3 * s + 2] = player.getZ();
                }
                return fresh;
            });
            // Moves the three newest triples one step back, dropping the oldest triple at indexes
            // 9 to 11.
            System.arraycopy(t, 0, t, 3, 9);
            t[0] = player.getX();
            t[1] = player.getY();
            t[2] = player.getZ();
        }
    }

    /**
     * Compares the newest position with the one three ticks older at indexes 9 to 11, and reports
     * moving when the 3D displacement exceeds HeartProtocol.STILL. A player with no trail counts
     * as still.
     */
    private boolean moving(ServerPlayer player) {
        double[] t = trail.get(player.getUUID());
        if (t == null) {
            return false;
        }
        double dx = t[0] - t[9];
        double dy = t[1] - t[10];
        double dz = t[2] - t[11];
        return dx * dx + dy * dy + dz * dz > HeartProtocol.STILL * HeartProtocol.STILL;
    }

    // When a player falls below half (and then a quarter) of their health,
    // one of the heart's lines is broadcast with their name. Lines are at
    // least 240 ticks apart; a player who recovers above 70% may be heard again.
    private void taunts(long now) {
        for (ServerPlayer player : players()) {
            // Math.max guards against a zero max health.
            float ratio = player.getHealth() / Math.max(1, player.getMaxHealth());
            UUID id = player.getUUID();
            if (ratio > 0.7f) {
                wounded.remove(id);
                critical.remove(id);
                continue;
            }
            // Set.add returns false for a player already in the set, so each threshold yields at
            // most one line until recovery. Reaching critical also marks wounded, so a player who
            // drops straight from 80% to 20% gets one critical line and no wounded line on the way
            // back up.
            boolean low = ratio < 0.25f && critical.add(id);
            if (!low && !(ratio < 0.5f && wounded.add(id))) {
                continue;
            }
            if (low) {
                wounded.add(id);
            }
            // Never interrupt a live line.
            if (now < nextTaunt) {
                continue;
            }
            // The sets were already updated above, so a crossing skipped while a line is live is
            // not retried. The draw repeats until the index differs from the last line; each range
            // holds at least three indexes, so another is always available.
            int index;
            do {
                index = low ? TAUNTS + level.random.nextInt(CRITICAL) : level.random.nextInt(TAUNTS);
            } while (index == lastTaunt);
            lastTaunt = index;
            // Lines are spaced 240 ticks apart across all players, not per player.
            nextTaunt = now + 240;
            PacketDistributor.sendToPlayersNear(level, null, cx, pos.getY() + 0.5, cz, 96.0,
                new HeartTauntPayload(pos, index, player.getGameProfile().getName()));
        }
    }

    /**
     * Runs one tick of the stage's hazard kind at protocol tick a against the online alive players
     * in seat order. Continuous hazards go through hurt(), whose cooldown allows one hit per ten
     * ticks; one-off round checks go through strike(), which always lands.
     */
    private void protocol(HeartProtocol.Kind kind, int a, long now) {
        List<ServerPlayer> alive = players();
        switch (kind) {
            // Extreme stages: server-chosen marks, then HeartExtreme decides the hits.
            case MEMORY, PRISONS, RICOCHET, FAULTS, GUILLOTINE, TESSERACT, OBLIVION,
                 CONSTELLATION, RHYTHM, LABYRINTH -> {
                extremeMarks(kind, a, alive);
                if (kind == HeartProtocol.Kind.LABYRINTH) {
                    mazeThrow(a, alive);
                }
                // HeartExtreme decides each hit from the player's relative position, feet height,
                // body height and the current marks; damage is 7 before scaling.
                for (ServerPlayer player : alive) {
                    if (HeartExtreme.hits(kind, seed, a, rx(player), rz(player),
                        feet(player), player.getBbHeight(), marks)) {
                        hurt(player, 7.0f, now);
                    }
                }
            }

            case CALIBRATION -> {
                // Acts only on a round's strike tick: anyone outside every node circle is struck,
                // with nodes laid out from stagePlayers.
                int r = HeartProtocol.calibrationRound(a);
                if (r < 0 || a != HeartProtocol.calibrationStrike(r)) {
                    break;
                }
                float[][] nodes = HeartProtocol.calibrationNodes(seed, r, stagePlayers, a);
                for (ServerPlayer player : alive) {
                    if (!HeartProtocol.inside(nodes, HeartProtocol.nodeRadius(r), rx(player), rz(player))) {
                        strike(player, HeartProtocol.STRIKE_DAMAGE);
                    }
                }
            }
            case MARKS -> {
                for (HeartProtocol.Mark m : HeartProtocol.marks()) {
                    // On a mark's lock tick every player gets a mark under its tag at their
                    // position; mark() appends, so each player adds one triple.
                    if (a == m.lock()) {
                        for (ServerPlayer player : alive) {
                            mark(m.tag(), rx(player), rz(player));
                        }
                    }
                    // On its strike tick, anyone within MARK_RADIUS of any of those marks and less
                    // than 4 blocks above the floor is struck.
                    if (a == m.strike()) {
                        float[][] points = HeartProtocol.marked(marks, m.tag());
                        for (ServerPlayer player : alive) {
                            if (feet(player) < 4.0f
                                && HeartProtocol.inside(points, HeartProtocol.MARK_RADIUS, rx(player), rz(player))) {
                                strike(player, HeartProtocol.MARK_DAMAGE);
                            }
                        }
                    }
                }
            }
            case BEAM -> {
                // Covers rise and melt on schedule, and beam() then treats them as shields.
                covers(kind, a);
                for (float angle : HeartProtocol.beamAngles(seed, a)) {
                    for (ServerPlayer player : alive) {
                        beam(player, angle, now);
                    }
                }
                waves(HeartProtocol.beamWaves(seed), alive, a, now);
            }
            case REAPER -> {
                float[] arms = HeartProtocol.reaperAngles(seed, a);
                for (int k = 0; k < arms.length; k++) {
                    boolean high = HeartProtocol.reaperHigh(seed, a, k);
                    for (ServerPlayer player : alive) {
                        // Only players within 0.8 of an arm's line are tested: a high arm hits
                        // when the body top is above HIGH_BOTTOM, so a lower body passes under it,
                        // and a low arm hits when feet are below LOW_TOP, so jumping clears it.
                        if (HeartProtocol.beamDistance(arms[k], rx(player), rz(player)) > 0.8f) {
                            continue;
                        }
                        boolean hit = high ? feet(player) + player.getBbHeight() > HeartProtocol.HIGH_BOTTOM : feet(player) < HeartProtocol.LOW_TOP;
                        if (hit) {
                            hurt(player, HeartProtocol.REAPER_DAMAGE, now);
                        }
                    }
                }
            }
            case WAVES -> waves(HeartProtocol.waves(seed, HeartProtocol.Kind.WAVES), alive, a, now);
            case COMB -> {
                for (HeartProtocol.Wall w : HeartProtocol.walls(seed)) {
                    for (ServerPlayer player : alive) {
                        if (HeartProtocol.wallHits(w, a, rx(player), rz(player), feet(player))) {
                            hurt(player, HeartProtocol.WALL_DAMAGE, now);
                        }
                    }
                }
            }
            case SPECTRUM -> {
                int r = HeartProtocol.spectrumRound(a);
                if (r < 0 || a != HeartProtocol.spectrumStrike(r)) {
                    break;
                }
                int[] colours = HeartProtocol.spectrumColours(seed, r);
                for (ServerPlayer player : alive) {
                    // A player is safe only if their sector equals one of the round's colours.
                    int sector = HeartProtocol.spectrumSector(seed, r, a, rx(player), rz(player));
                    boolean safe = false;
                    for (int c : colours) {
                        safe |= sector == c;
                    }
                    if (!safe) {
                        strike(player, HeartProtocol.STRIKE_DAMAGE);
                    }
                }
            }
            case POLARITY -> {
                for (ServerPlayer player : alive) {
                    if (feet(player) > 3) {
                        continue; // high above the floor is safe
                    }
                    // Blue pulses and floods hurt moving players and the others hurt still ones,
                    // judged by moving() over the last three ticks. A ring hits when the player's
                    // distance is within PULSE_HALF + 0.3 of its radius; a NaN radius is skipped.
                    boolean moving = moving(player);
                    double d = horizontal(player);
                    for (HeartProtocol.Pulse p : HeartProtocol.pulses(seed)) {
                        float r = p.radius(a);
                        if (!Float.isNaN(r) && Math.abs(d - r) < HeartProtocol.PULSE_HALF + 0.3 && p.blue() == moving) {
                            hurt(player, HeartProtocol.PULSE_DAMAGE, now);
                        }
                    }
                    for (HeartProtocol.Flood f : HeartProtocol.floods(seed)) {
                        if (f.on(a) && f.blue() == moving) {
                            hurt(player, HeartProtocol.PULSE_DAMAGE, now);
                        }
                    }
                }
            }
            case COLLAPSE -> {
                // c is the collapse cycle, negative outside the cycles. Players with feet at most
                // 1 above the floor on a burning arena tile are hurt.
                int c = HeartProtocol.collapseCycle(a);
                if (c < 0 || a % HeartProtocol.COLLAPSE_CYCLE < HeartProtocol.COLLAPSE_WARN) {
                    break; // first half of the cycle does no damage
                }
                for (ServerPlayer player : alive) {
                    if (feet(player) > 1) {
                        continue;
                    }
                    int i = HeartProtocol.tileOf(rx(player));
                    int j = HeartProtocol.tileOf(rz(player));
                    if (HeartProtocol.tileInArena(i, j) && HeartProtocol.tileBurns(seed, c, i, j)) {
                        hurt(player, HeartProtocol.TILE_DAMAGE, now);
                    }
                }
            }
            case VORTEX -> {
                // Players with feet at most 1 above the floor on a burning block are hurt for 5
                // before scaling.
                for (ServerPlayer player : alive) {
                    if (feet(player) <= 1 && HeartProtocol.vortexBurns(seed, a,
                        HeartProtocol.blockOf(rx(player)), HeartProtocol.blockOf(rz(player)))) {
                        hurt(player, 5.0f, now);
                    }
                }
            }
            case ECHO -> {
                for (ServerPlayer player : alive) {
                    if (feet(player) <= 1 && HeartProtocol.echoBurns(seed, a, rx(player), rz(player))) {
                        hurt(player, 6.0f, now);
                    }
                }
                waves(HeartProtocol.echoWaves(seed), alive, a, now);
            }
            case BLASTERS -> blasters(HeartProtocol.Kind.BLASTERS, alive, a, now);
            case METEORS -> meteors(HeartProtocol.meteors(seed, HeartProtocol.Kind.METEORS), alive, a);
            case ECLIPSE, CONDUITS -> {
                // While the field is live, grounded players outside its safe spots burn.
                if (HeartProtocol.fieldLive(kind, a)) {
                    for (ServerPlayer player : alive) {
                        if (feet(player) > 1) continue;
                        // Safe spots are picked per field cycle: a / fieldCycle(kind) numbers the
                        // cycle, so a = 250 with a cycle of 100 uses cycle 2.
                        if (!HeartProtocol.fieldSafe(kind, seed, a / HeartProtocol.fieldCycle(kind),
                                rx(player), rz(player))) {
                            hurt(player, 5.0f, now);
                        }
                    }
                }
            }
            case OVERLOAD -> {
                // Combines beam, waves, blasters and meteors with burning tiles, walls and reaper
                // arms; these arms only hit players whose feet are below LOW_TOP.
                covers(kind, a);
                for (float angle : HeartProtocol.overloadAngles(seed, a)) {
                    for (ServerPlayer player : alive) {
                        beam(player, angle, now);
                    }
                }
                waves(HeartProtocol.waves(seed, HeartProtocol.Kind.OVERLOAD), alive, a, now);
                blasters(HeartProtocol.Kind.OVERLOAD, alive, a, now);
                meteors(HeartProtocol.meteors(seed, HeartProtocol.Kind.OVERLOAD), alive, a);
                for (ServerPlayer player : alive) {
                    if (feet(player) <= 1 && HeartProtocol.overloadTileBurns(seed, a,
                            HeartProtocol.tileOf(rx(player)), HeartProtocol.tileOf(rz(player)))) {
                        hurt(player, HeartProtocol.TILE_DAMAGE, now);
                    }
                    for (HeartProtocol.Wall w : HeartProtocol.overloadWalls(seed)) {
                        if (HeartProtocol.wallHits(w, a, rx(player), rz(player), feet(player))) {
                            hurt(player, HeartProtocol.WALL_DAMAGE, now);
                        }
                    }
                    for (float arm : HeartProtocol.overloadReaper(seed, a)) {
                        if (HeartProtocol.beamDistance(arm, rx(player), rz(player)) <= 0.8f
                                && feet(player) < HeartProtocol.LOW_TOP) {
                            hurt(player, HeartProtocol.REAPER_DAMAGE, now);
                        }
                    }
                }
            }
            // Absolute stages.
            case TIMESTOP, EYE, SILENT, PULSAR, SPLIT, STORM, SIGIL, MATRIX, NEXUS, VINES ->
                absolute(kind, a, now, alive);
            default -> { }
        }
    }

    /**
     * Offsets from the heart centre as floats; feet is height above the floor. All hazard tests
     * use these relative values.
     */
    private float rx(ServerPlayer player) {
        return (float) (player.getX() - cx);
    }

    private float rz(ServerPlayer player) {
        return (float) (player.getZ() - cz);
    }

    private float feet(ServerPlayer player) {
        return (float) (player.getY() - floor);
    }

    /**
     * Appends a triple and broadcasts at once; unlike put(), earlier marks with the same tag stay,
     * so one tag can hold several positions.
     */
    private void mark(int tag, float x, float z) {
        int n = marks.length;
        marks = Arrays.copyOf(marks, n + 3);
        marks[n] = tag;
        marks[n + 1] = x;
        marks[n + 2] = z;
        broadcast();
    }

    // Marks the chosen player's position, sometimes leading their motion;
    // the lead is kept inside the arena.
    private void markLead(List<ServerPlayer> alive, int tag, int index, int lead) {
        if (alive.isEmpty()) {
            return;
        }
        // floorMod wraps slot numbers onto the players present, e.g. slot 5 with 2 players picks
        // index 1.
        ServerPlayer player = alive.get(Math.floorMod(index, alive.size()));
        float x = rx(player);
        float z = rz(player);
        double[] t = trail.get(player.getUUID());
        if (t != null && level.random.nextFloat() < HeartProtocol.leadChance(seed)) {
            float vx = (float) (t[0] - t[9]) / 3.0f;
            float vz = (float) (t[2] - t[11]) / 3.0f;
            if (vx * vx + vz * vz > 0.0025000002f) {
                x += vx * lead;
                z += vz * lead;
                float d = (float) Math.sqrt(x * x + z * z);
                float max = 23.0f;
                if (d > max) {
                    x *= max / d;
                    z *= max / d;
                }
            }
        }
        mark(tag, x, z);
    }

    /**
     * Marks the wrapped slot's current position with no lead.
     */
    private void markOne(List<ServerPlayer> alive, int tag, int index) {
        if (alive.isEmpty()) {
            return;
        }
        ServerPlayer player = alive.get(Math.floorMod(index, alive.size()));
        mark(tag, rx(player), rz(player));
    }

    /**
     * A wave hits players whose distance from the centre is within 0.85 of its radius; high waves
     * hit tall bodies and low ones grounded feet, as with reaper arms. A NaN radius skips that
     * wave this tick.
     */
    private void waves(HeartProtocol.Wave[] waves, List<ServerPlayer> alive, int a, long now) {
        for (HeartProtocol.Wave w : waves) {
            float r = w.radius(a);
            if (Float.isNaN(r)) {
                continue;
            }
            for (ServerPlayer player : alive) {
                if (Math.abs(horizontal(player) - r) > 0.85f) {
                    continue;
                }
                boolean hit = w.high() ? feet(player) + player.getBbHeight() > HeartProtocol.HIGH_BOTTOM : feet(player) < HeartProtocol.LOW_TOP;
                if (hit) {
                    hurt(player, HeartProtocol.WAVE_DAMAGE, now);
                }
            }
        }
    }

    /**
     * On a shot's lock tick its slot's player is marked, leading by the ticks until fire plus 5.
     * While firing, the line is built from the first mark under the shot's tag, or from null when
     * there is none, and a null line skips the shot; players within 1.2 of it with feet below
     * BLAST_TOP are hurt.
     */
    private void blasters(HeartProtocol.Kind kind, List<ServerPlayer> alive, int a, long now) {
        for (HeartProtocol.Shot s : HeartProtocol.shots(seed, kind)) {
            if (a == s.lock()) {
                markLead(alive, s.tag(), s.slot(), s.fire() - s.lock() + 5);
            }
            if (s.firing(a)) {
                float[][] target = HeartProtocol.marked(marks, s.tag());
                float[] line = HeartProtocol.shotLine(seed, kind, s,
                    target.length > 0 ? target[0] : null);
                if (line == null) {
                    continue;
                }
                for (ServerPlayer player : alive) {
                    if (feet(player) < HeartProtocol.BLAST_TOP
                        && HeartProtocol.shotDistance(line, rx(player), rz(player)) < 1.2f) {
                        hurt(player, HeartProtocol.BLAST_DAMAGE, now);
                    }
                }
            }
        }
    }

    // Start and end points of each player's current maze throw.
    private final Map<UUID, float[]> thrown = new HashMap<>();

    // Labyrinth rounds throw every player along an arc to a new spot.
    private void mazeThrow(int a, List<ServerPlayer> alive) {
        // round and phase place a within the labyrinth cycle; outside the throw window nothing
        // happens.
        int round = HeartExtreme.round(HeartProtocol.Kind.LABYRINTH, a);
        int p = HeartExtreme.phase(HeartProtocol.Kind.LABYRINTH, a);
        if (p < HeartExtreme.MAZE_THROW || p > HeartExtreme.MAZE_THROW + HeartExtreme.MAZE_THROW_TICKS) {
            return;
        }
        // On the first throw tick, each player's start and a target from HeartExtreme.mazeThrowTo,
        // given a random angle, are stored in centre-relative coordinates.
        if (p == HeartExtreme.MAZE_THROW) {
            thrown.clear();
            for (ServerPlayer player : alive) {
                float[] to = HeartExtreme.mazeThrowTo(seed, round, rx(player), rz(player),
                    level.random.nextFloat() * 6.2832f);
                thrown.put(player.getUUID(), new float[] { rx(player), rz(player), to[0], to[1] });
            }
        }
        // k is the elapsed throw ticks over six and e its smoothstep, so motion eases in and out:
        // at k = 0.5, e = 0.5 and the player is half way, 2.2 blocks above the floor at the top of
        // the arc. Players with no stored throw are left alone.
        float k = (p - HeartExtreme.MAZE_THROW) / 6.0f;
        float e = k * k * (3 - 2 * k);
        for (ServerPlayer player : alive) {
            float[] t = thrown.get(player.getUUID());
            if (t == null) {
                continue;
            }
            double x = cx + t[0] + (t[2] - t[0]) * e;
            double z = cz + t[1] + (t[3] - t[1]) * e;
            double y = floor + 2.2 * Math.sin(Math.PI * k);
            player.teleportTo(x, y, z);
            player.setDeltaMovement(0, 0, 0);
            player.hurtMarked = true;
            // Position is set and velocity zeroed on every tick of the throw; fallDistance is
            // reset so the arc causes no fall damage.
            player.fallDistance = 0;
        }
    }

    // The extreme stages' aimed marks are placed by the server.
    private void extremeMarks(HeartProtocol.Kind kind, int a, List<ServerPlayer> alive) {
        if (alive.isEmpty()) {
            return;
        }
        if (kind == HeartProtocol.Kind.GUILLOTINE) {
            for (HeartExtreme.Piece piece : HeartExtreme.pieces(seed, 0)) {
                if (piece.aimed() && a == piece.lock()) {
                    markOne(alive, piece.tag(), piece.slot());
                }
            }
            return;
        }
        if (kind == HeartProtocol.Kind.RICOCHET) {
            for (int i = 0; i < HeartExtreme.RICOCHET_COUNT; i++) {
                for (HeartExtreme.Turn turn : HeartExtreme.cubeTurns(seed, i)) {
                    if (turn.hunt() && a == turn.tell()) {
                        markOne(alive, turn.tag(), turn.slot());
                    }
                }
            }
            return;
        }
        if (kind != HeartProtocol.Kind.OBLIVION) {
            return;
        }
        int round = HeartExtreme.round(kind, a);
        int p = HeartExtreme.phase(kind, a);
        // Every 10 ticks from phase 70 until the release, each gaze marks a player.
        for (int beam = 0; beam < HeartExtreme.gazes(round); beam++) {
            // n counts gaze steps since phase 70, and each beam and step has its own tag and slot.
            if (p >= 70 && p < HeartExtreme.release(kind)
                    && (p - 70) % HeartExtreme.GAZE_STEP == 0) {
                int n = (p - 70) / HeartExtreme.GAZE_STEP;
                markOne(alive, HeartExtreme.gazeTag(round, beam, n), HeartExtreme.gazeSlot(beam, n));
            }
        }
        // Aimed holes mark their player 22 ticks before they open.
        for (HeartExtreme.Hole hole : HeartExtreme.holes(seed, round)) {
            // Unlike gazes, a hole whose slot is beyond the player count is skipped rather than
            // wrapped.
            if (hole.aimed() && p == hole.on() - HeartExtreme.HOLE_TELL && hole.slot() < alive.size()) {
                ServerPlayer player = alive.get(hole.slot());
                mark(hole.tag(), rx(player), rz(player));
            }
        }
    }

    /**
     * Aimed meteors mark their slot's player on the lock tick, skipped if that slot is empty. On
     * impact an aimed meteor lands on the first mark of its tag, or not at all if none was placed;
     * others land at their fixed spot. Players below 4 blocks within radius + 0.3 are struck, so
     * radius 3 reaches 3.3 blocks.
     */
    private void meteors(HeartProtocol.Meteor[] meteors, List<ServerPlayer> alive, int a) {
        for (HeartProtocol.Meteor m : meteors) {
            if (m.aimed() && a == m.lock() && m.slot() < alive.size()) {
                ServerPlayer player = alive.get(m.slot());
                mark(m.tag(), rx(player), rz(player));
            }
            if (a != m.impact()) {
                continue;
            }
            float x = m.x();
            float z = m.z();
            if (m.aimed()) {
                float[][] target = HeartProtocol.marked(marks, m.tag());
                if (target.length == 0) {
                    continue;
                }
                x = target[0][0];
                z = target[0][1];
            }
            for (ServerPlayer player : alive) {
                float dx = rx(player) - x;
                float dz = rz(player) - z;
                if (feet(player) < 4.0f && dx * dx + dz * dz < (m.radius() + 0.3f) * (m.radius() + 0.3f)) {
                    strike(player, HeartProtocol.METEOR_DAMAGE);
                }
            }
        }
    }

    // Raises and melts the stage's covers on schedule; each placed block is
    // remembered with its cover index so a melt removes exactly its own blocks.
    private void covers(HeartProtocol.Kind kind, int a) {
        HeartProtocol.Cover[] list = HeartProtocol.covers(seed, kind);
        for (int c = 0; c < list.length; c++) {
            if (a == list[c].rise()) {
                raise(c, list[c]);
            }
            if (a == list[c].melt()) {
                melt(c);
            }
        }
    }

    /**
     * Builds up to three blocks per cell, from the floor up, in the block column containing the
     * cell. Positions that are unloaded, already filled, or hold a player are left open, so a
     * cover may have gaps.
     */
    private void raise(int index, HeartProtocol.Cover cover) {
        for (float[] cell : cover.cells()) {
            int x = (int) Math.floor(cx + cell[0]);
            int z = (int) Math.floor(cz + cell[1]);
            for (int h = 0; h < 3; h++) {
                BlockPos at = BlockPos.containing(x, floor + h + 0.5, z);
                if (!level.isLoaded(at) || !level.getBlockState(at).isAir()) {
                    continue;
                }
                // Never build a cover inside a player.
                if (!level.getEntitiesOfClass(Player.class, new AABB(at)).isEmpty()) {
                    continue;
                }
                level.setBlock(at, CoreRegistry.HEART_COVER.get().defaultBlockState(), 3);
                // Each placed block is tracked here with its cover index and also recorded through
                // HeartData, whose record takeDown() removes.
                covers.put(at, index);
                HeartData.of(level).addCover(at);
            }
        }
    }

    /**
     * Removes every block of one cover; removing through the iterator keeps the map consistent
     * while it is scanned.
     */
    private void melt(int index) {
        Iterator<Map.Entry<BlockPos, Integer>> it = covers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<BlockPos, Integer> entry = it.next();
            if (entry.getValue() == index) {
                takeDown(entry.getKey());
                it.remove();
            }
        }
    }

    /**
     * Destroys the block without drops only if it is still a heart cover, so a block replaced
     * since is left; the HeartData record is removed either way.
     */
    private void takeDown(BlockPos at) {
        if (level.isLoaded(at) && level.getBlockState(at).getBlock() instanceof HeartCoverBlock) {
            level.destroyBlock(at, false);
        }
        HeartData.of(level).removeCover(at);
    }

    /**
     * Takes down every cover block of this trial and forgets them all.
     */
    private void clearCovers() {
        for (BlockPos at : covers.keySet()) {
            takeDown(at);
        }
        covers.clear();
    }

    // A solid block between the heart and the player shields them from the beam.
    private void beam(ServerPlayer player, float angle, long now) {
        // Only players with feet at most BEAM_TOP above the floor and within 0.85 of the beam line
        // are tested.
        if (feet(player) > HeartProtocol.BEAM_TOP) {
            return;
        }
        if (HeartProtocol.beamDistance(angle, rx(player), rz(player)) > 0.85f) {
            return;
        }
        // The clip runs level from the heart to the player's column at beam height. A block hit
        // shields only if its squared distance is more than 0.25 short of the player's, so a hit
        // right at the player does not count.
        Vec3 from = new Vec3(cx, floor + HeartProtocol.BEAM_Y, cz);
        Vec3 to = new Vec3(player.getX(), floor + HeartProtocol.BEAM_Y, player.getZ());
        BlockHitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, CollisionContext.empty()));
        if (hit.getType() == HitResult.Type.BLOCK && hit.getLocation().distanceToSqr(from) < to.distanceToSqr(from) - 0.25) {
            return;
        }
        hurt(player, HeartProtocol.BEAM_DAMAGE, now);
    }

    /**
     * Round damage: no cooldown, damage scaled by the seed, a 0.45 upward push sent to the client,
     * and any carried shard dropped.
     */
    private void strike(ServerPlayer player, float damage) {
        player.hurt(level.damageSources().source(DAMAGE), damage * HeartProtocol.damageScale(seed));
        player.push(0, 0.45, 0);
        player.hurtMarked = true;
        // A struck carrier drops their shard.
        drop(player);
    }

    /**
     * Continuous damage with a per-player cooldown: a hit within 10 ticks of the last is ignored,
     * so hits at ticks 100 and 105 land once while 100 and 110 land twice. Shares the seed scaling
     * and shard drop with strike(), but gives no push.
     */
    private void hurt(ServerPlayer player, float damage, long now) {
        Long last = lastHit.get(player.getUUID());
        if (last != null && now - last < 10L) {
            return;
        }
        lastHit.put(player.getUUID(), now);
        player.hurt(level.damageSources().source(DAMAGE), damage * HeartProtocol.damageScale(seed));
        drop(player);
    }

    // Adds or replaces the mark for a tag; it goes out with the next broadcast.
    private void put(int tag, float x, float z) {
        unmark(tag);
        int n = marks.length;
        marks = Arrays.copyOf(marks, n + 3);
        marks[n] = tag;
        marks[n + 1] = x;
        marks[n + 2] = z;
        dirty = true;
    }

    /**
     * Rebuilds marks without the tag's triples; marks and dirty change only when something was
     * removed.
     */
    private void unmark(int tag) {
        int keep = 0;
        float[] out = new float[marks.length];
        for (int i = 0; i + 2 < marks.length; i += 3) {
            if ((int) marks[i] != tag) {
                out[keep++] = marks[i];
                out[keep++] = marks[i + 1];
                out[keep++] = marks[i + 2];
            }
        }
        if (keep != marks.length) {
            marks = Arrays.copyOf(out, keep);
            dirty = true;
        }
    }

    /**
     * Index of the player in alive's iteration order, or -1 if they are not in it.
     */
    private int slot(ServerPlayer player) {
        int i = 0;
        for (UUID id : alive) {
            if (id.equals(player.getUUID())) {
                return i;
            }
            i++;
        }
        return -1;
    }

    // A strike queued to land on a tag's marks after a delay.
    private void later(long now, int delay, int tag, boolean sonic, float r) {
        // The entry is drained by strikes() once the game time reaches now + delay.
        pending.add(new float[] { now + delay, tag, sonic ? 1 : 0, r });
    }

    /**
     * Handles and removes every due entry, leaving the rest queued. Each mark under the tag
     * strikes separately, so a player under two marks of one tag is struck twice.
     */
    private void strikes(long now) {
        if (pending.isEmpty()) {
            return;
        }
        Iterator<float[]> it = pending.iterator();
        while (it.hasNext()) {
            float[] p = it.next();
            if ((long) p[0] > now) {
                continue;
            }
            it.remove();
            // Every mark under the tag strikes.
            float[][] spots = HeartProtocol.marked(marks, (int) p[1]);
            for (float[] spot : spots) {
                for (ServerPlayer player : players()) {
                    float x = rx(player);
                    float z = rz(player);
                    // Sonic strikes need HeartAbsolute.sonicDistance under 1.8 with feet below 3;
                    // others a circle of the entry's radius plus 0.3 with feet below 4.
                    boolean hit = p[2] == 1
                        ? feet(player) < 3.0f && HeartAbsolute.sonicDistance(spot[0], spot[1], x, z) < 1.8f
                        : feet(player) < 4.0f && (spot[0] - x) * (spot[0] - x) + (spot[1] - z) * (spot[1] - z) < (p[3] + 0.3f) * (p[3] + 0.3f);
                    if (hit) {
                        strike(player, HeartAbsolute.STRIKE_DAMAGE);
                    }
                }
            }
        }
    }

    // End of an Absolute stage: Nexus fails the trial unless the hold reached
    // 75%; any other stage strikes everyone.
    private void verdict(HeartProtocol.Kind kind, int a) {
        // A failed hold strikes everyone for 20 before scaling and ends the trial as FAILED.
        if (kind == HeartProtocol.Kind.NEXUS) {
            if (hold >= HeartAbsolute.HOLD_NEED) {
                return;
            }
            for (ServerPlayer player : players()) {
                strike(player, 20.0f);
            }
            clearCovers();
            enter(FAILED);
            return;
        }
        for (ServerPlayer player : players()) {
            strike(player, HeartAbsolute.PUNISH_DAMAGE);
        }
        // Clients learn of the punishment through a TAG_PUNISH mark carrying the tick a.
        put(HeartAbsolute.TAG_PUNISH, a, 0);
    }

    /**
     * Per-tick checks shared by Absolute kinds: a void hit deals VOID_DAMAGE and skips the hazard
     * check for that player, otherwise HeartAbsolute.hits may deal HAZARD_DAMAGE. Kind-specific
     * logic follows, then shards for the kinds that use them while no meltdown runs.
     */
    private void absolute(HeartProtocol.Kind kind, int a, long now, List<ServerPlayer> alive) {
        for (ServerPlayer player : alive) {
            float x = rx(player);
            float z = rz(player);
            float f = feet(player);
            if (HeartAbsolute.voidHit(kind, seed, a, x, z, f)) {
                hurt(player, HeartAbsolute.VOID_DAMAGE, now);
                continue;
            }
            if (HeartAbsolute.hits(kind, seed, a, x, z, f, player.getBbHeight())) {
                hurt(player, HeartAbsolute.HAZARD_DAMAGE, now);
            }
        }
        switch (kind) {
            case TIMESTOP -> {
                // While time is stopped, players are slowed.
                if (HeartAbsolute.tsFlow(a) == 0) {
                    for (ServerPlayer player : alive) {
                        // Slowness at amplifier 1 for 40 ticks, reapplied each tick while flow is
                        // 0, with no particles but with an icon.
                        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 1, false, false, true));
                    }
                }
            }
            case EYE -> eye(a, now, alive);
            case SILENT -> silent(a, now, alive);
            case PULSAR -> pulsar(a, now, alive);
            case STORM -> {
                covers(kind, a);
                // Each bolt marks the highest player and strikes there shortly after.
                for (int n = 0; n < HeartAbsolute.bolts(); n++) {
                    if (a == HeartAbsolute.boltLock(n) && !alive.isEmpty()) {
                        // The search starts at the wrapped slot n and switches only to a player
                        // more than 0.3 higher, so near-ties keep the starting player. The strike
                        // lands BOLT_TELL ticks later on the marked spot, not where the player
                        // moves to.
                        ServerPlayer high = alive.get(Math.floorMod(n, alive.size()));
                        for (ServerPlayer player : alive) {
                            if (feet(player) > feet(high) + 0.3f) {
                                high = player;
                            }
                        }
                        mark(HeartAbsolute.TAG_BOLT + n, rx(high), rz(high));
                        later(now, HeartAbsolute.BOLT_TELL, HeartAbsolute.TAG_BOLT + n, false, HeartAbsolute.BOLT_R);
                    }
                }
            }
            case SIGIL -> sigil(a, alive);
            case NEXUS -> nexus(a, now, alive);
            default -> { }
        }
        if (HeartAbsolute.shards(kind) && breakAt < 0) {
            shards(kind, a, now, alive);
        }
    }

    // Gazing at the eye too long throws the player to a random spot and drops
    // a strike there; tears strike chosen players.
    private void eye(int a, long now, List<ServerPlayer> alive) {
        // Meter index 2 rises by 1 on each gazing tick and falls by 2 otherwise, never below 0; at
        // 9, e.g. after nine gazing ticks in a row, it resets and the player is thrown.
        for (ServerPlayer player : alive) {
            float[] m = meters.computeIfAbsent(player.getUUID(), id -> new float[5]);
            Vec3 look = player.getLookAngle();
            boolean gaze = HeartAbsolute.gazing(seed, a, rx(player),
                feet(player) + player.getEyeHeight(), rz(player),
                (float) look.x, (float) look.y, (float) look.z);
            m[2] = gaze ? m[2] + 1 : Math.max(0, m[2] - 2);
            if (m[2] < 9.0f) {
                continue;
            }
            m[2] = 0;
            // Thrown to a random bearing 5 to 17 blocks from the centre at floor height; the
            // landing spot is marked and struck BLINK_TELL ticks later.
            float angle = level.random.nextFloat() * (float) (Math.PI * 2);
            float d = 5.0f + level.random.nextFloat() * 12.0f;
            float x = Mth.cos(angle) * d;
            float z = Mth.sin(angle) * d;
            player.teleportTo(cx + x, floor, cz + z);
            player.setDeltaMovement(Vec3.ZERO);
            player.hurtMarked = true;
            // counter % 50 cycles the tag through 50 values; the counter is shared with the sonic
            // and burst tags.
            int tag = HeartAbsolute.TAG_BLINK + counter++ % 50;
            mark(tag, x, z);
            later(now, HeartAbsolute.BLINK_TELL, tag, false, HeartAbsolute.BLINK_R);
        }
        // Each tear marks its wrapped slot on its lock tick and strikes that spot TEAR_TELL ticks
        // later.
        for (int n = 0; n < HeartAbsolute.tears(); n++) {
            if (a == HeartAbsolute.tearLock(n)) {
                markOne(alive, HeartAbsolute.TAG_TEAR + n, n);
                later(now, HeartAbsolute.TEAR_TELL, HeartAbsolute.TAG_TEAR + n, false, HeartAbsolute.TEAR_R);
            }
        }
    }

    // The noise meter fills with movement; when full, a sonic strike lands
    // where the player stood.
    private void silent(int a, long now, List<ServerPlayer> alive) {
        for (ServerPlayer player : alive) {
            // Darkness lasting 80 ticks is renewed every 40 ticks, so it stays on while the
            // protocol runs.
            if (a % 40 == 0) {
                player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 80, 0, false, false, true));
            }
            // Meter layout per player: 0 noise, 1 heat, 2 gaze, 3 whether they were on the ground
            // last tick, 4 last Y; here the ground flag starts at 1 and Y at the current height.
            float[] m = meters.computeIfAbsent(player.getUUID(), id -> new float[] { 0, 0, 0, 1, (float) player.getY() });
            double[] t = trail.get(player.getUUID());
            // Speed is the horizontal distance covered in the last tick, from the two newest trail
            // entries.
            float speed = t == null ? 0 : (float) Math.hypot(t[0] - t[3], t[2] - t[5]);
            // A jump: on the ground last tick, now off it and higher.
            boolean ground = player.onGround();
            boolean jumped = m[3] == 1 && !ground && player.getY() > m[4] + 0.1;
            m[0] = HeartAbsolute.noise(m[0], speed, player.isShiftKeyDown(),
                player.isSprinting(), jumped,
                feet(player) < 1.0f && HeartAbsolute.nearShrieker(seed, a, rx(player), rz(player)));
            m[3] = ground ? 1 : 0;
            m[4] = (float) player.getY();
            // A full meter drops to NOISE_AFTER and queues a sonic strike on the marked spot
            // SONIC_TELL ticks later.
            if (m[0] >= 100) {
                m[0] = HeartAbsolute.NOISE_AFTER;
                int tag = HeartAbsolute.TAG_SONIC + counter++ % 50;
                mark(tag, rx(player), rz(player));
                later(now, HeartAbsolute.SONIC_TELL, tag, true, 0);
            }
            // Every fourth tick the meter value is published in the x field of TAG_NOISE plus the
            // player's slot.
            if (a % 4 == 0) {
                put(HeartAbsolute.TAG_NOISE + slot(player), m[0], 0);
            }
        }
    }

    // The heat meter fills by position; when full it bursts, striking the
    // player and anyone within four blocks.
    private void pulsar(int a, long now, List<ServerPlayer> alive) {
        for (ServerPlayer player : alive) {
            float[] m = meters.computeIfAbsent(player.getUUID(), id -> new float[5]);
            // HeartAbsolute.heat gives the new heat from the old value, the position and whether
            // feet are within 0.6 of the floor.
            m[1] = HeartAbsolute.heat(seed, a, m[1], rx(player), rz(player),
                feet(player) < 0.6f);
            if (m[1] >= 100) {
                m[1] = HeartAbsolute.HEAT_AFTER;
                float x = rx(player);
                float z = rz(player);
                mark(HeartAbsolute.TAG_BURST + counter++ % 50, x, z);
                strike(player, HeartAbsolute.BURST_DAMAGE);
                for (ServerPlayer other : alive) {
                    // The splash reaches others within 4 blocks horizontally of the burst, 16
                    // being 4 squared.
                    if (other != player && (rx(other) - x) * (rx(other) - x) + (rz(other) - z) * (rz(other) - z) < 16) {
                        strike(other, HeartAbsolute.BURST_SPLASH);
                    }
                }
            }
            if (a % 4 == 0) {
                put(HeartAbsolute.TAG_HEAT + slot(player), m[1], 0);
            }
        }
    }

    // When the sigil lands, every player must stand on their rune.
    private void sigil(int a, List<ServerPlayer> alive) {
        // round and p split a by SIGIL_CYCLE, e.g. a = 530 with a cycle of 200 is round 2 at phase
        // 130. Only the SEAL_CLOSE phase is checked.
        int round = a / HeartAbsolute.SIGIL_CYCLE;
        int p = a % HeartAbsolute.SIGIL_CYCLE;
        if (p == HeartAbsolute.SEAL_CLOSE && !alive.isEmpty()) {
            List<ServerPlayer> off = new ArrayList<>();
            for (ServerPlayer player : alive) {
                int s = slot(player);
                // Off the rune if the player has no slot, stands more than 2 blocks up, or is not
                // on the rune for their slot, with runes laid out from stagePlayers.
                if (s < 0 || feet(player) > 2.0f
                    || !HeartAbsolute.onRune(seed, round, s, stagePlayers, p, rx(player), rz(player))) {
                    off.add(player);
                }
            }
            // Everyone on their rune lights a pylon; otherwise those off it are struck.
            if (off.isEmpty()) {
                put(HeartAbsolute.TAG_SEAL_OK + round, a, 0);
                // A successful seal lights the first unlit pylon.
                lightPylon(a);
            } else {
                put(HeartAbsolute.TAG_SEAL_FAIL + round, a, 0);
                for (ServerPlayer player : off) {
                    strike(player, HeartAbsolute.STRIKE_DAMAGE);
                }
            }
        }
    }

    // Tears strike chosen players; from tick 800 on, each live column with a
    // player inside adds to the hold.
    private void nexus(int a, long now, List<ServerPlayer> alive) {
        // Tears work as in eye(): the wrapped slot is marked on its lock tick and struck
        // NEXUS_TEAR_TELL ticks later.
        for (int n = 0; n < HeartAbsolute.nexusTears(); n++) {
            if (a == HeartAbsolute.nexusTearLock(n)) {
                markOne(alive, HeartAbsolute.TAG_NEXUS_TEAR + n, n);
                later(now, HeartAbsolute.NEXUS_TEAR_TELL, HeartAbsolute.TAG_NEXUS_TEAR + n, false, HeartAbsolute.NEXUS_TEAR_R);
            }
        }
        if (a < HeartAbsolute.HOLD_FROM) {
            return;
        }
        int held = 0;
        // Each live column counts once however many players stand in it; the labelled continue
        // moves on after the first player found under 3 blocks up inside the column.
        columns:
        for (int k = 0; k < 4; k++) {
            if (!HeartAbsolute.columnLive(a, k, stagePlayers)) {
                continue;
            }
            for (ServerPlayer player : alive) {
                if (feet(player) < 3.0f && HeartAbsolute.inColumn(k, rx(player), rz(player))) {
                    held++;
                    continue columns;
                }
            }
        }
        // hold grows by holdStep(held, stagePlayers) each tick, capped at 1, and is published
        // every fifth tick in TAG_HOLD's x field.
        hold = Math.min(1, hold + HeartAbsolute.holdStep(held, stagePlayers));
        if (a % 5 == 0) {
            put(HeartAbsolute.TAG_HOLD, hold, 0);
        }
    }

    // Shards spawn one at a time; walking over one picks it up, and carrying
    // it to an unlit pylon lights it. Carriers are hunted every 45 ticks.
    private void shards(HeartProtocol.Kind kind, int a, long now, List<ServerPlayer> alive) {
        // Only one shard lies loose at a time.
        if (a >= nextShard && floorShards.isEmpty() && litCount + carrying.size() < 3) {
            // A shard spawns only when due, with none lying loose and lit plus carried shards
            // under 3, so no more shards are in play than the meltdown needs.
            int n = shardCount++;
            float[] spot = HeartAbsolute.shardSpot(seed, kind, n);
            floorShards.put(n, spot);
            put(HeartAbsolute.TAG_SHARD + n, spot[0], spot[1]);
        }
        for (ServerPlayer player : alive) {
            float x = rx(player);
            float z = rz(player);
            Integer held = carrying.get(player.getUUID());
            if (held == null) {
                // Pickup needs feet within 2.5 of the floor and the shard's current position,
                // which shardAt may move with a, within SHARD_PICK.
                if (feet(player) > 2.5f) {
                    continue;
                }
                for (Map.Entry<Integer, float[]> entry : floorShards.entrySet()) {
                    float[] at = HeartAbsolute.shardAt(seed, kind, entry.getKey(), entry.getValue()[0], entry.getValue()[1], a);
                    if ((at[0] - x) * (at[0] - x) + (at[1] - z) * (at[1] - z) > HeartAbsolute.SHARD_PICK * HeartAbsolute.SHARD_PICK) {
                        continue;
                    }
                    int n = entry.getKey();
                    // floorShards is changed while its entries are being iterated, so the loop
                    // breaks straight after.
                    floorShards.remove(n);
                    unmark(HeartAbsolute.TAG_SHARD + n);
                    carrying.put(player.getUUID(), n);
                    carriedSince.put(player.getUUID(), a);
                    put(HeartAbsolute.TAG_CARRY + slot(player), n, 0);
                    // The next shard waits at least 50 ticks.
                    nextShard = a + HeartAbsolute.SHARD_GAP;
                    break;
                }
            } else {
                // since is ticks carried; hunts fire at each positive multiple of HUNT_EVERY while
                // the stage's hunt count is below HUNTS, each marking the carrier's spot and
                // striking it HUNT_TELL ticks later.
                int since = a - carriedSince.getOrDefault(player.getUUID(), a);
                if (since > 0 && since % HeartAbsolute.HUNT_EVERY == 0 && hunts < HeartAbsolute.HUNTS) {
                    int tag = HeartAbsolute.TAG_HUNT + hunts++;
                    mark(tag, x, z);
                    later(now, HeartAbsolute.HUNT_TELL, tag, false, HeartAbsolute.HUNT_R);
                }
                // A carrier within PYLON_REACH of an unlit pylon's current position hands the
                // shard over, and the first such pylon is lit.
                for (int k = 0; k < HeartAbsolute.PYLONS; k++) {
                    if (lit[k]) {
                        continue;
                    }
                    float[] p = HeartAbsolute.pylon(seed, kind, k, a);
                    if ((p[0] - x) * (p[0] - x) + (p[1] - z) * (p[1] - z) > HeartAbsolute.PYLON_REACH * HeartAbsolute.PYLON_REACH) {
                        continue;
                    }
                    carrying.remove(player.getUUID());
                    unmark(HeartAbsolute.TAG_CARRY + slot(player));
                    lightPylon(k, a);
                    break;
                }
            }
        }
    }

    // Lights the first unlit pylon.
    private void lightPylon(int a) {
        // Used by the sigil; does nothing when all pylons are lit.
        for (int k = 0; k < HeartAbsolute.PYLONS; k++) {
            if (!lit[k]) {
                lightPylon(k, a);
                return;
            }
        }
    }

    /**
     * Ignored for a lit pylon or during a meltdown. The third lit pylon starts the meltdown:
     * breakAt is set, loose and carried shards are cleared along with their marks, and TAG_BREAK
     * is published.
     */
    private void lightPylon(int k, int a) {
        if (lit[k] || breakAt >= 0) {
            return;
        }
        lit[k] = true;
        litCount++;
        put(HeartAbsolute.TAG_PYLON + k, a, 0);
        if (litCount < 3) {
            return;
        }
        breakAt = level.getGameTime();
        for (int n : floorShards.keySet()) {
            unmark(HeartAbsolute.TAG_SHARD + n);
        }
        floorShards.clear();
        for (UUID id : carrying.keySet()) {
            // Carry marks are removed by each online carrier's current slot.
            ServerPlayer carrier = level.getServer().getPlayerList().getPlayer(id);
            if (carrier != null) {
                unmark(HeartAbsolute.TAG_CARRY + slot(carrier));
            }
        }
        carrying.clear();
        put(HeartAbsolute.TAG_BREAK, a, 0);
    }

    /**
     * Called from every hit. In SPLIT the shard returns to its spawn spot; otherwise it drops
     * where the player stands, pulled in to 20 blocks, so a player at (24, 0) drops it at (20, 0).
     */
    private void drop(ServerPlayer player) {
        Integer n = carrying.remove(player.getUUID());
        if (n == null || current == null) {
            return;
        }
        unmark(HeartAbsolute.TAG_CARRY + slot(player));
        float[] spot;
        if (current == HeartProtocol.Kind.SPLIT) {
            spot = HeartAbsolute.shardSpot(seed, current, n);
        } else {
            float x = rx(player);
            float z = rz(player);
            float d = (float) Math.hypot(x, z);
            float k = d > 20.0f ? 20.0f / d : 1.0f;
            spot = new float[] { x * k, z * k };
        }
        floorShards.put(n, spot);
        put(HeartAbsolute.TAG_SHARD + n, spot[0], spot[1]);
    }

    /**
     * Chat message to every player within 96 blocks of the centre at floor height, seated or not.
     */
    private void near(Component message) {
        for (ServerPlayer player : level.players()) {
            if (player.position().distanceTo(new Vec3(cx, floor, cz)) < 96.0) {
                player.displayClientMessage(message, false);
            }
        }
    }
}
