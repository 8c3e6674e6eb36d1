package fun.zalvelio.cores.protect;

import fun.zalvelio.cores.block.CoreBlock;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SolidBucketItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityMobGriefingEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.PistonEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Protects named cubic regions of a level: breaking, placing, interacting, explosions, pistons,
 * fluids and mob griefing inside a region are vetoed, except for builders (creative players with
 * permission level 2).
 */
@EventBusSubscriber(modid = "trcores")
public final class StructureGuard {

    private StructureGuard() {}

    /** A named cubic region. */
    public record Region(String name, BlockPos centre, int radius) {
        /**
         * Bounds are inclusive: radius 2 covers a 5×5×5 cube (2·2+1 per axis). A negative radius
         * contains nothing.
         */
        boolean contains(BlockPos p) {
            return Math.abs(p.getX() - centre.getX()) <= radius
                    && Math.abs(p.getY() - centre.getY()) <= radius
                    && Math.abs(p.getZ() - centre.getZ()) <= radius;
        }

        /**
         * This works in continuous coordinates measured from the centre block's middle. Radius 2
         * with margin 6 gives r = 8.5 on each axis.
         */
        boolean near(Vec3 p, double margin) {
            double r = radius + 0.5 + margin;
            return Math.abs(p.x - centre.getX() - 0.5) <= r
                    && Math.abs(p.y - centre.getY() - 0.5) <= r
                    && Math.abs(p.z - centre.getZ() - 0.5) <= r;
        }
    }

    /** Whether any region on a server level covers the position. Always false on the client. */
    public static boolean protectedAt(Level level, BlockPos pos) {
        // Client levels are never protected.
        if (level instanceof ServerLevel server) {
            Data data = Data.peek(server);
            if (data == null) {
                return false;
            }
            for (Region r : data.regions.values()) {
                if (r.contains(pos)) {
                    return true;
                }
            }
        }
        return false;
    }

    // ── frozen cells ──
    //
    // A protected cell may not change to a different block unless one side of the change is one of
    // this mod's blocks, or an open scene (see enter/leave) allows it.

    /** Stack of open scenes; each entry says whether that scene lets changes through. */
    private static final ThreadLocal<ArrayDeque<Boolean>> BYPASS =
            ThreadLocal.withInitial(ArrayDeque::new);

    /** Open a scene. The caller must pair every enter with a leave. */
    public static void enter(boolean allowed) {
        BYPASS.get().push(allowed);
    }

    /** Close the most recent scene. */
    public static void leave() {
        var stack = BYPASS.get();
        // A leave with no open scene does nothing instead of throwing. This matters because
        // tickStart may already have emptied the stack.
        if (!stack.isEmpty()) {
            stack.pop();
        }
    }

    /** Whether any open scene lets a block change through. */
    private static boolean bypassed() {
        // One allowing scene anywhere in the stack is enough. A nested non-allowing scene does not
        // override an outer allowing one.
        for (boolean b : BYPASS.get()) {
            if (b) {
                return true;
            }
        }
        return false;
    }

    /** Whether the player counts as a builder. */
    public static boolean builderAction(ServerPlayer player) {
        return builder(player);
    }

