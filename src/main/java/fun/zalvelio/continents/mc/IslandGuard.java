package fun.zalvelio.continents.mc;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SolidBucketItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.DecoratedPotBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.EnderChestBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.TntBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityMobGriefingEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/**
 * Guards the active imported island: players below the required permission
 * level may only look and open things there, and the island is kept out of
 * explosions, mob griefing, projectile hits, trampling and contraption
 * assembly.
 *
 * Outside a protected footprint these handlers return before touching
 * anything.
 */
public final class IslandGuard {

    /** Protection settings of one entry: footprint margin and the op level allowed to edit. */
    public record Protection(int margin, int opLevel) {
        /**
         * A missing key falls back to a margin of 512 and op level 2. A key that is present but
         * not a number throws instead of falling back.
         */
        static Protection parse(JsonObject o) {
            return new Protection(
                    o.has("margin") ? o.get("margin").getAsInt() : 512,
                    o.has("op_level") ? o.get("op_level").getAsInt() : 2);
        }
    }

    // Matched by registry id rather than by class so Create and Simulated stay optional.
    private static final ResourceLocation SUPER_GLUE = ResourceLocation.fromNamespaceAndPath("create", "super_glue");
    private static final ResourceLocation HONEY_GLUE = ResourceLocation.fromNamespaceAndPath("simulated", "honey_glue");

    /**
     * Per-thread nesting depth of the contraption-collection shield; while it
     * is raised, blocks on the island count as shielded.
     */
    private static final ThreadLocal<int[]> SHIELD = ThreadLocal.withInitial(() -> new int[1]);

    /** Last reminder per player as server-tick, so holding LMB says it once. */
    private static final Map<UUID, Integer> LAST_MESSAGE = new ConcurrentHashMap<>();
    private static final int MESSAGE_TICKS = 60;
    private static final String LOOK_ONLY = "Тидеон под защитой: здесь можно только смотреть и открывать";
    private static final String NO_GLUE = "Тидеон под защитой: клей на его блоки не ставится";
    private static final String NO_ASSEMBLY = "Тидеон под защитой: его блоки не собрать в корабль";

    private IslandGuard() {}

    /** The protection covering this block, or null where anyone may break. */
    @Nullable
    static Protection at(Level level, BlockPos pos) {
        ImportedIsland.Active active = ImportedIsland.active();
        // Levels are compared by identity, so only the level holding the active island is
        // protected. Every other dimension gets null.
        return active != null && active.level() == level
                ? active.protectionAt(pos.getX(), pos.getZ())
                : null;
    }

    private static boolean barred(@Nullable Entity entity, Level level, BlockPos pos) {
        // Non-player entities and client-side calls are never barred here, so placements by mobs
        // or machines pass this check.
        if (!(entity instanceof Player player) || level.isClientSide) return false;
        Protection p = at(level, pos);
        return p != null && !player.hasPermissions(p.opLevel);
    }

    /** Says why something failed, throttled, and only as an action-bar line. */
    private static void tell(Player player) {
        tell(player, LOOK_ONLY);
    }

    private static void tell(Player player, String message) {
        if (!(player instanceof ServerPlayer sp)) return;
        int now = sp.server.getTickCount();
        Integer last = LAST_MESSAGE.get(sp.getUUID());
        // The comparison is inclusive. A player told at tick 100 hears nothing through tick 160,
        // and the next reminder can come at tick 161 (about three seconds at 20 ticks per second).
        if (last != null && now - last <= MESSAGE_TICKS) return;
        LAST_MESSAGE.put(sp.getUUID(), now);
        sp.displayClientMessage(Component.literal(message).withStyle(ChatFormatting.GRAY), true);
    }

    // --- contraption collection shield ---

    public static void shieldOn() { SHIELD.get()[0]++; }

    public static void shieldOff() {
        int[] depth = SHIELD.get();
        // Depth never goes below zero, so an extra shieldOff cannot leave a later shieldOn without
        // effect. On and off must pair on the same thread, because the counter is per thread.
        if (depth[0] > 0) depth[0]--;
    }

    public static boolean shielded(Level level, BlockPos pos) {
        // All three conditions are required: server side, on the island, and inside at least one
        // shieldOn without its shieldOff yet.
        return !level.isClientSide && at(level, pos) != null && SHIELD.get()[0] > 0;
    }

    public static boolean blastProof(Level level, BlockPos pos) {
        return !level.isClientSide && at(level, pos) != null;
    }

    /** Whether the shield applies to this entity: neither living entities nor falling blocks. */
    public static boolean shieldsTick(Entity entity) {
        return !(entity instanceof LivingEntity) && !(entity instanceof FallingBlockEntity);
    }

    /**
     * Contraption sources come as an untyped iterable; only BlockPos entries
     * are tested against the island.
     */
    public static boolean anyProtected(Level level, Iterable<?> blocks) {
        ImportedIsland.Active active = ImportedIsland.active();
        // An empty iterable, or one holding no BlockPos entries, gives false.
        if (active == null || active.level() != level || level.isClientSide) return false;
        for (Object item : blocks) {
            if (item instanceof BlockPos pos && active.protectionAt(pos.getX(), pos.getZ()) != null) {
                return true;
            }
        }
        return false;
    }

