/*
 * Runs the attack logic for tiered Ender Dragons in the End. On each server tick of that
 * dimension, onLevelTick finds every dragon that has a tier, keeps a State for it keyed by UUID,
 * and passes it to tick. tick advances rage, crystal regrowth, the queued hazards, the beam and
 * the attack cooldown. Strikes are queued as Hazard records with a start tick; run applies each
 * one's effects once its age reaches zero, and send mirrors the list to nearby clients in a
 * DragonStatePayload so they can draw the warnings. On death, pending hazards are cleared and
 * rewards drop in bursts, and the progress is kept in the dragon's persistent data. onDamage
 * scales the dragon's other damage by tier and skips the hazard damage type, which hurt has
 * already scaled.
 */
package fun.zalvelio.cores.activation;

import fun.zalvelio.cores.CoresConfig;
import fun.zalvelio.cores.DragonHazards;
import fun.zalvelio.cores.DragonTier;
import fun.zalvelio.cores.ZalveLioCores;
import fun.zalvelio.cores.mixin.EndDragonFightAccessor;
import fun.zalvelio.cores.network.DragonStatePayload;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.DragonFireball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.EndPodiumFeature;
import net.minecraft.world.level.levelgen.feature.SpikeFeature;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** The attack director for tiered dragons ({@link #onLevelTick}), what each hazard does
 *  each tick, crystal regrowth, enrage, boss bar, reward shower and damage scaling. */
public final class DragonAssault {
    /** Damage dealt by the hazards themselves; already scaled, so {@link #onDamage} skips it. */
    static final ResourceKey<DamageType> DAMAGE =
            ResourceKey.create(Registries.DAMAGE_TYPE, ZalveLioCores.id("dragon"));

    /**
     * Checked as a squared horizontal distance from the fight origin, so the area is a vertical
     * cylinder; a player's height never excludes them.
     */
    private static final double FIGHT = 160; // targeting radius around the fight origin
    /**
     * Also compared squared and horizontally, in send; players outside it get no state packets at
     * all.
     */
    private static final double TELL = 300;  // radius for hazard state broadcasts
    /**
     * Keys in the dragon's persistent data. DROPPED holds how many reward stacks are already out
     * and GROWN holds the regrowth bitmask, so both survive a reload that rebuilds State from
     * scratch.
     */
    private static final String DROPPED = "trcores_rewards_dropped";
    private static final String GROWN = "trcores_regrown";

    /**
     * In-memory only and keyed by dragon UUID. It is pruned every tick to the tiered dragons still
     * present, and restore rebuilds an entry the first time a dragon is seen.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();
    /**
     * Per player: index 0 is the last seen position and index 1 is the smoothed velocity in blocks
     * per tick. Entries exist only for players in the End level currently ticking.
     */
    private static final Map<UUID, Vec3[]> MOTION = new HashMap<>();

    /** Per-player smoothed horizontal velocity, tracked every tick so strikes can lead. */
    private static void track(ServerLevel level) {
        // Collects the players seen this tick so that the retainAll below discards players who
        // left the level.
        Set<UUID> here = new HashSet<>();
        for (var p : level.players()) {
            here.add(p.getUUID());
            var pos = p.position();
            var m = MOTION.get(p.getUUID());
            if (m == null) {
                // On the first sighting there is no previous position yet, so velocity starts at
                // zero.
                MOTION.put(p.getUUID(), new Vec3[] {pos, Vec3.ZERO});
                continue;
            }
            var step = pos.subtract(m[0]);
            // A squared step above 4 means more than 2 blocks in one tick. Counting it would fling
            // the average, so it is treated as standing still.
            if (step.lengthSqr() > 4) step = Vec3.ZERO; // teleport, not a sprint
            // Exponential average weighting the newest step by 0.4. For a steady 0.2 blocks per
            // tick, the estimate goes 0.08, 0.128, 0.157 and converges toward 0.2.
            m[1] = m[1].scale(0.6).add(step.scale(0.4));
            m[0] = pos;
        }
        // Keeps the map from growing with every player who ever visited.
        MOTION.keySet().retainAll(here);
    }

    /**
     * Drops the vertical part so jumps and falls do not skew where lanes are centered. An
     * untracked player reads as stationary.
     */
    private static Vec3 velocity(ServerPlayer p) {
        var m = MOTION.get(p.getUUID());
        return m == null ? Vec3.ZERO : new Vec3(m[1].x, 0, m[1].z);
    }

    /**
     * Compared against the hazard's age, which is negative before its start tick, so the re-aim
     * happens when at most 3 ticks remain.
     */
    private static final int LANE_AHEAD = 3;  // ticks before a lane starts when it is re-aimed
    private static final int LANES_MAX = 16;  // cap on lanes per volley

    /**
     * Per-dragon fight state. The counters are in ticks and only tick changes them. last holds the
     * previous strike kind, or -1 before the first one.
     */
    private static final class State {
        final int tier;
        /**
         * A new state waits 140 ticks before its first strike and 60 ticks before its first beam
         * check.
         */
        int cooldown = 140;
        int beamCooldown = 60;
        int callCooldown = DragonHazards.CALL_COOLDOWN;
        int last = -1;
        int grown;       // bitmask: regrowth thresholds that already fired
        /**
         * Stays -1 until the first reward burst builds the loot list and loads the saved count
         * from the dragon's data.
         */
        int dropped = -1; // reward stacks already dropped
        boolean rage;
        /**
         * Starts true so that the very first tick sends a full state packet.
         */
        boolean dirty = true;
        long roar = Long.MIN_VALUE;
        final List<Hazard> hazards = new ArrayList<>();
        Vec3 deathAt; // where the death animation started, so the shower follows the body
        /**
         * Built lazily at the first reward burst, already split into legal stack sizes; null until
         * then.
         */
        List<ItemStack> loot;
        State(int tier) { this.tier = tier; }
    }

    /**
     * One queued strike. Its age is now minus start, negative while still scheduled. extra depends
     * on kind: the warning length for meteors, the ring count for waves, the per-player pass index
     * for lanes, an entity id for dives, beams and calls, and 0 for regrowth.
     */
    private static final class Hazard {
        final int kind, extra;
        final long start;
        Vec3 a, b;           // start/end; the beam re-aims both each tick
        final UUID target;   // the player this hazard is aimed at
        /**
         * Lanes store player entity ids here, while waves store id times 8 plus the ring index.
         */
        final Set<Integer> hit = new HashSet<>(); // waves and lanes: players already hit
        boolean done;   // beam: target lost or dragon no longer sitting
        boolean aimed;  // lanes: re-aimed at the settled velocity already

        Hazard(int kind, long start, Vec3 a, Vec3 b, int extra, UUID target) {
            this.kind = kind;
            this.start = start;
            this.a = a;
            this.b = b;
            this.extra = extra;
            this.target = target;
        }
    }

    // ---- tick -------------------------------------------------------------

    public static void onLevelTick(LevelTickEvent.Post event) {
        // Client levels and other dimensions are ignored; all state here belongs to the server End
        // level.
        if (!(event.getLevel() instanceof ServerLevel level) || level.dimension() != Level.END) return;
        long now = level.getGameTime();
        // Velocity is updated before any lane is aimed this tick, so aimLane reads positions from
        // this same tick.
        track(level);

        Set<UUID> seen = new HashSet<>();
        for (var dragon : level.getEntities(EntityType.ENDER_DRAGON, e -> !e.isRemoved())) {
            int tier = EnderSummon.tierOf(dragon);
            // Dragons without a tier are left entirely to vanilla behaviour and get no state.
            if (tier == DragonTier.NONE) continue;
            seen.add(dragon.getUUID());
            // restore runs only when a dragon has no entry yet, for example after a reload or for
            // a newly summoned dragon.
            var s = STATES.computeIfAbsent(dragon.getUUID(), k -> restore(dragon, tier));
            tick(level, dragon, s, now);
        }
        // Drops states for dragons that were removed or lost their tier, so the map does not leak
        // entries.
        STATES.keySet().retainAll(seen); // dragons that are gone drop out
    }

    /** Mid-fight adoption (e.g. after a reload): rage and fired regrowth are rebuilt. */
    private static State restore(EnderDragon dragon, int tier) {
        var s = new State(tier);
        // Max with 1 keeps the division defined if max health were ever zero.
        float frac = dragon.getHealth() / Math.max(1f, dragon.getMaxHealth());
        // Rage is rebuilt from current health, so a reloaded Sovereign already below the threshold
        // resumes enraged without replaying the roar.
        s.rage = tier == DragonTier.SOVEREIGN && frac < DragonTier.RAGE_AT;
        // getInt yields 0 when the key is absent, so a fresh dragon starts with no regrowth
        // thresholds fired.
        s.grown = dragon.getPersistentData().getInt(GROWN);
        return s;
    }

    private static void tick(ServerLevel level, EnderDragon dragon, State s, long now) {
        // Either signal counts as death: the death-animation counter having started, or the phase
        // manager already in DYING.
        boolean dead = dragon.dragonDeathTime > 0
                || dragon.getPhaseManager().getCurrentPhase().getPhase() == EnderDragonPhase.DYING;
        if (dead) {
            // Killed mid-volley: drop every pending hazard.
            if (!s.hazards.isEmpty()) {
                s.hazards.clear();
                s.dirty = true;
            }
            // Rewards wait for the death counter itself, since rewards keys every burst off
            // dragonDeathTime.
            if (dragon.dragonDeathTime > 0) rewards(level, dragon, s);
            // Still sends, so that clients see the emptied hazard list and stop drawing warnings.
            send(level, dragon, s, now);
            return;
        }

        BlockPos origin = dragon.getFightOrigin();
        List<ServerPlayer> targets = targets(level, origin);
        float frac = dragon.getHealth() / Math.max(1f, dragon.getMaxHealth());

        // Rage latches: nothing here clears it, even if the dragon heals back above the threshold.
        if (s.tier == DragonTier.SOVEREIGN && !s.rage && frac < DragonTier.RAGE_AT) {
            s.rage = true;
            roar(level, dragon, s, now, 0.0f); // flap only; the calls below are louder
            level.playSound(null, dragon.blockPosition(), SoundEvents.ENDER_DRAGON_GROWL,
                    SoundSource.HOSTILE, 16.0f, 0.55f);
            level.playSound(null, dragon.blockPosition(), SoundEvents.WITHER_SPAWN,
                    SoundSource.HOSTILE, 6.0f, 0.6f);
        }

        // Regrowth: each threshold fires once, even if damage jumps two at a time.
        float[] at = DragonTier.REGROW_AT[s.tier];
        for (int i = 0; i < at.length; i++) {
            // Bit i marks threshold i as fired. If one hit takes frac past two entries, both bits
            // are set and regrow runs twice in the same tick.
            if ((s.grown & (1 << i)) == 0 && frac < at[i]) {
                s.grown |= 1 << i;
                // Persisted right away so that a restore after a reload does not regrow crystals
                // for thresholds already passed.
                dragon.getPersistentData().putInt(GROWN, s.grown);
                regrow(level, dragon, s, now);
            }
        }

        // Hazards age and fire; anything past its shape's length retires.
        var it = s.hazards.iterator();
        while (it.hasNext()) {
            var h = it.next();
            // Negative while the hazard is still scheduled; for example, a meteor queued for now +
            // 9 reads -9.
            int t = (int) (now - h.start);
            // done is set only by beamTick. Other kinds retire when their age reaches the length
            // DragonHazards gives for their kind and extra.
            if (h.done || t >= DragonHazards.length(h.kind, h.extra)) {
                it.remove();
                s.dirty = true;
                continue;
            }
            // Lanes are re-aimed shortly before they start, using the latest velocity.
            if (h.kind == DragonHazards.LANE && !h.aimed && t >= -LANE_AHEAD) {
                // If the target left or died, the lane keeps its earlier aim, but it is still
                // marked aimed so it is not retried.
                if (level.getEntity(h.target) instanceof ServerPlayer p && p.isAlive())
                    aimLane(level, h, p, -t);
                h.aimed = true;
                s.dirty = true;
            }
            // Scheduled hazards do nothing server-side; before their start they only appear in the
            // client packet.
            if (t >= 0) run(level, dragon, s, h, t, targets);
        }

        // Fire beam only while sitting, and only one at a time.
        if (s.tier >= DragonTier.SOVEREIGN && --s.beamCooldown <= 0
                && dragon.getPhaseManager().getCurrentPhase().isSitting()
                && s.hazards.stream().noneMatch(h -> h.kind == DragonHazards.BEAM)) {
            // A started beam waits 240 ticks before the next; a failed attempt retries after 20.
            // The counter only falls for tiers from Sovereign up, because the tier test comes
            // first and short-circuits.
            s.beamCooldown = beam(level, dragon, s, now, targets) ? 240 : 20;
        }
        // Counts down every tick, independent of the strike cooldown, so CALL can become legal
        // again between strikes.
        if (s.callCooldown > 0) s.callCooldown--;
        // On success the next strike waits for the tier's pace, which rage may shorten. On failure
        // it retries in 20 ticks.
        if (--s.cooldown <= 0) s.cooldown = attack(level, dragon, s, now, targets)
                ? DragonTier.pace(s.tier, s.rage) : 20; // retry soon when nothing could start

        // The bar color is reapplied once a second instead of every tick.
        if (now % 20 == 0) bar(level, s);
        send(level, dragon, s, now);
    }

    /**
     * Targets are living players not in creative or spectator mode, within FIGHT blocks of the
     * origin horizontally.
     */
    private static List<ServerPlayer> targets(ServerLevel level, BlockPos origin) {
        List<ServerPlayer> out = new ArrayList<>();
        for (var p : level.players()) {
            if (!p.isAlive() || p.isSpectator() || p.isCreative()) continue;
            double dx = p.getX() - origin.getX(), dz = p.getZ() - origin.getZ();
            if (dx * dx + dz * dz < FIGHT * FIGHT) out.add(p);
        }
        return out;
    }

    // ---- director ---------------------------------------------------------

    /** Picks a random legal strike, avoiding a repeat of the last one; meteors are always legal. */
    private static boolean attack(ServerLevel level, EnderDragon dragon, State s, long now, List<ServerPlayer> targets) {
        // With no one to hit, it returns false and tick retries in 20 ticks.
        if (targets.isEmpty()) return false;
        var phase = dragon.getPhaseManager().getCurrentPhase().getPhase();
        boolean sitting = dragon.getPhaseManager().getCurrentPhase().isSitting();
        // Dives are only offered while the dragon is circling or strafing, not while perched or
        // already charging.
        boolean cruising = phase == EnderDragonPhase.HOLDING_PATTERN
                || phase == EnderDragonPhase.STRAFE_PLAYER;
        // A pending dive blocks both another dive and a fan, because the dragon is about to be
        // teleported.
        boolean diving = s.hazards.stream().anyMatch(h -> h.kind == DragonHazards.DIVE);

        List<Integer> options = new ArrayList<>();
        // Meteors need only a non-empty target list, which is already guaranteed here, so the list
        // is never empty.
        options.add(DragonHazards.METEOR); // meteors
        // Fan: needs a player in range and a dragon that is flying and not diving.
        if (!sitting && !diving && fanTarget(dragon, targets) != null) options.add(DragonHazards.FAN);
        if (DragonTier.has(s.tier, DragonHazards.DIVE) && cruising && !diving) options.add(DragonHazards.DIVE);
        if (DragonTier.has(s.tier, DragonHazards.WAVE) && s.hazards.stream().noneMatch(h -> h.kind == DragonHazards.WAVE)
                && targets.stream().anyMatch(p -> onIsland(level, dragon, p))) // nobody on the island, nothing to launch
            options.add(DragonHazards.WAVE);
        if (DragonTier.has(s.tier, DragonHazards.LANE))
            options.add(DragonHazards.LANE);
        if (DragonTier.has(s.tier, DragonHazards.CALL)
                && s.callCooldown <= 0 && !endermen(level, dragon).isEmpty())
            options.add(DragonHazards.CALL);
        // Integer.valueOf forces remove(Object) rather than remove(index). For example, with
        // options [METEOR, LANE] and last LANE, only METEOR is left. With a single option it may
        // repeat.
        if (options.size() > 1) options.remove(Integer.valueOf(s.last));
        // Picks uniformly among the remaining legal kinds.
        int kind = options.get(level.random.nextInt(options.size()));

        boolean started = switch (kind) {
            case DragonHazards.METEOR -> meteors(level, dragon, s, now, targets);
            case DragonHazards.WAVE -> wave(level, dragon, s, now);
            case DragonHazards.DIVE -> dive(level, dragon, s, now, targets);
            case DragonHazards.LANE -> lanes(level, dragon, s, now, targets);
            case DragonHazards.FAN -> fan(level, dragon, s, targets);
            case DragonHazards.CALL -> call(level, dragon, s, now, targets);
            default -> false;
        };
        // last only changes when a strike actually started, so a failed pick does not block that
        // kind next time.
        if (started) {
            s.last = kind;
            roar(level, dragon, s, now, 0.0f); // the wing flap only
        }
        return started;
    }

    /** Marks a roar for clients and, when {@code loud} is positive, plays the growl. */
    private static void roar(ServerLevel level, EnderDragon dragon, State s, long now, float loud) {
        // send reports the ticks since this mark for 60 ticks, which clients receive as the roar
        // timer.
        s.roar = now;
        s.dirty = true;
        // Zero or negative loudness sends only the client mark; positive values scale the volume,
        // and the pitch rises by 0.1 per tier.
        if (loud <= 0) return;
        level.playSound(null, dragon.getX(), dragon.getY(), dragon.getZ(),
                SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 10.0f * loud, 0.8f + 0.1f * s.tier);
    }

    /** Heightmap ground level under a point. */
    private static double ground(ServerLevel level, double x, double z) {
        // Column height from the heightmap, ignoring leaves; meteor impacts and lanes use it to
        // sit on the surface.
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                Mth.floor(x), Mth.floor(z));
    }

    /** Surface of the exit portal: the wave's origin and the dive's fallback aim. */
    private static Vec3 portal(ServerLevel level, EnderDragon dragon) {
        // Looks up the surface of the column at the podium location derived from the fight origin.
        var p = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                EndPodiumFeature.getLocation(dragon.getFightOrigin()));
        return Vec3.atBottomCenterOf(p);
    }

    /** Standing on the ground, no higher than 20 blocks above the portal. */
    private static boolean onIsland(ServerLevel level, EnderDragon dragon, ServerPlayer p) {
        // Counts as airborne anyone not on the ground or at least 20 blocks above the portal, so
        // jumping or flying dodges the wave.
        return p.onGround() && p.getY() < portal(level, dragon).y + 20;
    }

    private static boolean meteors(ServerLevel level, EnderDragon dragon, State s, long now, List<ServerPlayer> targets) {
        // warn is the number of ticks from a shot's start to its impact; it is stored as extra,
        // and run fires on the tick where the age equals it.
        int warn = DragonHazards.METEOR_WARN[s.tier];
        // Rage adds one shot per player.
        int each = DragonTier.METEORS[s.tier] + (s.rage ? 1 : 0);
        var r = level.random;
        int n = 0;
        // At most four players are targeted per salvo.
        for (var p : targets) {
            // The post-increment counts the player being checked. With five targets, the fifth
            // check sees 4 and stops, so the first four in list order are targeted.
            if (n++ >= 4) break;
            for (int k = 0; k < each; k++) {
                // The first shot leads the player's current movement; the rest scatter around them.
                Vec3 lead = p.getDeltaMovement().multiply(1, 0, 1).scale(
                        k == 0 ? warn * 0.55 : 0.0);
                // Later shots land up to 5.5 blocks either side on each axis, a square of 11 by 11
                // around the player.
                double ox = k == 0 ? 0 : (r.nextDouble() - 0.5) * 11;
                double oz = k == 0 ? 0 : (r.nextDouble() - 0.5) * 11;
                // Only the first shot adds the lead: the horizontal velocity times 0.55 of the
                // warning time.
                double x = p.getX() + lead.x + ox, z = p.getZ() + lead.z + oz;
                Vec3 impact = new Vec3(x, ground(level, x, z), z);
                // Points from the impact toward the dragon, so each meteor visibly falls from the
                // dragon's side.
                Vec3 side = new Vec3(dragon.getX() - x, 0, dragon.getZ() - z);
                // Directly under the dragon the direction is undefined, so +X is used instead.
                side = side.lengthSqr() < 1 ? new Vec3(1, 0, 0) : side.normalize();
                // The start of the drawn trail: 20 blocks toward the dragon and 42 blocks up from
                // the impact.
                Vec3 from = impact.add(side.scale(20)).add(0, 42, 0);
                // Shots on the same player are staggered 9 ticks apart, so with three shots they
                // start at now, now+9 and now+18.
                s.hazards.add(new Hazard(DragonHazards.METEOR, now + k * 9L, impact, from, warn, p.getUUID()));
            }
        }
        s.dirty = true;
        return n > 0;
    }

    // ---- specials ----------------------------------------------------------

    /** The nearest player between 16 and 110 blocks from the dragon's head. */
    private static ServerPlayer fanTarget(EnderDragon dragon, List<ServerPlayer> targets) {
        ServerPlayer best = null;
        double bestD = Double.MAX_VALUE;
        // Distances are measured from the head part, not the body, since the fireballs leave from
        // the head.
        Vec3 head = dragon.head.position();
        for (var p : targets) {
            double d = p.distanceToSqr(head);
            // 256 and 12100 are 16 and 110 squared, so a player closer than 16 blocks or beyond
            // 110 cannot be fanned.
            if (d > 256.0 && d < 12100.0
                    && d < bestD) {
                best = p;
                bestD = d;
            }
        }
        return best;
    }

    /** A spread of dragon fireballs aimed at the fan target's eyes. */
    private static boolean fan(ServerLevel level, EnderDragon dragon, State s, List<ServerPlayer> targets) {
        var target = fanTarget(dragon, targets);
        if (target == null) return false;
        Vec3 head = dragon.head.position();
        // Aims at eye height so that the centre ball flies at the player's upper body.
        Vec3 dir = target.getEyePosition().subtract(head).normalize();
        int count = DragonTier.FAN[s.tier] + (s.rage ? 1 : 0);
        float spread = 7.0f; // degrees between the fireballs
        for (int i = 0; i < count; i++) {
            // Offsets are centred on the aim line. Three balls get -7, 0 and +7 degrees; four get
            // -10.5, -3.5, 3.5 and 10.5.
            float yaw = (i - (count - 1) / 2.0f) * spread * Mth.DEG_TO_RAD;
            Vec3 d = dir.yRot(yaw);
            var ball = new DragonFireball(level, dragon, d);
            // Spawn just in front of the head.
            ball.moveTo(head.x + d.x * 2, head.y + d.y * 2, head.z + d.z * 2, 0, 0);
            // Each ball is a real vanilla dragon fireball entity, so its damage comes through
            // onDamage scaling and not through hurt.
            level.addFreshEntity(ball);
        }
        if (!dragon.isSilent())
            level.levelEvent(null, 1017, dragon.blockPosition(), 0); // dragon fireball shoot sound
        return true;
    }

    /** Teleport strike on a random player: the dragon reappears on a ring around them
     *  and charges. Spots far from the current position are preferred. */
    private static boolean dive(ServerLevel level, EnderDragon dragon, State s, long now, List<ServerPlayer> targets) {
        // Any target may be chosen, however far from the dragon it is.
        var target = targets.get(level.random.nextInt(targets.size()));
        BlockPos origin = dragon.getFightOrigin();
        // The portal surface height sets a floor: every candidate spot is raised to at least 18
        // blocks above it.
        double y0 = portal(level, dragon).y;
        Vec3 entry = dragon.position();

        // A random starting angle keeps the 24 candidate directions from being the same in every
        // dive.
        float phase = level.random.nextFloat() * (float) (2 * Math.PI);
        // Candidates must stay within 110 blocks of the fight origin. A random one at least
        // 60 blocks away wins; otherwise the farthest candidate is used.
        Vec3 out = null, far = null;
        double farJump = -1, chosen = -1;
        // Tries rings of radius 30, 39 and 48 around the player, stopping after the first ring
        // that yields a spot at least 60 blocks from the dragon.
        for (float r = 30; r <= 48 && out == null; r += 9) {
            for (int k = 0; k < 24; k++) {
                float a = phase + (float) (2 * Math.PI) * k / 24;
                // Candidates sit 16 blocks above the target before the portal-based floor is
                // applied.
                Vec3 c = target.position().add(Mth.cos(a) * r, 16,
                        Mth.sin(a) * r);
                double fx = c.x - origin.getX(), fz = c.z - origin.getZ();
                // Spots more than 110 blocks from the fight origin are skipped so the dragon stays
                // over the island.
                if (fx * fx + fz * fz > 110.0 * 110.0)
                    continue;
                double jump = Math.hypot(c.x - entry.x, c.z - entry.z);
                Vec3 at = new Vec3(c.x, Math.max(c.y, y0 + 18), c.z);
                // Remembers the farthest valid spot as a fallback, even when it is closer than 60
                // blocks.
                if (jump > farJump) { farJump = jump; far = at; }
                // Giving each qualifying spot a random draw and keeping the highest picks
                // uniformly among them without storing the whole list.
                double pick = level.random.nextDouble(); // uniform over the feasible set
                if (jump >= 60 && pick > chosen) {
                    chosen = pick;
                    out = at;
                }
            }
        }
        // out stays null only if no candidate is 60 blocks away; far stays null only if every
        // candidate was outside the 110-block limit.
        if (out == null) out = far;
        if (out == null) return false;
        // The dragon hovers in place while the dive hazard counts down to its teleport tick in
        // run.
        dragon.getPhaseManager().setPhase(EnderDragonPhase.HOVERING);
        // a is the drawn start 2 blocks above the dragon, b the teleport destination, and extra
        // the target's entity id.
        s.hazards.add(new Hazard(DragonHazards.DIVE, now, dragon.position().add(0, 2, 0), out, target.getId(), target.getUUID()));
        s.dirty = true;
        return true;
    }

    private static boolean wave(ServerLevel level, EnderDragon dragon, State s, long now) {
        // Rage adds a ring, and Max with 1 guarantees at least one ring.
        int rings = Math.max(1, DragonTier.RINGS[s.tier] + (s.rage ? 1 : 0));
        // No target: the wave spreads from the portal surface and run tests every player on the
        // island.
        s.hazards.add(new Hazard(DragonHazards.WAVE, now, portal(level, dragon), Vec3.ZERO, rings, null));
        s.dirty = true;
        return true;
    }

    private static boolean lanes(ServerLevel level, EnderDragon dragon, State s, long now, List<ServerPlayer> targets) {
        List<ServerPlayer> order = new ArrayList<>(targets);
        // Seeded from the level's random so the shuffle follows the world's random stream.
        Collections.shuffle(order, new Random(level.random.nextLong()));
        int n = order.size();
        // About two lanes per three players, at least three (four in rage), capped.
        int count = Math.min(LANES_MAX, Math.max(s.rage ? 4 : 3, (2 * n + 2) / 3 + (s.rage ? 1 : 0)));
        // Spreads the volley over roughly 18 ticks. Three lanes are 6 ticks apart, five are 3
        // apart, and sixteen fall to the 2-tick floor.
        int gap = Math.max(2, 18 / count);
        for (int i = 0; i < count; i++) {
            // Players are cycled, so i / n is 0 for each player's first lane and 1 for the second.
            var p = order.get(i % n);
            int ahead = i * gap;
            var h = new Hazard(DragonHazards.LANE, now + ahead, p.position(), p.position(), i / n, p.getUUID());
            // Aimed right away so clients have a position to draw; lanes starting later are aimed
            // again near their start.
            aimLane(level, h, p, ahead);
            // A lane starting within LANE_AHEAD ticks never reaches the re-aim check with aimed
            // false, so it keeps this first aim.
            h.aimed = ahead <= LANE_AHEAD; // lanes starting soon keep this aim
            s.hazards.add(h);
        }
        s.dirty = true;
        return true;
    }

    /** Centers a 92-block lane where the player is predicted to be when it arrives. The
     *  first lane per player runs along their movement, later ones cut across it. */
    private static void aimLane(ServerLevel level, Hazard h, ServerPlayer p, int ahead) {
        var r = level.random;
        Vec3 v = velocity(p);
        // Predicts how many ticks pass before the lane's front reaches its middle: the wait before
        // start, the warning, then half the length at lane speed.
        double tau = ahead + DragonHazards.LANE_WARN + DragonHazards.LANE_HALF / DragonHazards.LANE_SPEED;
        double x = p.getX() + v.x * tau, z = p.getZ() + v.z * tau;
        float a;
        // 0.0016 is 0.04 squared; slower players count as standing still and get a random
        // direction.
        if (v.x * v.x + v.z * v.z > 0.0016) {
            float along = (float) Mth.atan2(v.z, v.x);
            // A first pass runs along the heading within about ±0.25 rad. Later passes cut across
            // at 0.5 to 1.1 rad, on a random side.
            a = h.extra == 0
                    ? along + (r.nextFloat() - 0.5f) * 0.5f
                    : along + (r.nextBoolean() ? 1 : -1) * (0.5f + r.nextFloat() * 0.6f);
        } else {
            a = r.nextFloat() * (float) (2 * Math.PI);
        }
        Vec3 dir = new Vec3(Mth.cos(a), 0, Mth.sin(a));
        Vec3 mid = new Vec3(x, ground(level, x, z), z);
        // Ends 46 blocks either side of the predicted point make a 92-block lane.
        h.a = mid.subtract(dir.scale(46));
        h.b = mid.add(dir.scale(46));
    }

    private static List<? extends EnderMan> endermen(ServerLevel level, EnderDragon dragon) {
        BlockPos o = dragon.getFightOrigin();
        double reach = 96.0 * 96.0;
        // Endermen that are alive, not already targeting a player, and within 96 blocks of the
        // fight origin horizontally.
        return level.getEntities(EntityType.ENDERMAN, e ->
                e.isAlive() && !(e.getTarget() instanceof Player)
                        && (e.getX() - o.getX()) * (e.getX() - o.getX())
                         + (e.getZ() - o.getZ()) * (e.getZ() - o.getZ()) < reach);
    }

    /** Calls idle endermen near the fight onto the players, nearest free enderman per
     *  player in turns. */
    private static boolean call(ServerLevel level, EnderDragon dragon, State s, long now, List<ServerPlayer> targets) {
        var all = endermen(level, dragon);
        if (all.isEmpty()) return false;
        // One more enderman per extra player and two more in rage, capped at CALL_MAX.
        int count = Math.min(DragonHazards.CALL_MAX,
                DragonHazards.CALL_BASE + targets.size() - 1 + (s.rage ? 2 : 0));
        Map<EnderMan, ServerPlayer> picked = new HashMap<>();
        // The round bound stops the loop even when there are fewer free endermen than count. Each
        // round gives every player the nearest enderman not yet picked.
        for (int round = 0; picked.size() < count && round < count; round++) {
            for (var p : targets) {
                if (picked.size() >= count) break;
                EnderMan best = null;
                double bestD = Double.MAX_VALUE;
                for (var e : all) {
                    double d = e.distanceToSqr(p);
                    if (!picked.containsKey(e) && d < bestD) { best = e; bestD = d; }
                }
                // An enderman is only ever assigned once, because picked is checked before it is
                // chosen.
                if (best != null) picked.put(best, p);
            }
        }
        int i = 0;
        Vec3 jaws = dragon.head.position();
        // HashMap order decides the 3-tick stagger, so which enderman answers first is arbitrary.
        for (var e : picked.entrySet())
            s.hazards.add(new Hazard(DragonHazards.CALL, now + i++ * 3L, jaws, e.getKey().position(),
                    e.getKey().getId(), e.getValue().getUUID()));
        // Rage cuts the cooldown to 70 percent, rounded to whole ticks.
        s.callCooldown = Math.round(DragonHazards.CALL_COOLDOWN * (s.rage ? 0.7f : 1f));
        s.dirty = true;
        return !picked.isEmpty();
    }

    /** The called enderman answers: particles, a teleport next to a distant player, then anger. */
    private static void answer(ServerLevel level, Hazard h) {
        // extra holds the enderman's entity id; if it is gone or dead, the call silently does
        // nothing.
        if (!(level.getEntity(h.extra) instanceof EnderMan man) || !man.isAlive()) return;
        if (!(level.getEntity(h.target) instanceof ServerPlayer p) || !p.isAlive()
                || p.isCreative() || p.isSpectator()) return;
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, man.getX(), man.getY() + 1.5, man.getZ(),
                30, 0.3, 0.8, 0.3, 0.06);
        // Endermen already within 16 blocks skip the teleport and are only angered.
        if (man.distanceTo(p) > 16) {
            // Try a few spots on a ring around the player.
            var r = level.random;
            // Up to 16 random spots 5 to 9 blocks from the player and 3 above; the first teleport
            // that succeeds ends the search.
            for (int t = 0; t < 16; t++) {
                float a = r.nextFloat() * (float) (2 * Math.PI), d = 5f + r.nextFloat() * 4f;
                if (man.randomTeleport(p.getX() + Mth.cos(a) * d, p.getY() + 3,
                        p.getZ() + Mth.sin(a) * d, true)) break;
            }
            // The teleport sound plays even if all 16 attempts failed.
            level.playSound(null, man.getX(), man.getY(), man.getZ(),
                    SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 1.5f, 0.7f);
        }
        // Sets both the current target and a persistent anger target, so the enderman keeps
        // chasing that player.
        man.setTarget(p);
        man.setPersistentAngerTarget(p.getUUID());
        man.startPersistentAngerTimer();
        level.playSound(null, man.getX(), man.getY(), man.getZ(),
                SoundEvents.ENDERMAN_SCREAM, SoundSource.HOSTILE, 1.6f, 0.8f);
    }

    // ---- the cutscene -------------------------------------------------------

    /** Schedules new crystals on random spikes that have none. */
    private static void regrow(ServerLevel level, EnderDragon dragon, State s, long now) {
        // Copied so the shuffle below never reorders the list SpikeFeature returns.
        List<SpikeFeature.EndSpike> spikes = new ArrayList<>(SpikeFeature.getSpikesForLevel(level));
        Collections.shuffle(spikes, new Random(level.random.nextLong()));
        int n = 0;
        for (var spike : spikes) {
            // At most REGROW for the tier; fewer if not enough spikes are bare.
            if (n >= DragonTier.REGROW[s.tier]) break;
            // Skip spikes that still carry a crystal.
            if (!level.getEntitiesOfClass(EndCrystal.class, spike.getTopBoundingBox()).isEmpty())
                continue;
            // Centred on the spike block, one above its height, where the crystal will appear.
            Vec3 top = new Vec3(spike.getCenterX() + 0.5, spike.getHeight() + 1, spike.getCenterZ() + 0.5);
            // Crystals appear staggered 5 ticks apart. b starts at the dragon, and run keeps
            // moving it with the dragon so clients can draw a link.
            s.hazards.add(new Hazard(DragonHazards.GROW, now + n * 5L, top, dragon.position(), 0, null));
            n++;
        }
        // No roar or sound when every spike still had a crystal.
        if (n > 0) {
            roar(level, dragon, s, now, 1.0f);
            level.playSound(null, dragon.blockPosition(), SoundEvents.BEACON_ACTIVATE,
                    SoundSource.HOSTILE, 10.0f, 0.5f);
        }
    }

    // ---- the beam -------------------------------------------------------

    /** Tracking fire breath while sitting, aimed at the nearest player within 70 blocks
     *  with a clear line from the head. */
    private static boolean beam(ServerLevel level, EnderDragon dragon, State s, long now, List<ServerPlayer> targets) {
        // Half a block above the head, the same origin beamTick uses later.
        Vec3 head = dragon.head.position().add(0, 0.5, 0);
        ServerPlayer best = null;
        // Starting the best distance at 70 squared excludes anyone beyond 70 blocks.
        double bestD = 70.0 * 70.0;
        for (var p : targets) {
            double d = p.distanceToSqr(head);
            // The line is tested to one block above the feet; a block in between rules the player
            // out.
            if (d < bestD && clear(level, dragon, head, p.position().add(0, 1, 0))) {
                best = p;
                bestD = d;
            }
        }
        if (best == null) return false;
        // Start aiming along the head's look direction, slightly downward.
        Vec3 look = dragon.getHeadLookVector(1.0f).normalize();
        // The first aim is 12 blocks along the head's look and 6 down, so the beam visibly sweeps
        // onto the player rather than snapping.
        Vec3 aim = head.add(look.scale(12)).add(0, -6, 0);
        // extra is the target's entity id. roar sets dirty, so the new beam is sent this same
        // tick.
        s.hazards.add(new Hazard(DragonHazards.BEAM, now, head, aim, best.getId(), best.getUUID()));
        roar(level, dragon, s, now, 0.0f);
        return true;
    }

    private static boolean clear(ServerLevel level, Entity source, Vec3 from, Vec3 to) {
        // A MISS means no block collision shape lies on the segment; fluids and entities are
        // ignored.
        return level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, source)).getType() == HitResult.Type.MISS;
    }

    // ---- what hazards DO ----------------------------------------------------

    private static void run(ServerLevel level, EnderDragon dragon, State s,
                            Hazard h, int t, List<ServerPlayer> targets) {
        // The tier multiplier applies to every hazard's damage here, which is why onDamage skips
        // this damage type.
        float scale = DragonTier.DAMAGE[s.tier];
        switch (h.kind) {
            case DragonHazards.METEOR -> {
                // Damage, knockback and sound all happen only on the impact tick; earlier ticks
                // exist just for the client warning.
                if (t != h.extra) return; // only the impact tick does anything
                for (var p : targets) {
                    double dx = p.getX() - h.a.x, dz = p.getZ() - h.a.z, dy = p.getY() - h.a.y;
                    // Hits a horizontal disc around the impact, from 2 blocks below to 4 above it.
                    if (dx * dx + dz * dz > DragonHazards.METEOR_RADIUS * DragonHazards.METEOR_RADIUS
                            || dy < -2 || dy > 4) continue;
                    hurt(level, dragon, p, DragonHazards.METEOR_DAMAGE * scale);
                    Vec3 away = new Vec3(dx, 0, dz);
                    // A player exactly on the centre is pushed straight up instead of normalizing
                    // a zero vector.
                    away = away.lengthSqr() < 0.01 ? new Vec3(0, 0, 0) : away.normalize();
                    p.push(away.x * 0.9, 0.45, away.z * 0.9);
                    // Marks the player's motion as changed so the push is synced to the client.
                    p.hurtMarked = true;
                }
                level.playSound(null, h.a.x, h.a.y, h.a.z, SoundEvents.GENERIC_EXPLODE.value(),
                        SoundSource.HOSTILE, 3.0f, 0.7f);
            }
            case DragonHazards.WAVE -> {
                for (int ring = 0; ring < h.extra; ring++) {
                    // A negative radius means this ring has not been released yet or has already
                    // passed.
                    float r = DragonHazards.waveRadius(t, ring);
                    if (r < 0) continue;
                    for (var p : targets) {
                        // Distinct for ring indices 0 to 7, so each ring can hit a player once
                        // while later rings can still hit.
                        int key = p.getId() * 8 + ring; // at most one hit per ring per player
                        if (h.hit.contains(key)) continue;
                        // Checked per player per tick, so jumping as the band passes avoids the
                        // hit.
                        if (!onIsland(level, dragon, p)) continue;
                        double d = Math.hypot(p.getX() - h.a.x, p.getZ() - h.a.z);
                        // Hits when the player's horizontal distance from the portal is within the
                        // band of the ring's radius.
                        if (Math.abs(d - r) > DragonHazards.WAVE_BAND) continue;
                        h.hit.add(key);
                        hurt(level, dragon, p, DragonHazards.WAVE_DAMAGE * scale);
                        p.addEffect(new MobEffectInstance(MobEffects.LEVITATION,
                                DragonHazards.WAVE_FLOAT[s.tier], DragonHazards.WAVE_FLOAT_LEVEL[s.tier]), dragon);
                    }
                }
            }
            case DragonHazards.DIVE -> {
                // The teleport happens on exactly one tick; until then the dragon keeps hovering
                // where dive left it.
                if (t != DragonHazards.DIVE_ENTER) return;
                var target = level.getEntity(h.target);
                // If the target died or left, the charge goes to 4 blocks above the portal
                // instead.
                Vec3 aim = target != null && target.isAlive() ? target.position()
                        : portal(level, dragon).add(0, 4, 0);
                // 57.295776 converts radians to degrees; the yaw makes the dragon face the aim
                // point as it appears.
                float yaw = (float) (Mth.atan2(aim.x - h.b.x, -(aim.z - h.b.z)) * 57.295776f);
                dragon.moveTo(h.b.x, h.b.y, h.b.z, yaw, 0);
                // Cleared so the dragon's old momentum does not carry it away from the new spot.
                dragon.setDeltaMovement(Vec3.ZERO);
                dragon.getPhaseManager().setPhase(EnderDragonPhase.CHARGING_PLAYER);
                // The charging phase is handed the aim point it flies toward.
                dragon.getPhaseManager().getPhase(EnderDragonPhase.CHARGING_PLAYER).setTarget(aim);
                level.playSound(null, h.b.x, h.b.y, h.b.z, SoundEvents.ENDERMAN_TELEPORT,
                        SoundSource.HOSTILE, 10.0f, 0.5f);
            }
            case DragonHazards.GROW -> {
                // Updated every tick, even before the spawn tick, so the drawn link follows the
                // dragon.
                h.b = dragon.position(); // follows the dragon until the crystal spawns
                if (t != DragonHazards.GROW_SPAWN) return;
                var crystal = new EndCrystal(level, h.a.x, h.a.y, h.a.z);
                // Shows the bedrock base under the crystal.
                crystal.setShowBottom(true);
                level.addFreshEntity(crystal);
                level.playSound(null, h.a.x, h.a.y, h.a.z, SoundEvents.RESPAWN_ANCHOR_CHARGE,
                        SoundSource.HOSTILE, 8.0f, 0.8f);
            }
            case DragonHazards.BEAM -> beamTick(level, dragon, s, h, t, scale);
            case DragonHazards.LANE -> {
                float front = DragonHazards.laneFront(t);
                // NaN means the front is not active on this tick.
                if (Float.isNaN(front)) return;
                Vec3 mid = h.a.add(h.b).scale(0.5);
                Vec3 dir = h.b.subtract(h.a).normalize();
                for (var p : targets) {
                    if (h.hit.contains(p.getId())) continue;
                    double rx = p.getX() - mid.x, rz = p.getZ() - mid.z;
                    // along is the projection onto the lane direction and across the perpendicular
                    // distance, from the 2D cross product with the unit direction.
                    double along = rx * dir.x + rz * dir.z;
                    double across = Math.abs(rx * dir.z - rz * dir.x);
                    // A hit needs the player within 2.88 blocks of the front, within the lane
                    // width, and no more than 6 blocks above the ground.
                    if (Math.abs(along - front) > 2.88f
                            || across > DragonHazards.LANE_WIDTH
                            || p.getY() - ground(level, p.getX(), p.getZ()) > 6) continue;
                    // Each player is hit once per lane.
                    h.hit.add(p.getId());
                    hurt(level, dragon, p, DragonHazards.LANE_DAMAGE * scale);
                    p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, DragonHazards.LANE_DARKNESS, 0), dragon);
                }
            }
            case DragonHazards.CALL -> {
                // The answer happens on a single tick, CALL_SEND.
                if (t == DragonHazards.CALL_SEND) answer(level, h);
            }
            default -> {}
        }
    }

    private static void beamTick(ServerLevel level, EnderDragon dragon, State s,
                                 Hazard h, int t, float scale) {
        var target = level.getEntity(h.target);
        // Setting done lets tick remove the beam on its next pass instead of removing it from
        // inside run.
        if (target == null || !target.isAlive() || !dragon.getPhaseManager().getCurrentPhase().isSitting()) {
            h.done = true; // lost the target or stopped sitting
            return;
        }
        Vec3 head = dragon.head.position().add(0, 0.5, 0);
        // a follows the head each tick, so the beam stays attached as the dragon turns.
        h.a = head;
        // The aim point chases the player at a limited speed (faster in rage and in the first ticks).
        Vec3 want = target.position().add(0, 1, 0);
        Vec3 aim = h.b;
        Vec3 step = want.subtract(aim);
        double len = step.length();
        // In rage and during the first aiming ticks together, the aim moves at 1.25 × 2.2 = 2.75
        // times BEAM_SPEED.
        double speed = DragonHazards.BEAM_SPEED * (s.rage ? 1.25 : 1.0) * (t < DragonHazards.BEAM_AIM ? 2.2 : 1.0);
        // Moves at most speed blocks toward the player, snapping to the player when closer than
        // that.
        aim = len <= speed ? want : aim.add(step.scale(speed / len));
        Vec3 dir = aim.subtract(head);
        // Guards the normalize below when the aim point sits on the head.
        if (dir.lengthSqr() < 1e-4) return;
        // The beam reaches 70 blocks and is cut at the first block it meets.
        Vec3 far = head.add(dir.normalize().scale(70));
        var hit = level.clip(new ClipContext(head, far, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, dragon));
        Vec3 end = hit.getType() == HitResult.Type.MISS ? far : hit.getLocation();
        // The chased aim point is stored, not the cut end, so the next tick chases the player from
        // where the aim left off.
        h.b = aim;
        s.dirty = true;
        // Burns from tick 8 on, every 10 ticks.
        if (t < DragonHazards.BEAM_AIM || (t - DragonHazards.BEAM_AIM) % DragonHazards.BEAM_EVERY != 0) return;
        // Hit players close to the beam segment.
        Vec3 seg = end.subtract(head);
        double segLen2 = seg.lengthSqr();
        // Scans every player in the level, not only fight targets, so anyone standing in the beam
        // is hit.
        for (var p : level.players()) {
            if (!p.isAlive() || p.isSpectator() || p.isCreative()) continue;
            Vec3 c = p.position().add(0, 0.9, 0);
            // k is the player's projection onto the segment clamped to 0..1, giving the nearest
            // point; the Max guards a zero-length segment.
            double k = Mth.clamp(c.subtract(head).dot(seg) / Math.max(1e-6, segLen2), 0.0, 1.0);
            if (c.distanceTo(head.add(seg.scale(k))) > DragonHazards.BEAM_WIDTH) continue;
            hurt(level, dragon, p, DragonHazards.BEAM_DAMAGE * scale);
            // Also sets the player on fire for 2 seconds on each burn tick.
            p.igniteForSeconds(2);
        }
        // The impact sound plays every 4 ticks, and only where the beam meets a block.
        if (hit.getType() != HitResult.Type.MISS && t % 4 == 0)
            level.playSound(null, end.x, end.y, end.z, SoundEvents.FIRECHARGE_USE,
                    SoundSource.HOSTILE, 1.2f, 0.6f);
    }

    private static void hurt(ServerLevel level, EnderDragon dragon, Entity victim, float amount) {
        // Uses this mod's DAMAGE type with the dragon as source, which is what onDamage checks to
        // avoid scaling twice.
        var source = new DamageSource(
                level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(DAMAGE), dragon);
        victim.hurt(source, amount);
    }

    // ---- taking damage ------------------------------------------------------

    /** Scales other damage caused by a tiered dragon by its tier's multiplier. */
    public static void onDamage(LivingIncomingDamageEvent event) {
        var source = event.getSource();
        // Hazard damage has already been multiplied in run.
        if (source.is(DAMAGE)) return; // hazard damage is scaled already
        // Only damage whose source entity is a dragon is considered.
        if (!(source.getEntity() instanceof EnderDragon dragon)) return;
        int tier = EnderSummon.tierOf(dragon);
        // Untiered dragons keep vanilla damage.
        if (tier > DragonTier.NONE) event.setAmount(event.getAmount() * DragonTier.DAMAGE[tier]);
    }

    // ---- the haul -----------------------------------------------------------

    /** Drops the configured rewards in ten bursts during the death animation. */
    private static void rewards(ServerLevel level, EnderDragon dragon, State s) {
        // The death animation's tick counter; it rises by one each tick while the dragon dies.
        int t = dragon.dragonDeathTime;
        if (s.deathAt == null) // back out the body's rise so far
            s.deathAt = dragon.position().subtract(0, 0.1 * Math.max(0, t - 1), 0);
        // Bursts fall on t = 150, 155 and so on up to 195, ten in all, numbered 0 to 9.
        if (t < 150 || t > 195 || (t - 150) % 5 != 0) return;
        // With the doMobLoot game rule off, no rewards drop.
        if (!level.getGameRules().getBoolean(GameRules.RULE_DOMOBLOOT)) return;
        CompoundTag tag = dragon.getPersistentData();
        if (s.loot == null) {
            // Split the rewards into stacks no larger than their max stack size.
            s.loot = new ArrayList<>();
            for (var stack : CoresConfig.dragonRewards(s.tier)) {
                int left = stack.getCount();
                int max = Math.max(1, stack.getMaxStackSize());
                // Splits an oversized stack; for example, 100 of an item with a max of 64 becomes
                // 64 and 36. Max with 1 keeps a zero max from looping forever.
                for (; left > 0; left -= max) s.loot.add(stack.copyWithCount(Math.min(left, max)));
            }
            // Resumes from the saved count, so stacks dropped before a reload are not dropped
            // again.
            s.dropped = tag.getInt(DROPPED);
        }
        int burst = (t - 150) / 5;
        // Cumulative share per burst. With 25 stacks, burst 0 drops up to ceil(2.5) = 3 and burst
        // 4 up to ceil(12.5) = 13; burst 9 always drops the rest.
        int until = burst >= 9 ? s.loot.size() : (int) Math.ceil(s.loot.size() * (burst + 1) / 10.0);
        // The drop height follows the rise, capped at t = 158: 1.5 + 15.8 blocks above the anchor.
        var from = s.deathAt.add(0, 1.5 + 0.1 * Math.min(t, 158), 0);
        var r = level.random;
        // Starting at dropped means no stack drops twice.
        for (int i = s.dropped; i < until; i++) {
            float a = r.nextFloat() * (float) (2 * Math.PI);
            double speed = 0.22 + r.nextDouble() * 0.22;
            var item = new ItemEntity(
                    level, from.x, from.y, from.z, s.loot.get(i).copy());
            item.setDeltaMovement(
                    Mth.cos(a) * speed,
                    0.30 + r.nextDouble() * 0.30,
                    Mth.sin(a) * speed);
            item.setDefaultPickUpDelay();
            // Extended lifetime keeps the rewards from despawning before players collect them.
            item.setExtendedLifetime();
            level.addFreshEntity(item);
        }
        // Sound and save happen only when this burst dropped something; the pitch rises by 0.05
        // per burst.
        if (until > s.dropped) {
            level.playSound(null, from.x, from.y, from.z, SoundEvents.AMETHYST_CLUSTER_BREAK,
                    SoundSource.HOSTILE, 4.0f, 0.8f + 0.05f * burst);
            s.dropped = until;
            // The count is persisted each burst so a reload mid-animation resumes where it
            // stopped.
            tag.putInt(DROPPED, until);
        }
    }

    // ---- boss bar -------------------------------------------------------

    /** Recolors the vanilla boss bar for the tier and rage. */
    private static void bar(ServerLevel level, State s) {
        var fight = level.getDragonFight();
        // Levels without a dragon fight have no bar to recolor.
        if (fight == null) return;
        // The mixin accessor exposes the fight's vanilla boss bar.
        var bar = ((EndDragonFightAccessor) fight).trcores$bossBar();
        if (bar != null) bar.setColor(EnderSummon.barColor(s.tier, s.rage));
    }

    // ---- telegraph ------------------------------------------------------

    private static void send(ServerLevel level, EnderDragon dragon, State s, long now) {
        // Sent on change, every tick while a beam is active, and once a second otherwise.
        boolean beam = s.hazards.stream().anyMatch(h2 -> h2.kind == DragonHazards.BEAM);
        // Skips the tick when nothing changed, no beam is active, and it is not a once-a-second
        // refresh.
        if (!s.dirty && !beam && now % 20 != 0) return;
        s.dirty = false;
        var list = new ArrayList<DragonStatePayload.Hazard>();
        for (var h : s.hazards)
            list.add(new DragonStatePayload.Hazard(h.kind, (int) (now - h.start),
                    (float) h.a.x, (float) h.a.y, (float) h.a.z,
                    (float) h.b.x, (float) h.b.y, (float) h.b.z, h.extra));
        // Clients get the ticks since the last roar for 60 ticks, and -1 otherwise.
        int roar = now - s.roar < 60 ? (int) (now - s.roar) : -1;
        var payload = new DragonStatePayload(dragon.getId(), s.tier, s.rage, roar, list);
        BlockPos origin = dragon.getFightOrigin();
        for (var p : level.players()) {
            double dx = p.getX() - origin.getX(), dz = p.getZ() - origin.getZ();
            // Distance from the fight origin is checked horizontally against TELL.
            if (dx * dx + dz * dz >= TELL * TELL) continue;
            if (!p.connection.hasChannel(DragonStatePayload.TYPE)) continue; // client without this mod's channel
            PacketDistributor.sendToPlayer(p, payload);
        }
    }
}