    /** Whether the block belongs to this mod, read from the registry namespace. */
    private static boolean ours(BlockState state) {
        // The namespace must equal the mod id "trcores" exactly.
        return "trcores".equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace());
    }

    /**
     * Whether changing the block at {@code pos} to {@code next} is vetoed: the cell is protected, the
     * block would change, neither the current nor the next block is one of ours, and no open scene
     * allows it.
     */
    public static boolean frozen(Level level, BlockPos pos, BlockState next) {
        if (level instanceof ServerLevel server && Data.peek(server) != null && protectedAt(level, pos)) {
            BlockState now = level.getBlockState(pos);
            // Blocks are compared, not states, so changing only a block's properties is never
            // vetoed.
            return now.getBlock() != next.getBlock() && !ours(now) && !ours(next) && !bypassed();
        }
        return false;
    }

    /**
     * Whether the block at {@code pos} may not be touched: the cell is protected, not air, not one of
     * ours, and no open scene allows it.
     */
    public static boolean frozen(Level level, BlockPos pos) {
        if (level instanceof ServerLevel server && Data.peek(server) != null && protectedAt(level, pos)) {
            BlockState now = level.getBlockState(pos);
            // Air cells are never frozen by this overload, whatever the scene.
            return !now.isAir() && !ours(now) && !bypassed();
        }
        return false;
    }

    /** Every tick starts with no scene open, so one left open cannot outlive its tick. */
    @SubscribeEvent
    public static void tickStart(ServerTickEvent.Pre event) {
        // This clears only the server thread's stack; stacks on other threads are left as they
        // are.
        BYPASS.get().clear();
    }

    private static boolean near(Level level, Vec3 at, double margin) {
        if (level instanceof ServerLevel server) {
            Data data = Data.peek(server);
            if (data == null) {
                return false;
            }
            for (Region r : data.regions.values()) {
                if (r.near(at, margin)) {
                    return true;
                }
            }
        }
        return false;
    }

    // ── region administration ──

    /** Add (or replace) a region on the level. @return whether it replaced an existing one. */
    public static boolean add(ServerLevel level, String name, BlockPos centre, int radius) {
        // Data.of creates and attaches empty data if the level has none yet.
        Data data = Data.of(level);
        boolean replaced = data.regions.containsKey(name);
        // The centre is stored immutable so a mutable position passed in cannot move the region
        // later.
        data.regions.put(name, new Region(name, centre.immutable(), radius));
        // Marking the data dirty makes sure the change is written on the next save.
        data.setDirty();
        return replaced;
    }

    /** Remove a region. @return whether one was removed. */
    public static boolean remove(ServerLevel level, String name) {
        Data data = Data.of(level);
        // The data is marked dirty only when something was actually removed.
        boolean removed = data.regions.remove(name) != null;
        if (removed) {
            data.setDirty();
        }
        return removed;
    }

    /** The regions registered on a level. */
    public static Iterable<Region> regions(ServerLevel level) {
        // This is the live map view, so later adds and removes show through it.
        return Data.of(level).regions.values();
    }

    /** Whether an entity is a creative-mode server player with permission level 2. */
    private static boolean builder(Entity entity) {
        // A builder must be both in creative mode and at permission level 2. Non-player entities
        // are never builders.
        return entity instanceof ServerPlayer p && p.isCreative() && p.hasPermissions(2);
    }

    /** Show the protection denial in a server player's action bar. */
    private static void deny(Player player) {
        // No message is shown for client-side players.
        if (player instanceof ServerPlayer) {
            player.displayClientMessage(Component.translatable("trcores.protect.denied"), true);
        }
    }

    // ── denial: breaking, placing, using ──

    @SubscribeEvent
    public static void breaking(BlockEvent.BreakEvent event) {
        if (builder(event.getPlayer()) || !protectedAt(event.getPlayer().level(), event.getPos())) {
            return;
        }
        event.setCanceled(true);
        deny(event.getPlayer());
    }

    /** Block placement by any entity. */
    @SubscribeEvent
    public static void placing(BlockEvent.EntityPlaceEvent event) {
        // A level accessor that is not a Level is let through unchecked.
        if (!(event.getLevel() instanceof Level level)
                || builder(event.getEntity())
                || !protectedAt(level, event.getPos())) {
            return;
        }
        event.setCanceled(true);
        // Only players get the action-bar message; other placing entities are refused silently.
        if (event.getEntity() instanceof Player p) {
            deny(p);
        }
    }

    /** Right-clicking blocks in a region, except Core blocks. */
    @SubscribeEvent
    public static void rightBlock(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        if (builder(player) || !protectedAt(event.getLevel(), event.getPos())) {
            return;
        }
        // The block at the clicked position decides, not the item held.
        if (event.getLevel().getBlockState(event.getPos()).getBlock() instanceof CoreBlock) {
            return; // Cores stay usable inside a region
        }
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.FAIL);
        deny(player);
    }

    @SubscribeEvent
    public static void leftBlock(PlayerInteractEvent.LeftClickBlock event) {
        // No action-bar message is sent here.
        if (builder(event.getEntity()) || !protectedAt(event.getLevel(), event.getPos())) {
            return;
        }
        event.setCanceled(true);
    }

    /** Buckets are refused by the player's eye position near a region. */
    @SubscribeEvent
    public static void rightItem(PlayerInteractEvent.RightClickItem event) {
        Player player = event.getEntity();
        Item item = event.getItemStack().getItem();
        // Only bucket items are checked; every other item passes.
        if (!(item instanceof BucketItem) && !(item instanceof SolidBucketItem)) {
            return;
        }
        // A bucket acts some distance from the player, so the eye only needs to be within 6 blocks
        // of a region's edge on every axis for the use to be refused.
        if (builder(player) || !near(event.getLevel(), player.getEyePosition(), 6.0)) {
            return;
        }
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.FAIL);
        deny(player);
    }

    // ── denial: entities ──

    /** Interacting with an entity standing in a region. */
    @SubscribeEvent
    public static void entity(PlayerInteractEvent.EntityInteract event) {
        // The target's block position decides, not the player's.
        if (builder(event.getEntity()) || !protectedAt(event.getLevel(), event.getTarget().blockPosition())) {
            return;
        }
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.FAIL);
        deny(event.getEntity());
    }

    /** Interacting with a specific spot on an entity standing in a region. */
    @SubscribeEvent
    public static void entitySpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        // This one is cancelled without a message.
        if (builder(event.getEntity()) || !protectedAt(event.getLevel(), event.getTarget().blockPosition())) {
            return;
        }
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.FAIL);
    }

    /** Attacking non-living entities and armour stands in a region; other living entities are not guarded. */
    @SubscribeEvent
    public static void attack(AttackEntityEvent event) {
        Entity target = event.getTarget();
        // Mobs, players and other living entities stay attackable in a region.
        if (target instanceof LivingEntity && !(target instanceof ArmorStand)) {
            return;
        }
        if (builder(event.getEntity()) || !protectedAt(target.level(), target.blockPosition())) {
            return;
        }
        event.setCanceled(true);
        deny(event.getEntity());
    }

    /** Trampling farmland. */
    @SubscribeEvent
    public static void trample(BlockEvent.FarmlandTrampleEvent event) {
        // This has no builder exemption, so trampling is refused for everyone.
        if (event.getLevel() instanceof Level level && protectedAt(level, event.getPos())) {
            event.setCanceled(true);
        }
    }

    /** Explosions skip protected blocks, and hanging entities and armour stands in a region. */
    @SubscribeEvent
    public static void explosion(ExplosionEvent.Detonate event) {
        Level level = event.getLevel();
        // With no regions, this skips the per-block and per-entity checks.
        if (!(level instanceof ServerLevel server) || Data.peek(server) == null) {
            return;
        }
        // The explosion still happens. Only protected blocks are taken off its list.
        event.getAffectedBlocks().removeIf(p -> protectedAt(level, p));
        // Other entities in a region are still affected.
        event.getAffectedEntities().removeIf(e ->
                (e instanceof HangingEntity || e instanceof ArmorStand) && protectedAt(level, e.blockPosition()));
    }

    /**
     * A piston may move only while neither it, its face, nor any block it pushes, pushes into or
     * destroys is protected.
     */
    @SubscribeEvent
    public static void piston(PistonEvent.Pre event) {
        if (!(event.getLevel() instanceof Level level)) {
            return;
        }
        // If the piston itself or the cell in front of it is protected, nothing else is checked.
        if (protectedAt(level, event.getPos()) || protectedAt(level, event.getFaceOffsetPos())) {
            event.setCanceled(true);
            return;
        }
        PistonStructureResolver helper = event.getStructureHelper();
        // With no helper, or a structure that fails to resolve, there is nothing to check, so the
        // event is left alone.
        if (helper == null || !helper.resolve()) {
            return;
        }
        for (BlockPos p : helper.getToPush()) {
            // The destination cell is checked too, so outside blocks cannot be pushed into a
            // region.
            if (protectedAt(level, p) || protectedAt(level, p.relative(helper.getPushDirection()))) {
                event.setCanceled(true);
                return;
            }
        }
        // This covers blocks the push would break.
        for (BlockPos p : helper.getToDestroy()) {
            if (protectedAt(level, p)) {
                event.setCanceled(true);
                return;
            }
        }
    }

    /** Fluids placing blocks in a region. */
    @SubscribeEvent
    public static void fluid(BlockEvent.FluidPlaceBlockEvent event) {
        if (event.getLevel() instanceof Level level && protectedAt(level, event.getPos())) {
            event.setCanceled(true);
        }
    }

    /** Mobs standing in a region may not grief. */
    @SubscribeEvent
    public static void griefing(EntityMobGriefingEvent event) {
        Entity e = event.getEntity();
        // A null entity is let through.
        if (e != null && protectedAt(e.level(), e.blockPosition())) {
            event.setCanGrief(false);
        }
    }

    /** Named cubes of a level, persisted in that level's saved data. */
    static final class Data extends SavedData {
        private static final String NAME = "trcores_protected";

        /**
         * Names are unique keys. Insertion order is kept, and replacing a region keeps its
         * original place, so saves and listings follow the order regions were first added.
         */
        final Map<String, Region> regions = new LinkedHashMap<>();

        static Data of(ServerLevel level) {
            // This loads the stored data from the level's storage, or creates and registers an
            // empty one.
            return level.getDataStorage()
                    .computeIfAbsent(new SavedData.Factory<>(Data::new, Data::load), NAME);
        }

        /** The stored data if any region exists, else {@code null}. */
        static Data peek(ServerLevel level) {
            // This still calls of(), so the first peek creates empty data. Null lets callers skip
            // work when no region exists.
            Data data = of(level);
            return data.regions.isEmpty() ? null : data;
        }

        private static Data load(CompoundTag tag, HolderLookup.Provider registries) {
            Data data = new Data();
            // A missing list or a list of the wrong type reads as empty, giving no regions.
            ListTag list = tag.getList("regions", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag r = list.getCompound(i);
                String name = r.getString("name");
                // If two entries share a name, the later one wins. Missing ints read as 0.
                data.regions.put(name, new Region(name,
                        new BlockPos(r.getInt("x"), r.getInt("y"), r.getInt("z")),
                        r.getInt("radius")));
            }
            return data;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            // Every save rewrites the whole region list.
            ListTag list = new ListTag();
            for (Region r : regions.values()) {
                CompoundTag t = new CompoundTag();
                t.putString("name", r.name());
                t.putInt("x", r.centre().getX());
                t.putInt("y", r.centre().getY());
                t.putInt("z", r.centre().getZ());
                t.putInt("radius", r.radius());
                list.add(t);
            }
            tag.put("regions", list);
            return tag;
        }
    }
}