    /** The copy of a source iterable with protected entries removed. */
    public static Iterable<BlockPos> withoutIsland(Level level, Iterable<BlockPos> blocks) {
        // When nothing is protected, the caller gets back the very same iterable. Otherwise it
        // gets a new list. The source is walked twice, so it must be re-iterable.
        if (!anyProtected(level, blocks)) return blocks;
        List<BlockPos> kept = new ArrayList<>();
        for (BlockPos pos : blocks) {
            if (at(level, pos) == null) kept.add(pos);
        }
        return kept;
    }

    /**
     * Create's own exception type, so assembly fails like an assembly
     * instead of wearing a crash report. Built reflectively, falling back to
     * an IllegalStateException when the class is not available.
     */
    public static RuntimeException refuseAssembly() {
        Component message = Component.literal(NO_ASSEMBLY);
        Throwable t;
        try {
            Class<?> cls = Class.forName("com.simibubi.create.content.contraptions.AssemblyException");
            t = (Throwable) cls.getConstructor(Component.class).newInstance(message);
        } catch (ReflectiveOperationException | ClassCastException e) {
            t = new IllegalStateException(NO_ASSEMBLY);
        }
        // This never returns normally. The return type only lets callers write `throw
        // refuseAssembly()` so the compiler sees the branch end.
        throw sneaky(t);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneaky(Throwable t) throws T { throw (T) t; }

    /**
     * Glue bypasses BlockEvent, so freshly spawned glue touching the island
     * is refused unless the nearest player has the required permission level.
     */
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        Level level = event.getLevel();
        Entity glue = event.getEntity();
        if (level.isClientSide) return;
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(glue.getType());
        if (!SUPER_GLUE.equals(id) && !HONEY_GLUE.equals(id)) return;
        Protection p = touching(level, glue.getBoundingBox());
        if (p == null) return;
        // Glue loaded from disk is removed without asking who is nearby.
        if (!event.loadedFromDisk()) {
            // Only players within 10 blocks of the glue are considered. With nobody in range, the
            // glue is refused without any message.
            Player near = level.getNearestPlayer(glue.getX(), glue.getY(), glue.getZ(), 10, false);
            // The nearest player decides, whoever actually placed the glue.
            if (near != null && near.hasPermissions(p.opLevel)) return;
            if (near != null) tell(near, NO_GLUE);
        }
        event.setCanceled(true);
    }

    /**
     * Samples the four corners and the middle of the box's footprint at its
     * bottom height.
     */
    @Nullable
    private static Protection touching(Level level, AABB box) {
        // Example: a box spanning x 10.0 to 11.0 samples x 10.0, 11.0 and 10.5.
        // BlockPos.containing floors these, so the max edge lands in block 11.
        double[][] points = {
                {box.minX, box.minZ}, {box.minX, box.maxZ},
                {box.maxX, box.minZ}, {box.maxX, box.maxZ},
                {(box.minX + box.maxX) / 2, (box.minZ + box.maxZ) / 2}
        };
        for (double[] xz : points) {
            // The first protected sample wins, with corners tested before the middle.
            Protection p = at(level, BlockPos.containing(xz[0], box.minY, xz[1]));
            if (p != null) return p;
        }
        return null;
    }

    // Blocks that can be opened or operated count as uses, not edits.
    private static boolean usable(BlockState state, Level level, BlockPos pos) {
        Block block = state.getBlock();
        // Any block that offers a menu counts as usable, in addition to the listed types.
        return state.getMenuProvider(level, pos) != null
                || block instanceof EnderChestBlock
                || block instanceof DoorBlock
                || block instanceof TrapDoorBlock
                || block instanceof FenceGateBlock
                || block instanceof ButtonBlock
                || block instanceof LeverBlock
                || block instanceof BellBlock
                || block instanceof BedBlock;
    }

    // --- block-level hooks ------------------------------------------------

