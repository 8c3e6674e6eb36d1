package fun.zalvelio.cores.activation;

import fun.zalvelio.cores.CoresConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.VibrationParticleOption;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.SpawnUtil;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.SculkSensorBlock;
import net.minecraft.world.level.block.SculkShriekerBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SculkSensorBlockEntity;
import net.minecraft.world.level.block.entity.SculkShriekerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gameevent.BlockPositionSource;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The sculk alarm around a core.
 *
 * <p>Each wave plays a shriek at the core and sends a vibration to every loaded
 * sculk sensor in range, which activates once the vibration arrives. On the
 * first wave, nearby shriekers shriek as well, and the nearest of them later
 * summon wardens.
 */
@EventBusSubscriber(modid = "trcores")
public final class SculkAlarm {

    private SculkAlarm() {}

    /**
     * A block to act on once the game time reaches {@code at}. {@code warden}
     * distinguishes a sensor activation from a warden summons.
     */
    private record Pending(ServerLevel level, BlockPos pos, long at, boolean warden, ServerPlayer source) {}

    // Accessed from the server thread only.
    private static final List<Pending> PENDING = new ArrayList<>();

    static void wave(ServerLevel level, BlockPos core, ServerPlayer activator, int wave, float range) {
        Vec3 c = Vec3.atCenterOf(core);

        // The first wave is louder and adds a roar.
        float loud = (wave == 0) ? 10.0f : 6.0f;
        // Pitch rises 0.05 with each wave: wave 0 plays at 0.7 and wave 2 at 0.8.
        level.playSound(null, c.x, c.y, c.z, SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.BLOCKS, loud, 0.7f + (0.05f * wave));
        if (wave == 0) {
            level.playSound(null, c.x, c.y, c.z, SoundEvents.WARDEN_ROAR, SoundSource.BLOCKS, 8.0f, 0.6f);
        }
        level.playSound(null, c.x, c.y, c.z, SoundEvents.SCULK_CLICKING, SoundSource.BLOCKS, loud, 0.8f);

        long now = level.getGameTime();
        List<BlockPos> shriekers = new ArrayList<>();
        for (BlockEntity be : around(level, core, range)) {
            BlockPos p = be.getBlockPos();
            if (be instanceof SculkSensorBlockEntity) {
                // Travel time in ticks is the whole-block distance, at least 1. A sensor 10.7
                // blocks away activates 10 ticks later. The particle and the pending activation
                // share this value, so the sensor fires as the vibration arrives.
                int travel = Math.max(1, (int) Math.floor(Math.sqrt(p.distToCenterSqr(c))));
                level.sendParticles(new VibrationParticleOption(new BlockPositionSource(p), travel),
                        c.x, c.y, c.z, 1, 0.0, 0.0, 0.0, 0.0);
                // Positions are copied to immutable ones because they are kept across ticks.
                PENDING.add(new Pending(level, p.immutable(), now + travel, false, activator));
            } else if (be instanceof SculkShriekerBlockEntity && wave == 0) {
                // Shriekers only answer the first wave.
                shriekers.add(p.immutable());
            }
        }
        // Shriekers are collected only on wave 0, so every later wave stops here.
        if (shriekers.isEmpty()) return;

        for (BlockPos p : shriekers) shriek(level, p, activator);

        // The nearest shriekers, up to the configured count, summon a warden after a delay.
        int wardens = CoresConfig.SPEC.isLoaded() ? CoresConfig.ECHO_WARDENS.get() : 2;
        // Sorting by distance to the core makes the nearest shriekers summon first.
        shriekers.sort(Comparator.comparingDouble(b -> b.distSqr(core)));
        for (int i = 0; i < Math.min(wardens, shriekers.size()); i++) {
            // The 90-tick delay matches the shriek reset scheduled in shriek.
            PENDING.add(new Pending(level, shriekers.get(i), now + 90L, true, activator));
        }
    }