    public static void onBreak(BlockEvent.BreakEvent event) {
        Player player = event.getPlayer();
        // The player's own level is used, so barred sees the same level that at() compares
        // against.
        if (!barred(player, player.level(), event.getPos())) return;
        event.setCanceled(true);
        tell(player);
    }

    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        Entity entity = event.getEntity();
        if (entity == null || !barred(entity, entity.level(), event.getPos())) return;
        event.setCanceled(true);
        // The cast holds because barred is true only for a Player.
        tell((Player) entity);
    }

    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        Level level = event.getLevel();
        if (!barred(player, level, event.getPos())) return;
        // Whatever else happens, the item in hand is not allowed to act on the world.
        event.setUseItem(TriState.FALSE);
        // Usable blocks keep their own interaction with the item disabled, and no reminder is
        // sent. All other blocks refuse both and tell the player why.
        if (!usable(level.getBlockState(event.getPos()), level, event.getPos())) {
            event.setUseBlock(TriState.FALSE);
            tell(player);
        }
    }

    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        ItemStack stack = event.getItemStack();
        // The cheap item-type test runs first, so other items never reach the island lookup.
        if (!(stack.getItem() instanceof BucketItem) && !(stack.getItem() instanceof SolidBucketItem)) return;
        if (!barred(event.getEntity(), event.getLevel(), event.getPos())) return;
        // Buckets are refused at the player's own position.
        event.setCanceled(true);
        tell(event.getEntity());
    }

    // --- hanging entities are broken by interacting, not by breaking ------

    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (!decoration(event.getTarget())) return;
        // A hanging entity or armor stand is judged by the block it occupies, not by where the
        // player stands.
        if (!barred(event.getEntity(), event.getLevel(), event.getTarget().blockPosition())) return;
        event.setCanceled(true);
        tell(event.getEntity());
    }

    public static void onEntityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        if (!decoration(event.getTarget())) return;
        if (!barred(event.getEntity(), event.getLevel(), event.getTarget().blockPosition())) return;
        event.setCanceled(true);
        tell(event.getEntity());
    }

    public static void onAttack(AttackEntityEvent event) {
        Entity target = event.getTarget();
        if (!decoration(target)) return;
        if (!barred(event.getEntity(), target.level(), target.blockPosition())) return;
        event.setCanceled(true);
        tell(event.getEntity());
    }

    private static boolean decoration(Entity e) {
        return e instanceof HangingEntity || e instanceof ArmorStand;
    }

    // --- projectiles -------------------------------------------------------

    /**
     * Projectiles hitting a decoration, a decorated pot or TNT on the island
     * are cancelled unless shot by a player with the required permission level.
     */
    public static void onProjectile(ProjectileImpactEvent event) {
        Projectile p = event.getProjectile();
        Level level = p.level();
        if (level.isClientSide) return;
        HitResult hit = event.getRayTraceResult();
        BlockPos pos;
        // Only decorations, decorated pots and TNT are guarded from projectiles. Every other hit
        // proceeds normally.
        if (hit instanceof EntityHitResult entityHit && decoration(entityHit.getEntity())) {
            pos = entityHit.getEntity().blockPosition();
        } else if (hit instanceof BlockHitResult blockHit && hit.getType() == HitResult.Type.BLOCK
                && (level.getBlockState(blockHit.getBlockPos()).getBlock() instanceof DecoratedPotBlock
                    || level.getBlockState(blockHit.getBlockPos()).getBlock() instanceof TntBlock)) {
            pos = blockHit.getBlockPos();
        } else {
            return;
        }
        Protection protection = at(level, pos);
        if (protection == null) return;
        // A projectile with no player owner is always cancelled on the island.
        if (p.getOwner() instanceof Player owner && owner.hasPermissions(protection.opLevel)) return;
        event.setCanceled(true);
    }

    /** Farmland on the island cannot be trampled by anyone. */
    public static void onTrample(BlockEvent.FarmlandTrampleEvent event) {
        // A LevelAccessor that is not a Level cannot be looked up and is ignored.
        if (!(event.getLevel() instanceof Level level)) return;
        if (at(level, event.getPos()) == null) return;
        event.setCanceled(true);
    }

    // --- explosions --------------------------------------------------------

    /** Explosions leave island blocks and decorations alone. */
    public static void onExplosion(ExplosionEvent.Detonate event) {
        Level level = event.getLevel();
        // With no active island this returns before touching either list. at() still filters by
        // level per entry.
        if (ImportedIsland.active() == null) return;
        // Only island blocks are dropped from the blast. The rest of the explosion still happens.
        event.getAffectedBlocks().removeIf(pos -> at(level, pos) != null);
        // Hanging pictures die to the blast alone, not just to breaking.
        event.getAffectedEntities().removeIf(e -> decoration(e) && at(level, e.blockPosition()) != null);
    }

    // --- griefing mobs -----------------------------------------------------

    /** No entity standing on the island may grief it. */
    public static void onGrief(EntityMobGriefingEvent event) {
        Entity entity = event.getEntity();
        if (entity.level().isClientSide) return;
        if (at(entity.level(), entity.blockPosition()) == null) return;
        event.setCanGrief(false);
    }

    // --- fire --------------------------------------------------------------

    /** Removes the block at pos if it lies on the island; returns whether it did. */
    public static boolean putOut(Level level, BlockPos pos) {
        if (at(level, pos) == null) return false;
        // Off the island nothing is removed and false is returned, leaving the caller's fire
        // handling unchanged.
        level.removeBlock(pos, false);
        return true;
    }

    // --- housekeeping ------------------------------------------------------

    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Removing the entry keeps the throttle map from growing with every player who ever
        // joined. A rejoining player can be told again at once.
        LAST_MESSAGE.remove(event.getEntity().getUUID());
    }
}