    /** Loaded sensors and shriekers around the core. Only loaded chunks are scanned. */
    private static List<BlockEntity> around(ServerLevel level, BlockPos core, float range) {
        List<BlockEntity> out = new ArrayList<>();
        // The box spans whole chunks. A core at x = 100 with range 20 covers chunk x from 80 >> 4
        // = 5 to 120 >> 4 = 7.
        int r = (int) Math.ceil(range);
        double r2 = range * range;
        for (int cx = (core.getX() - r) >> 4; cx <= (core.getX() + r) >> 4; cx++) {
            for (int cz = (core.getZ() - r) >> 4; cz <= (core.getZ() + r) >> 4; cz++) {
                // Chunks that are not loaded are skipped, so the scan never loads or generates
                // one.
                if (!level.hasChunk(cx, cz)) continue;
                LevelChunk chunk = level.getChunk(cx, cz);
                for (BlockEntity be : chunk.getBlockEntities().values()) {
                    if ((be instanceof SculkSensorBlockEntity || be instanceof SculkShriekerBlockEntity)
                            && be.getBlockPos().distSqr(core) <= r2) out.add(be);
                }
            }
        }
        return out;
    }

    /**
     * Sets a shrieker that is not already shrieking to shriek, schedules its reset
     * and emits the shriek effects and game event.
     */
    private static void shriek(ServerLevel level, BlockPos p, ServerPlayer source) {
        BlockState state = level.getBlockState(p);
        if (!(state.getBlock() instanceof SculkShriekerBlock) || state.getValue(SculkShriekerBlock.SHRIEKING)) return;
        // Flag 2 sends the change to clients.
        level.setBlock(p, state.setValue(SculkShriekerBlock.SHRIEKING, true), 2);
        // The block's scheduled tick clears SHRIEKING after 90 ticks.
        level.scheduleTick(p, state.getBlock(), 90);
        level.levelEvent(3007, p, 0);
        level.gameEvent(GameEvent.SHRIEK, p, GameEvent.Context.of(source));
    }

    private static void summon(ServerLevel level, BlockPos p) {
        if (level.getDifficulty() == Difficulty.PEACEFUL
                || !level.getGameRules().getBoolean(GameRules.RULE_DO_WARDEN_SPAWNING)) return;
        // No new warden once the configured number already stands nearby.
        int max = CoresConfig.SPEC.isLoaded() ? CoresConfig.ECHO_WARDENS.get() : 2;
        // Wardens are counted in a box 48 blocks out from the shrieker, against the same
        // configured count used in wave.
        int near = level.getEntitiesOfClass(Warden.class, new AABB(p).inflate(48)).size();
        if (near >= max) return;
        SpawnUtil.trySpawnMob(EntityType.WARDEN, MobSpawnType.TRIGGERED, level, p, 20, 5, 6,
                SpawnUtil.Strategy.ON_TOP_OF_COLLIDER);
        Warden.applyDarknessAround(level, Vec3.atCenterOf(p), null, 40);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        if (PENDING.isEmpty()) return;
        // Due entries are removed first and handled afterwards, so each runs exactly once. The
        // list is also not being walked while the entries act.
        Iterator<Pending> it = PENDING.iterator();
        List<Pending> due = new ArrayList<>();
        while (it.hasNext()) {
            Pending p = it.next();
            if (p.level.getGameTime() >= p.at) {
                due.add(p);
                it.remove();
            }
        }
        for (Pending p : due) {
            // An entry whose position is no longer loaded is dropped, not retried.
            if (!p.level.isLoaded(p.pos)) continue;
            if (p.warden) {
                summon(p.level, p.pos);
                continue;
            }
            // The sensor activates, quietly.
            BlockState state = p.level.getBlockState(p.pos);
            // The block is read again on arrival, because it may have been broken, replaced or put
            // on cooldown since the wave.
            if (state.getBlock() instanceof SculkSensorBlock sensor && SculkSensorBlock.canActivate(state)) {
                SculkListening.quietly(() -> sensor.activate(p.source, p.level, p.pos, state, 15, 1));
            }
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        // Pending entries hold levels and players, so they are cleared on shutdown and do not
        // reach the next server start.
        PENDING.clear();
    }
}
